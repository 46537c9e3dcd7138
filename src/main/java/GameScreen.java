import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] crcTable;
   private static int crcValue;
   private static int pngWritePos;
   private static int pngLength;
   private static byte[] ihdrType = "IHDR".getBytes();
   private static byte[] paletteChunkType = "PLTE".getBytes();
   private static byte[] transparencyChunkType = "tRNS".getBytes();
   private static byte[] iendTag = "IEND".getBytes();
   private static byte[] dataChunkType = "IDAT".getBytes();
   private static short palettes[][];
   private static boolean palettesLoaded = false;
   private static byte[] chunkBuffer = new byte[4096];
   private static byte[] pngBuffer = new byte[14601];
   private static int paletteId;
   private static boolean transposed;
   private static int imageWidth;
   private static int imageHeight;
   private static byte[] sourcePixels = new byte[14601];
   private static int pixelStart;

   private static Image[] images = new Image[73];
   private static int[] frameTransforms = new int[73];
   private static int pixelOffset;

   private static Font smallFont = Font.getFont(0, 0, 8);
   private static Font largeFont = Font.getFont(64, 1, 0);
   private static Font boldFont = Font.getFont(64, 1, 16);

   private static Font smallFont2 = Font.getFont(0, 0, 8);

   private static int lastFontId = -1;
   private static int fontSetFrame = -1;

   private static Graphics fontGraphics = null;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;

   private static int frameCounter;
   private static int timeSampleCount;
   private static int frameStep;
   private static int clockMs;
   private static int currentTime;
   private static int startMillis;
   private static boolean isGameOver;
   private static boolean caretVisible;
   private static int blinkTime;

   private static int realTime;
   private static int previousTime;
   private static int averageStep;
   private static int[] timeSamples = new int[4];
   private static boolean showingStartScreen;

   private static byte[] optionFlags;
   private static byte[] keyTable;
   private static short[] dataTable;
   private static int[] stringGroupOffsets;

   private static DataInputStream dataStream;

   private static String[] strings = new String[181];

   private static int[] keyQueue = new int[20];
   private static boolean[] keysDown = new boolean[90];
   private static boolean[] keyQueuePressed = new boolean[20];
   private static int keyQueueLength = 0;
   private static boolean keyEventSeen;
   private static Graphics graphics;
   private static boolean paintRequested = false;
   private static boolean frameReady;

   private static ByteArrayOutputStream saveBuffer;
   private static DataOutputStream saveWriter;

   private static ByteArrayInputStream loadStream;
   private static DataInputStream saveReader;

   private static boolean inGame;
   private static boolean loadingRepaint;
   public static boolean hidden;

   private static GameMidlet midlet;
   public static Thread gameThread;
   private static GameScreen instance;

   private static int lastKeyTime;
   private static Object lock = new Object();
   private static boolean idleFlag;
   private static boolean leavingMenu;
   private static boolean startScreenReady;
   private static boolean confirmOpen;
   private static boolean dataLoaded;
   private static int confirmActionId;
   private static String dialogText;

   private static int[] screenStack = new int[5];
   private static int[] screenCursors = new int[5];
   private static int[] visibleActions = new int[9];

   private static int screenDepth;
   private static int selectedPosition;
   private static int visibleActionCount;
   private static int screenType;
   private static int screenTitle;
   private static int firstVisible;
   private static int pendingScreen;
   private static int returnScreen;
   private static int visibleRows;
   private static int confirmPage;

   private static Slot[] slots;

   private static int topBarHeight;
   private static int repeatCount;
   private static int repeatTime;

   private static int contentLeft;
   private static int contentTop;

   private static int spriteCount;
   private static Sprite[] sprites;
   private static boolean locked;
   private static boolean isRendering;
   private static int abandonCount;
   private static int cameraX;
   private static int panFromX;
   private static int panFromY;
   private static int boundsLeft;
   private static int contentBottom;
   private static String[] recordNames;
   private static int scrollPos;
   private static boolean scrollbarDirty;
   private static int cursorMode;
   private static int cursorModeBeforeConfirm;
   private static int savedCursorMode;

   private static int scrollLineCount;
   private static int boxX;

   private static int savedMeasureFont;
   private static int savedTextWidth;
   private static int savedTextHeight;
   private static int savedBoxX;
   private static int savedBoxY;
   private static int savedPanelWidth;
   private static int savedPanelHeight;
   private static int savedAnchorX;
   private static int savedViewY;
   private static int textOriginY;
   private static int panelWidth;
   private static int panelHeight;

   private static int textOriginX;

   private static int textBlockFont;
   private static int topLine;

   private static int day;
   private static int month;
   private static int year;

   private static boolean textEntryActive;
   private static int maxInputLength;

   private static int lastTapKey;
   private static int lastTapTime;
   private static int tapCycle;
   private static byte[] charStarts;
   private static byte[] charTable;

   private static int[] animStarts;
   private static int[] animationTable;
   private static int[] bounceCurve;

   private static boolean messageBoxShown;

   private static boolean messageAnimating;
   private static int messageAnimStart;
   private static int messageAnim;
   private static int messageAnimOverrun;
   private static int[] cellXPositions;
   private static int[] cellYPositions;

   private static Tile[] incomingCells;
   private static int currentScore;
   private static boolean adventureMode;
   private static int pairsLeft;
   private static int campaignStage;
   private static int gameMode;
   private static int levelNumber;
   private static int emptyRowCount;
   private static int[] gemBag;
   private static int[] specialBag;

   private static boolean boardFlipped;

   private static int pressedTile;

   private static int gameState;
   private static int displayScore;
   private static byte[] savedBytes;

   private static int[] savedValues;
   private static int returnMenu;
   private static int quickPlayCursor;
   private static int actionTimer;
   private static boolean newRecord;
   private static boolean nameEntryActive;

   private static int[] hueTable;
   private static boolean quickLoaded;
   private static int colorBase;
   private static int colorStep;
   private static int baseX;
   private static int chapterMenuScrollY;
   private static int stageMenuScrollY;
   private static int menuScrollY;
   private static int menuScrollTarget;
   private static int selectedPage;
   private static int pageSlideTime;
   private static int animDir;
   private static boolean skipPageSlideIn;
   private static int pageSlideState;

   private static int[] slideInCurve;
   private static int[] settleCurve;
   private static int[] slideOutCurve;
   private static int[] widthTable;
   private static int[] heightTable;
   private static int[] alphaTable;
   private static int[] greenTable;
   private static int animTarget;
   private static int lastPage;
   private static int selectedStage;
   private static int lastRefresh;
   private static int loadingRefreshCount;
   private static boolean canScrollUp;
   private static boolean canScrollDown;
   private static boolean panelOpening;
   private static boolean skipPanelSlide;
   private static int slideTimer;
   private static int[] slideCurve;
   private static int drawW;
   private static int drawH;
   private static int panelFullWidth;
   private static int panelFullHeight;

   private static int panelCenterX;
   private static int panelCenterY;
   private static boolean comboShown;
   private static int comboKind;
   private static int comboSize;
   private static int cameraZoom;
   private static int difficulty;
   private static boolean pauseMenuOpen;
   private static int playTime;
   private static int intervalMs;
   private static int timerStart;
   private static int gaugeValue;
   private static int[] tablePrimary;
   private static int[] levelTableMode2;
   private static int[] levelTableMode3;
   private static int[] levelTableMode4;
   private static int[] campaignStages;
   private static int[] tileDrawOrder;
   private static int comboLength;
   private static int playStartTime;
   private static boolean announceNewBest;
   private static int chainTime;
   private static int chainLength;
   private static int cascadeTimer;
   private static int lastTime;
   private static int pointsPerPair;
   private static int perCellBonus;
   private static int pointsPerSecond;
   private static int warningSweepPos;
   private static int warningStepTime;
   private static boolean warningActive;
   private static int warningFrameCount;
   private static int tilesTurnedSinceRow;
   private static int turnLimit;
   private static int flipInterval;

   private static int cursorRow;
   private static int cursorBounceStart;
   private static int cursorPulse;

   private static Random random;

    private static boolean initialized;
    private static boolean drawSuppressed;
    private static int waitBoxFrames;
    private static boolean needsRepaint;
    private static boolean navigationEnabled;
    private static int repeatKey;
    private static boolean handled;
    private static int focusedSprite;
    private static boolean sceneLocked;
    private static String inputText;
    private static String inputTitle;
    private static boolean inputDone;
    private static int messageId;
    private static Tile[] board;
    private static boolean redrawPending;
    private static boolean gameOver;
    private static boolean levelCleared;
    private static int cursorCol;
    private static boolean cursorIdle;
    private static int tileSize;
    private static int bottomBarHeight;
    private static int centerX;
    private static int boardOffsetX;
    private static int boardOffsetY;
	private static boolean clockEnabled;
	private static boolean gameInProgress;
	private static int cameraOffset;
	private static int[] drawOrder;
	private static boolean horizontalNavigation;
	private static int cameraY;
	private static int panStartTime;
	private static int boundsTop;
	private static int boundsWidth;
	private static int boundsHeight;
	private static boolean scrolling;
	private static int margin;
	private static int recordTable;
	private static int scrollBeginTime;
	private static int scrollAccum;
	private static String laidOutText;
	private static int savedDrawFont;
	private static String savedText;
	private static boolean savedCentered;
	private static int boxY;
	private static int[] pendingMessages;
	private static int[] fallTargets;
	private static int chapterCursor;
	private static int pageSlidePhase;
	private static int pageSlideProgress;
	private static int selectedChapter;
	private static int shownAchievement;
	private static boolean pendingSave;
	private static int fadeLevel2;
	private static int scoreTextY;
	private static int pairsLeftCenterX;
	private static int gaugeCenterX;
	private static int previewRowY;
	private static int previewX;
	private static int queueRowY;
	private static int messageBoxWidth;
	private static int messageBoxHeight;
	private static int boardWidth;
	private static int boardHeight;
	private static int[] randomTable;
	private static boolean quitRequested;
	private static boolean restartRequested;
	private static int               textStyle;
	private static int               hiddenLeft;
	private static int               hiddenRight;
	private static int               hiddenBelow;
	private static int               hiddenAbove;
	private static boolean           focusInitialized;
	private static short[]           lineOffsets = new short[250];
	private static int               pageCount;
    private static int contentRight;
    private static boolean verticalList;
    private static boolean sceneDirty;
    private static boolean transitioning;
    private static int[] recordValues;
    private static int scrollOrigin;
    private static int scrollDuration;
    private static int scrollDistance;
    private static int scrollVelocity;
    private static int chapter;
    private static int scoreTickTime;
    private static boolean topRowOccupied;
    private static boolean shaking;
    private static int[] columnFillStates;
    private static int lineCount;
    private static int[] itemPool;
    private static int[] selection;
    private static int selectionCount;
    private static boolean bonusUnlocked;
    private static boolean boardCleared;
    private static boolean movesExhausted;
    private static boolean achievement3Met;
    private static boolean achievement5Met;
    private static boolean achievement6Met;
    private static boolean achievement7Met;
    private static boolean achievement11Met;
    private static boolean achievement12Met;
    private static int tilesTurned;
    private static int achievement4Count;
    private static int achievement8Count;
    private static int achievement9Count;
    private static int achievement10Count;
    private static int activeEffect;
    private static int itemTile;
    private static boolean chainActive;
    private static int gameOverTime;
    private static int clearTime;
    private static boolean timeWarning;
    private static int lastFlipTime;
    private static int[] cursorBounceCurve;
    private static final String SAVE_NAME_NAME = "defaultname";
    private static final String SAVE_NAME_SAVEGAME = "savegame";
    private static final String SAVE_NAME_QUICK = "quicksave";
    private static byte modeIndex;
    private static boolean layoutReady;
    private static int itemStartTime;
    private static int itemDuration;
    private static boolean scoreResetPending;
    private static boolean poolsBuilt;
    // word records: start, length, x, y, width, height; a negative entry marks a font or colour change
    private static short[] wordRecords = new short[1500];
    // icon records: id, x, y, height
    private static short[] iconRecords = new short[80];
    private static int wordRecordCount;
    private static int iconRecordCount;
    private static int visibleHeight;
    private static int textHeight;
    private static int currentDrawFont;
    private static int linesPerPage;
    private static int maxScrollLine;
    private static int maxLineWidth;

   // CRC-32 over data, lookup table built on first use
   private static void updateCrc( byte[] data, int length ) {
      if( crcTable == null ) {
         crcTable = new int[ 256 ];
         for( int n = 0; n < 256; n++ ) {
            int crc = n;
            for( int bit = 0; bit < 8; bit++ ) {
               if( ( crc & 1 ) != 0 ) {
                  crc = 0xedb88320 ^ ( crc >>> 1 );
               } else {
                  crc >>>= 1;
               }
            }
            crcTable[ n ] = crc;
         }
      }
      for( int idx = 0; idx < length; idx++ ) {
         crcValue = crcTable[ ( crcValue ^ data[ idx ] ) & 0xff ] ^ ( crcValue >>> 8 );
      }
   }

   // big-endian int into chunkBuffer
   private static void putInt( int offset, int value ) {
      chunkBuffer[ offset ] = ( byte ) ( value >> 24 );
      chunkBuffer[ offset + 1 ] = ( byte ) ( value >>> 16 );
      chunkBuffer[ offset + 2 ] = ( byte ) ( value >>> 8 );
      chunkBuffer[ offset + 3 ] = ( byte ) value;
   }

   private static void appendBytes( byte[] data, int length ) {
      for( int i = 0; i < length; i++ ) {
         pngBuffer[ pngWritePos++ ] = data[ i ];
      }
   }

   private static void appendInt( int value ) {
      pngBuffer[ pngWritePos++ ] = ( byte ) ( value >> 24 );
      pngBuffer[ pngWritePos++ ] = ( byte ) ( value >>> 16 );
      pngBuffer[ pngWritePos++ ] = ( byte ) ( value >>> 8 );
      pngBuffer[ pngWritePos++ ] = ( byte ) value;
   }

   // PNG chunk: length, type, chunkBuffer payload, CRC
   private static void writeChunk( byte[] type, int length ) {
      crcValue = 0xffffffff;
      appendInt( length );
      appendBytes( type, 4 );
      appendBytes( chunkBuffer, length );
      updateCrc( type, 4 );
      updateCrc( chunkBuffer, length );
      appendInt( ~crcValue );
   }

   // builds an indexed-colour PNG in pngBuffer from the pixels at srcPos;
   // when transposed, width and height are swapped
   private static int encodePng( int srcPos ) {
      pngWritePos = 0;
      appendBytes( new byte[] { -119,   80,   78,   71,   13,   10,   26,   10 }, 8 );

      int width = transposed ? imageHeight : imageWidth;
      int height = transposed ? imageWidth : imageHeight;
      int paletteIndex = paletteId;

      putInt( 0, width );
      putInt( 4, height );
      chunkBuffer[ 8 ] = 8;
      chunkBuffer[ 9 ] = 3;
      chunkBuffer[ 10 ] = 0;
      chunkBuffer[ 11 ] = 0;
      chunkBuffer[ 12 ] = 0;
      writeChunk( ihdrType, 13 );

      // palette entries stored as RGB565
      for( int idx = 1; idx < palettes[ paletteIndex ].length; idx++ ) {
         short entry;
         int red = ( entry = palettes[ paletteIndex ][ idx ] ) >> 11 & 0x1f;
         chunkBuffer[ idx * 3 ] = ( byte ) ( ( red << 3 ) + ( red >> 2 ) );
         int green = entry >> 5 & 0x3f;
         chunkBuffer[ idx * 3 + 1 ] = ( byte ) ( ( green << 2 ) + ( green >> 4 ) );
         int blue = entry & 0x1f;
         chunkBuffer[ idx * 3 + 2 ] = ( byte ) ( ( blue << 3 ) + ( blue >> 2 ) );
      }
      writeChunk( paletteChunkType, palettes[ paletteIndex ].length * 3 + 3 );

      writeChunk( transparencyChunkType, 1 );

      pixelOffset = srcPos - pixelStart;

      // zlib header
      chunkBuffer[ 0 ] = 120;
      chunkBuffer[ 1 ] = -38;
      writeChunk( dataChunkType, 2 );

      int adlerA = 1;
      int adlerB = 0;
      int remaining = ( width + 1 ) * height;
      int byteCount = 0;
      do {
         // stored deflate blocks, Adler-32 over the raw bytes
         int blockLen = remaining;
         if( remaining > 4087 ) {
            blockLen = 4087;
         }
         remaining -= blockLen;
         for( int p = 0; p < blockLen; p++ ) {
            int value = 0;
            if( byteCount % ( width + 1 ) != 0 ) {
               value = pngBuffer[ srcPos ];
               srcPos++;
            }
            byteCount++;
            chunkBuffer[ p + 5 ] = ( byte ) value;
            if( value < 0 ) {
               value += 256;
            }

            int sumA = adlerA + value;
            int sumB = adlerB + sumA;
            adlerA = sumA % 0xfff1;
            adlerB = sumB % 0xfff1;
         }
         if( remaining == 0 ) {
            chunkBuffer[ 0 ] = 1; // last chunk
         } else {
            chunkBuffer[ 0 ] = 0; // not last chunk
         }
         chunkBuffer[ 1 ] = ( byte ) blockLen;
         chunkBuffer[ 2 ] = ( byte ) ( blockLen >>> 8 );
         chunkBuffer[ 3 ] = ( byte ) ( 0xffff - blockLen );
         chunkBuffer[ 4 ] = ( byte ) ( 0xffff - blockLen >>> 8 );
         writeChunk( dataChunkType, blockLen + 5 );
      } while( remaining > 0 );
      putInt( 0, ( adlerB << 16 ) + adlerA );
      writeChunk( dataChunkType, 4 );

      writeChunk( iendTag, 0 );

      pngLength = pngWritePos;
      return srcPos;
   }

   private static Image decodeImage( byte[] data, int offset, int length ) {
      return Image.createImage( data, 0, length );
   }

   private static void flipFrame( boolean horizontal, boolean vertical ) {
      transposed = false;
      int step = 1;
      int skip = 0;
      int dst = pixelStart + pixelOffset;
      int src = pixelOffset;
      if( horizontal ) {
         step = -1;
         dst += imageWidth - 1;
         if( !vertical )
            skip = imageWidth << 1;
      }
      if( vertical ) {
         dst += imageWidth * ( imageHeight - 1 );
         if( !horizontal )
            skip = -imageWidth << 1;
      }
      for( int row = 0; row < imageHeight; row++ ) {
         for( int col = 0; col < imageWidth; col++ ) {
            pngBuffer[ dst ] = sourcePixels[ src ];
            dst += step;
            src++;
         }
         dst += skip;
      }
   }

   private static void rotateFrame( boolean horizontal, boolean vertical ) {
      transposed = true;
      int dstStep = imageHeight;
      int rowSkip = -imageWidth * imageHeight + 1;
      int dst = pixelStart + pixelOffset;
      int src = pixelOffset;
      if( horizontal && vertical ) {
         dstStep = -imageHeight;
         rowSkip = imageHeight * imageWidth - 1;
         dst += imageWidth * imageHeight - 1;
      } else if( horizontal ) {
         rowSkip = -imageHeight * imageWidth - 1;
         dst += imageHeight - 1;
      } else if( vertical ) {
         rowSkip = imageHeight * imageWidth + 1;
         dstStep = -imageHeight;
         dst += imageHeight * ( imageWidth - 1 );
      }
      for( int row = 0; row < imageHeight; row++ ) {
         for( int col = 0; col < imageWidth; col++ ) {
            pngBuffer[ dst ] = sourcePixels[ src ];
            dst += dstStep;
            src++;
         }
         dst += rowSkip;
      }
   }

   private static int findFrameIndex( int frame, int transform ) {
      int index = dataTable[ frame + 45 ];
      if( transform != 0 ) {
         int code;
         do {
            if( ( code = frameTransforms[ index ] ) == 15 ) {
               return index;
            }
            index++;
         } while( code != transform );
         return index;
      }
      return index;
   }

   private static int getFrameHeight( int frame ) {
      int frameIndex = findFrameIndex( frame, 0 ) ;
      return images[ frameIndex ].getHeight();
   }

   private static int getFrameWidth( int frame ) {
      int index = findFrameIndex( frame, 0 );
      return images[ index ].getWidth();
   }

   private static void loadImageGroup( int group ) {
      int start = dataTable[ group + 35 ];
      if( !palettesLoaded ) {
         try {
            openResource( "p", 0L );

            int count;
            if( ( count = dataStream.readByte() ) < 0 )
               count += 256;
            palettes = new short[count][];
            for( int row = 0; row < count; row++ ) {
               int len;
               if( ( len = dataStream.readByte() ) < 0 )
                  len += 256;
               palettes[ row ] = new short[len];
               for( int col = 1; col < len; col++ )
                  palettes[ row ][ col ] = dataStream.readShort();
            }
            palettesLoaded = true;
         } catch( Exception ex ) {
         }
      }
      if( images[ start ] != null )
         return;
      try {
         openResource( new StringBuffer( "g" ).append( group ).toString(), 0L );
         while( start < dataTable[ 35 + ( group + 1 ) ] ) {
            refreshLoading( 2, start );
            start = loadImage( start );
         }
         closeResource();
      } catch( Exception ex ) {
      }
   }

   private static void unloadImageGroup( int group ) {
      for( int idx = dataTable[ group + 35 ]; idx < dataTable[ 35 + ( group + 1 ) ]; idx++ )
         images[ idx ] = null;
   }

   private static int loadImage( int index ) {
      try {
         imageWidth = dataStream.readUnsignedShort();
         imageHeight = dataStream.readUnsignedShort();
         int byteCount;
         // palette id 255 takes four bytes per pixel
         byteCount = ( ( paletteId = dataStream.readUnsignedByte() ) == 255 ? imageWidth << 2 : imageWidth ) *  imageHeight;
         int rawOffset;
         readFully( rawOffset = 14601 - byteCount - 1, byteCount, pngBuffer );
         transposed = false;
         pixelStart = rawOffset;
         for( int px = 0; px < byteCount; px++ ) {
            sourcePixels[ px ] = pngBuffer[ px + rawOffset ];
         }
         encodePng( pixelStart );

         images[ index ] = decodeImage( pngBuffer, 0, pngLength );

         // number of transformations
         int transformCount;
         if( ( transformCount = dataStream.readByte() & 0xf ) > 0 ) {
            int[] transforms = new int[ transformCount ];
            for( int t = 0; t < transformCount; t++ ) {
               transforms[ t ] = dataStream.readByte();
            }
            int idx = 0;
            while( idx < transformCount ) {
               int code = transforms[ idx ];
               int pos = 0;
               while( true ) {
                  if( pos >= pixelOffset ) {
                     // original pixels restored, now apply the transform
                     switch( code ) {
                           // rotations
                           case 1:
                              rotateFrame( true, false );
                              break;
                           case 6:
                              rotateFrame( false, false );
                              break;
                           case 7:
                              rotateFrame( true, true );
                              break;
                           case 3:
                              rotateFrame( false, true );
                              break;

                           // flips
                           case 4:
                              flipFrame( true, false );
                              break;
                           case 2:
                              flipFrame( true, true );
                              break;
                           case 5:
                              flipFrame( false, true );
                              break;
                     }
                     encodePng( pixelStart );
                     images[ index + 1 ] = decodeImage( pngBuffer, 0, pngLength );
                     frameTransforms[ index ] = transforms[ idx ];
                     index++;
                     idx++;
                     break;
                  }
                  pngBuffer[ pos + pixelStart ] = sourcePixels[ pos ];
                  pos++;
               }
            }
            frameTransforms[ index ] = 15;
         }
      } catch( Exception ex ) {
      }
      return index + 1;
   }

   private static void drawIcon( int frame, int x, int y, int anchor, int transform ) {
      int frameWidth = getFrameWidth( frame );
      int frameHeight = getFrameHeight( frame );
      if( transform == 1 || transform == 3 || transform == 6 || transform == 7 ) {
         int swap = frameWidth;
         frameWidth = frameHeight;
         frameHeight = swap;
      }
      int left = x - ( ( anchor & 1 ) != 0 ? frameWidth >> 1 : ( anchor & 8 ) != 0 ? frameWidth : 0 );
      int top = y - ( ( anchor & 2 ) != 0 ? frameHeight >> 1 : ( anchor & 0x20 ) != 0 ? frameHeight : 0 );

      int frameIndex = findFrameIndex( frame, transform );
      graphics.drawImage( images[ frameIndex ], left, top, 0 );
   }

   // font id in the low 7 bits of fontFlags, 0x200 adds a black shadow
   private static void drawText( int fontFlags, String text, int x, int y, int anchor ) {
      int fontId = fontFlags & 127;
      int fontIndex = fontId & 127;
      if( fontGraphics != graphics || fontSetFrame != frameCounter || lastFontId != fontIndex ) {
         fontGraphics = graphics;
         fontSetFrame = frameCounter;
         lastFontId = fontIndex;
         graphics.setFont( getFont( fontIndex ) );
      }
      int color = graphics.getColor();
      graphics.setColor( 0 );
      if( ( fontFlags & 512 ) != 0 ) {
         graphics.drawString( text, x - 1, y + 1, anchor );
      }
      graphics.setColor( color );
      graphics.drawString( text, x, y, anchor );
   }

   private static int getStringWidth( int fontId, String text ) {
      return getFont( fontId ).stringWidth( text );
   }

   private static Font getFont( int fontId ) {
      switch( fontId & 127 ) {
         case 0:
            return smallFont;
         case 1:
            return largeFont;
         case 2:
            return boldFont;
         case 16:
            return smallFont2;
         default:
            return null;
      }
   }

   private static int getFontHeight( int fontId ) {
      switch( fontId & 127 ) {
         case 0:
            return smallFont.getHeight();
         case 1:
            return largeFont.getHeight();
         case 2:
            return boldFont.getHeight();
         case 16:
            return smallFont2.getHeight();
         default:
            return -1;
      }
   }

   private static void setClip( int x, int y, int w, int h ) {
      clipX = x;
      clipY = y;
      clipWidth = w;
      clipHeight = h;
      graphics.setClip( clipX, clipY, clipWidth, clipHeight );
   }

   private static void resetTiming() {
      frameCounter = 0;
      timeSampleCount = 0;
      frameStep = 0;
      clockMs = 0;
      isGameOver = false;
      currentTime = ( int ) System.currentTimeMillis() - startMillis;
      for( int i = 0; i < 4; i++ ) {
         timeSamples[ i ] = 0;
      }
      caretVisible = true;
      blinkTime = 0;
   }

    public final void hideNotify() {
        if (showingStartScreen && !confirmOpen) {
            instance.keyPressed(dataTable[17] - 30);
        }

        if (inGame) {
            inGame = false;
            initMenus();
        }

        hidden = true;
    }

    public final void showNotify() {
        resetKeys();
        needsRepaint = true;
        if (showingStartScreen && !confirmOpen) {
            instance.keyPressed(dataTable[17] - 30);
        }

        hidden = false;
    }

    private static byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] data = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
        } catch (Exception ignored) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }

        return data;
    }

    private static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean ok = true;

        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(data, 0, data.length);
            data = out.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ignored) {
            ok = false;
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }

        return ok;
    }

    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ignored) {
        }
    }

    private static void closeResource() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ignored) {
            }

            dataStream = null;
        }
    }

    private static void openResource(String name, long offset) {
        try {
            refreshLoading(4, (int) offset);
            closeResource();
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));

            // Skip ahead to the requested offset inside the resource
            for (long remaining = offset; remaining > 0L; remaining -= stream.skip(remaining)) {
            }

            dataStream = stream;
        } catch (Exception ignored) {
        }
    }

    private static void readFully(int offset, int length, byte[] buffer) {
        try {
            while (length > 0) {
                int read = dataStream.read(buffer, offset, length);
                offset += read;
                length -= read;
            }
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    private static RuntimeException rethrowUnchecked(Throwable error) {
        if (error instanceof RuntimeException) {
            return (RuntimeException) error;
        }
        if (error instanceof Error) {
            throw (Error) error;
        }
        return new RuntimeException(error.toString());
    }

    private static byte[] readChunk(int index, int offset, int count, byte[] out) {
        byte[] bytes = new byte[count];
        try {
            if (false) {
                throw (IOException)null;
            }

            openResource(new StringBuffer("b").append(index).toString(), offset);
            readFully(0, count, bytes);
            closeResource();
        }
        catch (IOException ex) {
        }

        return bytes;
    }

    private static int[] readIntArray(int index, int offset, int count, int[] out) {
        int[] ints = new int[count >> 2];
        byte[] data = readChunk(0, offset, count, null);

        // Big-endian 32-bit values
        for (int i = 0; i < count; i += 4) {
            ints[i >> 2] = ((data[i] & 255) << 24) + ((data[i + 1] & 255) << 16) + ((data[i + 2] & 255) << 8) + (data[i + 3] & 255);
        }

        return ints;
    }

    private static void vibrate(int duration) {
        if (optionFlags[0] != 0) {
            GameMidlet.display.vibrate(duration);
        }
    }

    private static void clearStrings(int group) {
        for (int i = dataTable[group + 30]; i < dataTable[30 + (group + 1)]; ++i) {
            strings[i] = null;
        }
    }

    private static void loadStrings(int id) {
        if (strings[dataTable[id + 30]] != null) {
            return;
        }

        try {
            openResource("l", stringGroupOffsets[id]);
            for (int i = dataTable[id + 30]; i < dataTable[30 + (id + 1)]; ++i) {
                strings[i] = dataStream.readUTF();
            }
            closeResource();
        }
        catch (Exception ex) {
        }
    }

    private static String replacePlaceholder(String text, String value, int index) {
        String placeholder = "%" + index;
        int pos = text.indexOf(placeholder);
        if (pos == -1) {
            return text;
        }

        text = text.substring(0, pos) + value + text.substring(pos + placeholder.length(), text.length());
        return text;
    }

    private static String formatString(String text, String[] values) {
        for (int i = 0; i < values.length; ++i) {
            text = replacePlaceholder(text, values[i], i + 1);
        }

        return text;
    }

    private static void resetKeys() {
        keyQueueLength = 0;
        for (int i = 0; i < 90; ++i) {
            keysDown[i] = false;
        }

    }

    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (lock) {
            lock.notifyAll();
            if (keyCode + 30 >= 90 | keyCode < -30) {
                return;
            }

            keyEventSeen = true;
            if (keyQueueLength >= 19) {
                resetKeys();
            }

            // Key codes are queued shifted by 30 so negative codes fit the table
            keyQueue[keyQueueLength] = keyCode + 30;
            keyQueuePressed[keyQueueLength] = true;
            ++keyQueueLength;
        }
    }

    public final void keyReleased(int keyCode) {
        synchronized (lock) {
            if (keyCode + 30 >= 90 | keyCode < -30) {
                return;
            }

            keyEventSeen = true;
            if (keyQueueLength >= 19) {
                resetKeys();
            }

            keyQueue[keyQueueLength] = keyCode + 30;
            keyQueuePressed[keyQueueLength] = false;
            ++keyQueueLength;
        }
    }

    private static void processKeys() {
        for (int i = 0;; ++i) {
            // the queue is emptied under the lock that keys are queued under: a key queued meanwhile is not lost
            synchronized (lock) {
                if (i >= keyQueueLength) {
                    keyQueueLength = 0;
                    break;
                }
            }
            int key = keyQueue[i];
            if (keyQueuePressed[i]) {
                keysDown[key] = true;
                if (textEntryActive) {
                    if (matchKey(key, 25)) {
                        lastTapKey = -1;
                    } else {
                        // Multi-tap text entry on the digit keys
                        int digit = key - 78;
                        int digitIndex = digit >= 0 && digit <= 9 ? digit : -1;
                        if (digitIndex != -1) {
                            if (lastTapKey == digitIndex && currentTime - lastTapTime < 1000) {
                                ++tapCycle;
                                if (tapCycle == charStarts[digitIndex + 1] - charStarts[digitIndex]) {
                                    tapCycle = 0;
                                }

                                if (inputText.length() > 0) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }

                                inputText = inputText + (char) charTable[charStarts[digitIndex] + tapCycle];
                            } else if (lastTapKey != digitIndex || currentTime - lastTapTime >= 1000) {
                                tapCycle = 0;
                                if (inputText.length() == maxInputLength) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }

                                inputText = inputText + (char) charTable[charStarts[digitIndex] + tapCycle];
                            }

                            lastTapTime = currentTime;
                            lastTapKey = digitIndex;
                        } else if (matchKey(key, 196625)) {
                            inputDone = true;
                        } else if (matchKey(key, 9)) {
                            if (inputText.length() > 0) {
                                inputText = inputText.substring(0, inputText.length() - 1);
                                tapCycle = 0;
                                caretVisible = true;
                            }

                            lastTapTime = currentTime;
                            lastTapKey = -1;
                        }
                    }
                } else {
                    if (cursorMode != 0) {
                        if (cursorMode == 0) {
                            continue;
                        }

                        boolean consumed = false;
                        if ((cursorMode & 1) == 1) {
                            if (matchKey(key, 131085)) {
                                scrollTextByLine(4);
                                consumed = true;
                            } else if (matchKey(key, 131087)) {
                                scrollTextByLine(2);
                                consumed = true;
                            }
                        }

                        if (consumed) {
                            continue;
                        }
                    }

                    handled = false;
                    if (!locked) {
                        repeatKey = key;
                        repeatCount = 0;
                        repeatTime = currentTime;
                        handleNavigation(key);
                    }

                    if (!handled) {
                        if (!inGame) {
                            handleInput(key);
                        } else if (matchKey(key, 9) && messageId != 55) {
                            redrawPending = true;
                            inGame = false;
                            initMenus();
                        } else if (matchKey(key, 9)) {
                            gameCommand(10);
                        } else if (matchKey(key, 131076)) {
                            gameCommand(2);
                        } else if (matchKey(key, 131072)) {
                            gameCommand(4);
                        } else if (matchKey(key, 131078)) {
                            gameCommand(3);
                        } else if (matchKey(key, 131074)) {
                            gameCommand(5);
                        } else if (matchKey(key, 131083)) {
                            gameCommand(6);
                        } else if (matchKey(key, 8)) {
                            gameCommand(9);
                        }
                    }
                }
            } else if (keysDown[key]) {
                keysDown[key] = false;
                if (!textEntryActive) {
                    handled = false;
                }

                if (!locked && (!sceneLocked && spriteCount > 0)) {
                    if (navigationEnabled && focusedSprite != -1) {
                        if (matchKey(key, 196616)) {
                            handleSpriteKey(focusedSprite, 0, 1);
                        } else if (focusedSprite != -1 && sprites[focusedSprite].kind == 1) {
                            if (matchKey(key, 131076)) {
                                handleSpriteKey(focusedSprite, 1, 1);
                            } else if (matchKey(key, 131078)) {
                                handleSpriteKey(focusedSprite, 2, 1);
                            }
                        }
                    }
                }
            }
        }
    }

    // Key repeat of a held direction key: dispatched as a press, without touching the repeat state
    private static void pressKey(int key) {
        handled = false;
        if (!locked) {
            handleNavigation(key);
        }

        if (handled || !matchKey(key, 131072) && !matchKey(key, 131074) && !matchKey(key, 131076)
                && !matchKey(key, 131078) && !matchKey(key, 131085) && !matchKey(key, 131087)) {
            return;
        }

        if (!inGame) {
            handleInput(key);
        } else if (matchKey(key, 131076)) {
            gameCommand(2);
        } else if (matchKey(key, 131072)) {
            gameCommand(4);
        } else if (matchKey(key, 131078)) {
            gameCommand(3);
        } else if (matchKey(key, 131074)) {
            gameCommand(5);
        }
    }

    private static boolean isKeyDown(int mask) {
        // Masks of 65536 and above encode a count (high half) and a table offset (low half)
        if (mask >= 65536) {
            for (int i = 0; i < mask >> 16; ++i) {
                short code;
                if ((code = dataTable[(mask & '\uffff') + i]) < 90 && keysDown[code]) {
                    return true;
                }
            }

            return false;
        } else {
            if (mask < 90) {
                return keysDown[mask];
            } else {
                return false;
            }
        }
    }

    private static boolean matchKey(int key, int mask) {
        if (mask < 65536) {
            boolean found = false;
            if (key == mask) {
                found = true;
            }
            return found;
        }

        for (int i = 0; i < mask >> 16; ++i) {
            if (dataTable[(mask & '\uffff') + i] == key) {
                return true;
            }
        }

        return false;
    }

    private void requestRepaint() {
        frameReady = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        lastFontId = -1;

        if (!paintRequested) {
            return;
        }

        paintRequested = false;
        graphics = g;
        isRendering = false;
        if (loadingRepaint) {
            if (drawSuppressed) {
                String dots = strings[19];

                for (int i = 0; i < 1 + waitBoxFrames % 3; ++i) {
                    dots = dots + '.';
                }

                ++waitBoxFrames;
                int textWidth = getStringWidth(0, strings[19] + "...");
                int boxWidth = textWidth + (textWidth >> 2);
                int height = smallFont.getHeight();
                int boxY = 149 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(7829367);
                graphics.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawText(0, dots, 120 - (getStringWidth(0, strings[19] + "...") >> 1), 149, 36);
                drawSuppressed = false;
            } else {
                drawLoading();
            }
        } else if (textEntryActive) {
            drawBlank();
            int upperWidth = getStringWidth(0, "WWWWWWWW");
            int lowerWidth = getStringWidth(0, "wwwwwwww");
            int maxWidth = upperWidth > lowerWidth ? upperWidth : lowerWidth;
            int h = getFontHeight(0);
            int inputX = 120 - (maxWidth >> 1);
            int inputY = 149 - (h >> 1);
            drawPanelFrame(120, 149, maxWidth, h);
            graphics.setColor(16501760);
            drawText(512, inputTitle, 120, 9, 17);
            graphics.setColor(16777215);
            drawText(0, inputText + (caretVisible ? "_" : ""), inputX, inputY, 20);
            drawButtons(5, 126);
            drawText(0, "", 0, 0, 20);
        } else if (!inGame) {
            renderScreen();
        } else {
            drawBlank();
            switch (gameState) {
                case 1:
                    drawTiles();
                    break;

                case 2:
                    drawTiles();
                    if (messageBoxShown) {
                        drawMessagePanel();
                    }

                    drawButtons(5, 6);
                    break;

                case 3:
                    drawTiles();
                    break;

                case 4:
                    drawTiles();
                    if (messageBoxShown) {
                        drawMessagePanel();
                    }

                    drawButtons(5, 6);
                    break;

                case 5: {
                    drawTiles();
                    if (gameMode == 1 | gameMode == 4) {
                        drawQueue();
                    } else if (gameMode == 3) {
                        int preview = 0;
                        if (tilesTurnedSinceRow != 0) {
                            preview = tilesTurnedSinceRow >> 1;
                        }

                        drawPreview(preview);
                    }

                    if (gameMode != 2) {
                        drawWarningSweep();
                    }

                    drawHudBars();
                    if (comboLength > 1 && !comboShown) {
                        String bonusText = strings[127];
                        bonusText = bonusText + comboLength;
                        graphics.setColor(16777215);
                        drawText(0, bonusText, centerX, 299 - bottomBarHeight + (bottomBarHeight >> 1) - (getFontHeight(0) >> 1), 17);
                    }

                    if (comboShown) {
                        int icon = 0;
                        switch (comboKind) {
                            case 1:
                                icon = 25;
                                break;

                            case 2:
                                icon = 26;
                                break;

                            case 3:
                                icon = 27;
                                break;

                            case 4:
                                icon = 28;
                                break;

                            case 5:
                                icon = 29;
                                break;

                            case 6:
                                icon = 30;
                                break;

                            case 7:
                                icon = 31;
                                break;

                            case 8:
                                icon = 32;
                                break;

                            default:
                                break;
                        }

                        String comboText = "x" + comboSize;
                        int iconWidth = getFrameWidth(icon);
                        int comboWidth = getStringWidth(0, comboText) + iconWidth + (iconWidth >> 1);
                        drawIcon(icon, centerX - (comboWidth >> 1), 299 - bottomBarHeight + (bottomBarHeight >> 1), 6, 0);
                        drawText(0, comboText, centerX - (comboWidth >> 1) + iconWidth + (iconWidth >> 1), 299 - bottomBarHeight + (bottomBarHeight >> 1) - (getFontHeight(0) >> 1), 17);
                    }

                    if (!gameOver && !levelCleared) {
                        int index = cursorRow * 7 + cursorCol;
                        int offset = 0;
                        int yIndex = index;
                        if (boardFlipped) {
                            // Mirrored row order
                            offset = 10;
                            yIndex = index + 55 - index * 2;
                        }

                        drawIcon(43, cellXPositions[index] + boardOffsetX, cellYPositions[yIndex] + boardOffsetY + offset + board[index].offsetY, 3, 0);
                        if (cursorIdle) {
                            int idx = cursorRow * 7 + cursorCol;
                            int markerOffset = 0;
                            int markerYIndex = idx;
                            if (boardFlipped) {
                                markerOffset = 10;
                                markerYIndex = idx + 55 - idx * 2;
                            }

                            int baseX = cellXPositions[idx] + boardOffsetX;
                            int baseY = cellYPositions[markerYIndex] + boardOffsetY + markerOffset;
                            drawIcon(44, baseX - (tileSize >> 1) + cursorPulse, baseY, 3, 0);
                            drawIcon(44, baseX + (tileSize >> 1) - cursorPulse, baseY, 3, 2);
                            drawIcon(44, baseX, baseY - (tileSize >> 1) + cursorPulse, 3, 1);
                            drawIcon(44, baseX, baseY + (tileSize >> 1) - cursorPulse, 3, 7);
                        }
                    }

                    if (gameMode == 2) {
                        drawButtons(-1, 6);
                    } else {
                        drawButtons(38, 6);
                    }
                    break;
                }
                case 6:
                    if (gameMode == 1 | gameMode == 4) {
                        drawQueue();
                    } else if (gameMode == 3) {
                        int preview = 0;
                        if (tilesTurnedSinceRow != 0) {
                            preview = tilesTurnedSinceRow >> 1;
                        }

                        drawPreview(preview);
                    }

                    drawTiles();
                    drawHudBars();
                    drawButtons(-1, 6);
                    break;
                case 7:
                    if (gameMode == 1 | gameMode == 4) {
                        drawQueue();
                    } else if (gameMode == 3) {
                        int preview = 0;
                        if (tilesTurnedSinceRow != 0) {
                            preview = tilesTurnedSinceRow >> 1;
                        }

                        drawPreview(preview);
                    }

                    drawTiles();
                    drawHudBars();
                    if (messageBoxShown) {
                        drawMessagePanel();
                    }

                    drawButtons(5, 6);
                    break;
                case 8:
                    if (gameMode == 1 | gameMode == 4) {
                        drawQueue();
                    } else if (gameMode == 3) {
                        int preview = 0;
                        if (tilesTurnedSinceRow != 0) {
                            preview = tilesTurnedSinceRow >> 1;
                        }

                        drawPreview(preview);
                    }

                    drawTiles();
                    drawHudBars();
                    drawButtons(-1, 6);
                    break;
                case 9:
                    if (gameMode == 1 | gameMode == 4) {
                        drawQueue();
                    } else if (gameMode == 3) {
                        int preview = 0;
                        if (tilesTurnedSinceRow != 0) {
                            preview = tilesTurnedSinceRow >> 1;
                        }

                        drawPreview(preview);
                    }

                    drawTiles();
                    drawHudBars();
                    if (messageBoxShown) {
                        drawMessagePanel();
                    }

                    if (messageId == 55) {
                        drawButtons(2, 3);
                    } else {
                        drawButtons(5, 6);
                    }
                    break;
                default:
                    break;
            }
        }

        drawCustomScreen();
        frameReady = true;
    }

    private static void repaintLoading() {
        if (!frameReady) {
            return;
        } else {
            needsRepaint = false;
            loadingRepaint = true;
            instance.requestRepaint();

            // Wait until paint has finished the frame
            do {
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            } while (!frameReady);

            loadingRepaint = false;
        }
    }

    private static boolean openUrl(String url) {
        try {
            if (midlet.platformRequest(url)) {
                exitMidlet();
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static void updateTiming() {
        ++frameCounter;
        previousTime = currentTime;
        int elapsed = (realTime = (int) System.currentTimeMillis() - startMillis) - previousTime;
        int idx;
        for (idx = 0; idx < 3; ++idx) {
            timeSamples[idx] = timeSamples[idx + 1];
        }

        timeSamples[3] = realTime;
        if (timeSampleCount < 4) {
            ++timeSampleCount;
        }

        // Average step over the last few samples
        if (timeSampleCount > 1) {
            averageStep = (realTime - timeSamples[4 - timeSampleCount]) / (timeSampleCount - 1);
        } else {
            averageStep = 0;
        }

        frameStep = currentTime;
        frameStep = (currentTime = (currentTime += averageStep) + (realTime - currentTime >> 2)) - frameStep;
        if (elapsed < -1000 || elapsed > 1000) {
            frameStep = 10;
        }

        if (frameStep < 0) {
            frameStep = 0;
        }

        if (inGame) {
            clockMs += frameStep;
        }

        if (currentTime - blinkTime > 300) {
            caretVisible = !caretVisible;
            blinkTime = currentTime;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", optionFlags);
    }

    private static void refreshLoading(int stage, int progress) {
        if (!initialized) {
            return;
        }

        updateTiming();
        if (currentTime - lastRefresh > 500) {
            repaintLoading();
            lastRefresh = currentTime;
            ++loadingRefreshCount;
        }
    }

	public final void run() {
		initialized = false;
		recordTable = -1;
		frameReady = true;
		cursorMode = 0;
		startScroll(0, 0);
		scrollPos = 0;
		scrollAccum = 0;
		scrollBeginTime = 0;
		laidOutText = null;

		try {
			openResource("i", 0L);
			keyTable = new byte[27];
			readFully(0, 27, keyTable);
			dataTable = new short[414];

			for(int i = 0; i < 414; ++i) {
				dataTable[i] = dataStream.readShort();
			}

			stringGroupOffsets = new int[58];

			for(int i = 0; i < 58; ++i) {
				stringGroupOffsets[i] = dataStream.readInt();
			}

			closeResource();
		} catch (IOException e) {
			;
		}

		if(!initialized) {
			startMillis = (int)System.currentTimeMillis();
			currentTime = 0;
			realTime = 0;
			previousTime = 0;
			resetTiming();
			optionFlags = readRecord("ropt");
			if(optionFlags == null || optionFlags.length != 3) {
				optionFlags = new byte[3];

				for(int i = 0; i < 3; ++i) {
					optionFlags[i] = 0;
				}

				optionFlags[0] = 1;
			}

			sprites = new Sprite[10];
			drawOrder = new int[10];
			spriteCount = 0;
			focusedSprite = -1;
			abandonCount = -1;
			horizontalNavigation = false;
			sceneLocked = false;
			navigationEnabled = false;
			slots = new Slot[10];
			cameraOffset = 0;
			initFocus(true);
			showingStartScreen = true;
			pendingScreen = -1;
			startScreenReady = false;
			dataLoaded = false;
			visibleActionCount = -1;
			returnScreen = -1;
			confirmOpen = false;
			savedBytes = new byte[58];
			savedValues = new int[79];
			slideInCurve = new int[3];
			slideInCurve[0] = '\u0096';
			slideInCurve[1] = -455;
			slideInCurve[2] = 0;
			settleCurve = new int[4];
			settleCurve[0] = 50;
			settleCurve[1] = 25;
			settleCurve[2] = -25;
			settleCurve[3] = 0;
			slideOutCurve = new int[3];
			slideOutCurve[0] = '\u0096';
			slideOutCurve[1] = 0;
			slideOutCurve[2] = 455;
			widthTable = new int[3];
			widthTable[0] = 900;
			widthTable[1] = 0;
			widthTable[2] = 255;
			heightTable = new int[4];
			heightTable[0] = 250;
			heightTable[1] = 0;
			heightTable[2] = 255;
			heightTable[3] = 0;
			alphaTable = new int[3];
			alphaTable[0] = 400;
			alphaTable[1] = 0;
			alphaTable[2] = 255;
			greenTable = new int[3];
			greenTable[0] = 400;
			greenTable[1] = 255;
			greenTable[2] = 0;
			hueTable = new int[5];
			hueTable[0] = 200;
			hueTable[1] = 255;
			hueTable[2] = -25;
			hueTable[3] = 25;
			hueTable[4] = 0;
			difficulty = 1;
			pendingSave = false;
			int sineStep = 1;
			int sineShift = 10;
			short[] sineTable = new short[512];
			long previous = 1073741824L;
			long current = 1073660973L;
			// sine table built by the recurrence s[n+1] = 2*cos(step)*s[n] - s[n-1]
			sineTable[128] = 1024;
			sineTable[129] = 1023;

			for(int i = 2; i < 128; ++i) {
				long next = (current * 2147321946L >> 30) - previous;
				sineTable[i + 128 & 511] = (short)((int)(next >> 20));
				previous = current;
				current = next;
			}

			for(int i = 127; i >= 0; --i) {
				sineTable[384 - i & 511] = (short)(-sineTable[128 + i & 511]);
			}

			for(int i = 255; i > 0; --i) {
				sineTable[i + 384 & 511] = (short)(-sineTable[i + 128 & 511]);
			}

			randomTable = new int[900];

			for(int i = 0; i < 300; i += 3) {
				randomTable[i] = nextRandom() % 240;
				randomTable[i + 1] = nextRandom() % 897;
				randomTable[i + 2] = nextRandom() % 3;
			}

			if(!confirmOpen) {
				setScoreLimit(0);
			}

			colorBase = 7773184;
			colorStep = 0;
			baseX = -1973248;
			chapterMenuScrollY = -3138560;
			stageMenuScrollY = -3587072;
			menuScrollY = colorBase;
			setScoreLimit(0);
			skipPanelSlide = false;
			panelOpening = false;
			cameraZoom = 15360;
			pauseMenuOpen = false;
			fadeLevel2 = 0;
			tileSize = 20;
			fallTargets = new int[56];
			topBarHeight = 56;
			bottomBarHeight = 71;
			boardWidth = 8 + 7 * tileSize;
			boardHeight = 8 * tileSize;
			boardOffsetX = 120 - (boardWidth >> 1) - 1;
			boardOffsetY = topBarHeight + 1;
			scoreTextY = topBarHeight - 1 - getFontHeight(0);
			getFontHeight(0);
			centerX = 120;
			pairsLeftCenterX = centerX + 90;
			gaugeCenterX = centerX + 90;
			messageBoxWidth = 180;
			messageBoxHeight = 299 - bottomBarHeight - 74;
			previewRowY = boardOffsetY + boardHeight + (tileSize >> 2);
			previewX = boardOffsetX;
			queueRowY = boardOffsetY + boardHeight + (tileSize >> 2);
			loadStrings(0);
			initialized = true;
			loadImageGroup(0);
			clockEnabled = true;
		}

		gameInProgress = false;
		inGame = false;
		loadingRepaint = false;
		needsRepaint = false;
		textEntryActive = false;
		drawSuppressed = false;
		hidden = false;
		initMenus();
		resetKeys();

		mainLoop:
		while(true) {
			if(gameThread == null) {
				return;
			}

			idleFlag = false;

			do {
				if(!hidden) {
					updateTiming();
					processKeys();
					if(gameThread == null) {
						return;
					}

					if(cursorMode != 0 && (cursorMode & 1) != 0) {
						if(isKeyDown(131085) && !isScrollAnimating() && (topLine > 0 || scrollPos > 0)) {
							addScroll(-frameStep * 48);
						}

						if(isKeyDown(131087) && !isScrollAnimating() && topLine < scrollLineCount - 1) {
							addScroll(frameStep * 48);
						}
					}

					if(textEntryActive) {
						needsRepaint = true;
					} else {
						if(locked) {
							int hit = -1;
							setFocus(-1);
							if((hit = findSpriteAt(hit)) != -1) {
								setFocus(hit);
							}
						}

						if(scrolling && focusedSprite != -1 && !sprites[focusedSprite].fixed) {
							int index = focusedSprite;
							int left = spriteScreenX(index) + cameraX;
							int top = spriteScreenY(index) + cameraY;
							int width = sprites[index].width;
							int height = sprites[index].height;
							int shiftX = 0;
							int shiftY = 0;
							if(left + width + margin > boundsLeft + boundsWidth) {
								shiftX = boundsLeft + boundsWidth - left - width - margin;
							}

							if(top + height + margin > boundsTop + boundsHeight) {
								shiftY = boundsTop + boundsHeight - top - height - margin;
							}

							if(left - margin < boundsLeft) {
								shiftX = boundsLeft - left + margin;
							}

							if(top - margin < boundsTop) {
								shiftY = boundsTop - top + margin;
							}

							int targetX = cameraX + shiftX;
							int targetY = cameraY + shiftY;
							int clampedX = clampX(targetX);
							int clampedY = clampY(targetY);
							if(clampedX != cameraX || clampedY != cameraY) {
								panFromX = getScrollX();
								panFromY = getScrollY();
								cameraX = clampedX;
								cameraY = clampedY;
								panStartTime = currentTime;
							}
						}

						if(!isKeyDown(repeatKey)) {
							repeatKey = 0;
						} else {
							// key repeat: first after 400 ms, then every 100 ms
							for(int elapsed = currentTime - repeatTime; elapsed > 400 && repeatCount < 1 || elapsed > 100 && repeatCount >= 1; elapsed = currentTime - repeatTime) {
								pressKey(repeatKey);
								if(repeatCount < 1) {
									repeatTime += 400;
								} else {
									repeatTime += 100;
								}

								++repeatCount;
							}
						}
					}

					if(inGame) {
						boolean stillRunning;
						if(quitRequested) {
							stillRunning = false;
						} else {
							if(restartRequested) {
								enterState(3);
								startLevel(false);
								restartRequested = false;
							} else {
								updateGame();
							}

							needsRepaint = true;
							stillRunning = true;
						}

						if(!stillRunning) {
							if(gameThread == null) {
								return;
							}

							unloadGameAssets();
							resetTiming();
							gameInProgress = false;
							inGame = false;
							needsRepaint = false;
							initMenus();
							resetKeys();
						}
					} else if(!updateMenus()) {
						if(gameThread == null) {
							return;
						}

						needsRepaint = false;
						inGame = true;
						if(!gameInProgress) {
							releaseMenus();
							resetTiming();
							gameInProgress = true;
							loadGameAssets();
						} else if(savedText != null) {
							layoutText(savedDrawFont, savedMeasureFont, savedText, savedTextWidth, savedTextHeight, false, savedCentered);
							boxX = savedBoxX;
							boxY = savedBoxY;
							panelWidth = savedPanelWidth;
							panelHeight = savedPanelHeight;
							textOriginX = savedAnchorX;
							textOriginY = savedViewY;
							cursorMode = savedCursorMode;
						}

						resetKeys();
					}

					if(gameThread == null) {
						return;
					}

					updateScroll();
					if(needsRepaint) {
						instance.requestRepaint();

						do {
							keyEventSeen = false;

							try {
								Thread.yield();
							} catch (Exception e) {
								;
							}
						} while(!frameReady || keyEventSeen);

						needsRepaint = false;
					} else {
						if(gameThread == null) {
							return;
						}

						try {
							Thread.yield();
						} catch (Exception e) {
							;
						}
					}

					boolean idle = !inGame & idleFlag;
					boolean timedOut = false;
					if(lastKeyTime + 10000 < (int)System.currentTimeMillis()) {
						timedOut = true;
					}

					if(idle & timedOut) {
						synchronized(lock) {
							try {
								lock.wait(10000L);
							} catch (Exception e) {
								lastKeyTime = (int)System.currentTimeMillis();
							}
						}
					}
					continue mainLoop;
				}

				try {
					Thread.sleep(100L);
				} catch (Exception e) {
					;
				}
			} while(gameThread != null);

			return;
		}
	}

	public static void release() {
		gameThread = null;
		saveOptions();
	}

	private static void exitMidlet() {
		midlet.destroyApp(false);
	}

	private static void initMenus() {
		if(showingStartScreen) {
			loadStrings(1);
		} else {
			leavingMenu = false;
			screenDepth = -1;
			if(gameInProgress) {
				if(returnScreen == -1) {
					pushScreen(2);
				} else {
					pushScreen(returnScreen);
					returnScreen = -1;
				}
			} else {
				loadImageGroup(1);
				loadStrings(2);
				if(!dataLoaded) {
					try {
						String url = midlet.getAppProperty("X-Mrg-GMG-URL");
						if(url == null || url.equals("")) {
							dataTable[328] = 2;
						}
					} catch (Exception e) {
						dataTable[328] = 2;
					}

					int firstIndex = indexInScreen(0, 26);
					short base = dataTable[247];
					short nextItem = dataTable[136 + (base + 4 + firstIndex)];
					int insertValue = 14;
					int insertIndex = indexInScreen(0, nextItem);
					short listBase = dataTable[0 + 247];

					// shift the list entries up by one and insert the value at its place
					for(int i = dataTable[136 + (listBase + 2)] - 1; i > insertIndex; --i) {
						dataTable[136 + (listBase + i + 3)] = dataTable[136 + (listBase + i + 2)];
					}

					dataTable[136 + (listBase + insertIndex + 3)] = (short)insertValue;
					if(!dataLoaded) {
						quickLoaded = false;
						returnMenu = -1;
						pendingSave = true;
						loadGame();
						pageSlideProgress = 0;
						chapterCursor = 0;
						selectedPage = 0;
						pageSlideTime = 0;
						animDir = 0;
						skipPageSlideIn = false;
						pageSlideState = -1;
						pageSlidePhase = 0;
						selectedChapter = savedBytes[0];
						selectedStage = 0;
						shownAchievement = 0;
						lastPage = pageSlideProgress;
						quickPlayCursor = 0;
						nameEntryActive = false;
						actionTimer = 0;
						pendingMessages = new int[57];

						for(int i = 0; i < 57; ++i) {
							pendingMessages[i] = 0;
						}

						slideCurve = readIntArray(0, 62, 40, null);
						dataLoaded = true;
					}
				}

				pushScreen(0);
				if(pendingScreen != -1) {
					pushScreen(pendingScreen);
					pendingScreen = -1;
				}
			}
		}
	}

	private static void releaseMenus() {
		unloadImageGroup(1);
		clearStrings(2);
		dialogText = null;
	}

	private static boolean updateMenus() {
		if(showingStartScreen) {
			if(!startScreenReady && !confirmOpen) {
				instance.keyPressed(dataTable[17] - 30);
				startScreenReady = true;
			}

			needsRepaint = true;
			return true;
		} else if(leavingMenu) {
			return false;
		} else {
			while(firstVisible > selectedPosition) {
				--firstVisible;
			}

			while(firstVisible + visibleRows <= selectedPosition) {
				++firstVisible;
			}

			updatePageSlide();
			needsRepaint = true;
			return true;
		}
	}

	private static boolean confirmAction(int id) {
		int value = dataTable[id * 4 + 1 + 270];
		if(!confirmOpen && value == 1) {
			confirmOpen = true;
			confirmActionId = id;
			cursorModeBeforeConfirm = cursorMode;
			dialogText = id == 22?strings[80]:(id == 28?strings[77]:null);
			if(dialogText == null) {
				value = dataTable[4 * id + 3 + 270];
				dialogText = replacePlaceholder(strings[4], strings[value], 1);
			}

			String message = "\u0016" + dialogText;
			setupTextBox(0, message, 39, getContentY(), 162, 244 - getContentY(), 0, 0, 15, false);
			setCursor(-1, false);
			confirmPage = 0;
			return false;
		} else {
			return true;
		}
	}

	private static void performAction(int action, int event) {
		int kind = dataTable[action * 4 + 270];
		int target = dataTable[action * 4 + 1 + 270];
		if(event == 1 && action == 14) {
			openUpdateUrl();
		}

		if(kind == 1 && event == 1) {
			pushScreen(target);
		}

		if(kind == 4 && event == 1) {
			optionFlags[target] = (byte)(1 - optionFlags[target]);
			saveOptions();
			if(target == 0 && optionFlags[0] != 0) {
				vibrate(300);
			}
		}

		if(kind == 2 && event == 1 && confirmAction(action)) {
			if(action == 9) {
				leavingMenu = true;
			}

			if(action == 5) {
				exitMidlet();
			}

			if(action == 11) {
				popScreen();
			}

			if(action == 12) {
				performAction(confirmActionId, 1);
				confirmOpen = false;
				setCursor(cursorModeBeforeConfirm, false);
			}

			if(action == 13) {
				confirmOpen = false;
				setCursor(cursorModeBeforeConfirm, false);
			}

			if(action == 7) {
				int savedRecordTable = recordTable;

				for(int i = 0; i < 5; ++i) {
					resetRecords(i);
				}

				recordTable = savedRecordTable;
				releaseRecords();
				deleteRecord("savegame");
				deleteRecord("defaultname");
				resetSave();
				saveGame();
				selectedChapter = 0;
				selectedStage = 0;
			}
		}

		if(kind == 3 && event == 1 && confirmAction(action)) {
			runMenuAction(action);
		}

	}

	private static void handleInput(int key) {
		
		if (leavingMenu)
			return;

		if (confirmOpen) {
			if (matchKey(key, 196625))
				performAction(12, 1);

			if (matchKey(key, 9))
				performAction(13, 1);

			if (matchKey(key, 131085)) {
				--confirmPage;
				if (confirmPage < 0)
					confirmPage = 0;
			}

			if (matchKey(key, 131087)) {
				++confirmPage;
				if (confirmPage >= pageCount - 1)
					confirmPage = pageCount - 1;
			}
			return;
		}
		if (showingStartScreen) {
			if (startScreenReady && (matchKey(key, 262166))) {
				showingStartScreen = false;
				clearStrings(1);
				initMenus();
				resetKeys();
			}
			return;
		}

		boolean previousKey;
		int id;

		switch (screenType) {
		case 1:
			if (screenStack[screenDepth] != 6)
				break;
			id = screenStack[screenDepth];

			if (matchKey(key, 131087)) {

				if (topLine < scrollLineCount - 1) {
					scrollTextByLine(2);
				}
			} else if (matchKey(key, 131085)) {

				if (topLine > 0 || scrollPos > 0) {
					scrollTextByLine(4);
				}
			} else if (matchKey(key, 9)) {
				popScreen();
			} else if (matchKey(key, 196625)) {
				id = screenStack[screenDepth];

				if (id == 6) {
					openUpdateUrl();
				} else {
					exitMidlet();
				}
			}
			return;

		case 0:
		case 5:

			int direction = 0;
			if (matchKey(key, 131085)) {
				direction = -1;
			}
			if (matchKey(key, 131087)) {
				direction = 1;
			}
			// skip items that are not selectable
			while (direction != 0) {
				caretVisible = true;
				blinkTime = currentTime;
				selectedPosition += direction;
				if (selectedPosition < 0) {
					selectedPosition = visibleActionCount - 1;
				}
				if (selectedPosition >= visibleActionCount) {
					selectedPosition = 0;
				}
				int itemOffset = visibleActions[selectedPosition] << 2;
				short itemState = dataTable[270 + (itemOffset + 2)];
				if (itemState == 0) {
					direction = 0;
				}
			}
			id = visibleActions[selectedPosition];
			if (matchKey(key, 196625) || matchKey(key, 131098)
					|| matchKey(key, 131100)) {
				int act = 1;
				if (!matchKey(key, 196625)) {
					if (matchKey(key, 131098)) {
						act = 2;
					} else if (matchKey(key, 131100)) {
						act = 3;
					}
				}
				performAction(id, act);
			}
			break;

		case 2:

			id = screenStack[screenDepth];

			previousKey = matchKey(key, 131076);
			boolean nextKey = matchKey(key, 131078);

			switch (id) {
			case 19:

				if ((matchKey(key, 8) || matchKey(key, 131083))) {
					if (savedBytes[0] >= chapterCursor) {
						selectedChapter = chapterCursor;
						pushScreen(20);
					}
				}

			case 12:

				if (turnPage(previousKey, nextKey)) {
					selectedChapter = selectedPage;
				}

				if (matchKey(key, 9)) {
					popScreen();
				}
				break;

			case 20: // level select

				if ((matchKey(key, 8) || matchKey(key, 131083))) {
					if (firstPendingMessage() != -1) {
						clearMessageStates();
						setCursor(0, true);
					} else {
						clearScene();
						startChapterStage(selectedChapter, selectedStage);
					}
				}
				if (matchKey(key, 9)) {
					if (firstPendingMessage() == -1) {
						selectedStage = 0;
						skipPageSlideIn = true;
						popScreen();
					}
				}
				if (matchKey(key, 131078)) {
					if (firstPendingMessage() == -1 && isStageUnlocked(selectedPage, selectedStage)) {
						selectedStage++;
						if (selectedStage > 7) {
							selectedStage = 7;
						}
					}
				}
				if (matchKey(key, 131076)) {
					if (firstPendingMessage() == -1) {
						selectedStage--;
						if (selectedStage < 0) {
							selectedStage = 0;
						}
					}
				}
				if (matchKey(key, 131072)) {
					if (firstPendingMessage() == -1 && selectedStage > 3) {
						selectedStage -= 4;
					}
				}
				if (matchKey(key, 131074)) {
					if (firstPendingMessage() == -1 && isStageUnlocked(selectedPage, selectedStage + 3)) {
						if (selectedStage < 4) {
							selectedStage += 4;
						}
					}
				}
				break;
			case 21:

				if (turnPage(previousKey, nextKey)) {
					shownAchievement = selectedPage;
					showAchievementInfo();
				}
				if (matchKey(key, 9)) {
					popScreen();
				}
				break;
			}
			if (matchKey(key, 131085) || matchKey(key, 131087)) {
				caretVisible = true;
				blinkTime = currentTime;
			}
			return;
		}
		if (matchKey(key, 9)) {
			if (screenDepth == 0) {
				if (gameInProgress) {
					performAction(9, 1);
				} else {
					performAction(5, 1);
				}
			} else {
				performAction(11, 1);
			}
		}
	}
	
	private static void refreshMenu() {
		int screenId = screenStack[screenDepth];
		short screenRecord = dataTable[screenId + 247]; // menu record of the current screen
		screenType = dataTable[136 + (screenRecord + 0)]; // type
		screenTitle = dataTable[136 + (screenRecord + 1)]; // title
		visibleActionCount = 0;
		firstVisible = 0;
		setCursor(0, false);
		int height = getFontHeight(0);
		if (screenType == 5) {
			height = getFontHeight(0) + 3;
		}
		visibleRows = (244 - getContentY()) / height;
		while (firstVisible > selectedPosition) {
			firstVisible--;
		}
		while (firstVisible + visibleRows <= selectedPosition) {
			firstVisible++;
		}
		if (screenType == 5) {
			visibleRows = (244 - getContentY()) / (getFontHeight(0) + 3);
		} else {
			visibleRows = (244 - getContentY()) / getFontHeight(0);
		}

		int enabledIndex;

		switch (screenType) {
		case 0:
		case 5: // menu with items
			enabledIndex = -1;
			for (int i2 = 3; i2 < dataTable[136 + (screenRecord + 2)] + 3; i2++) {
				short itemId;
				if ((itemId = dataTable[136 + (screenRecord + i2)]) != -1) {

					// items in state 2 are hidden
					if (dataTable[270 + ((itemId << 2) + 2)] == 2) {
						continue;
					}

					visibleActions[visibleActionCount] = itemId;
					
					if (enabledIndex == -1) {
						if (dataTable[270 + ((itemId << 2) + 2)] == 0) {
							enabledIndex = visibleActionCount;
						}
					}
					visibleActionCount++;
				}
			}
			if (dataTable[270 + ((visibleActions[selectedPosition] << 2) + 2)] != 0) {
				if (enabledIndex > -1) {
					selectedPosition = enabledIndex;
				}
			}
			break;
		case 1: // text
			String text = "";
			short textKind = dataTable[136 + (screenRecord + 2)];
			short arg = dataTable[136 + (screenRecord + 3)];
			
			switch (textKind) {
			case 1:
				text = strings[arg];
				if (screenId == 3) {
					text += ("\n\n" + strings[70]);
				}
				break;
			case 2:
				if (arg < 256) {
					text = getRecordsText(arg);
				}
				break;
			case 3:
				if (arg < 256) {
					switch (arg) {
					case 91:
						String[] replacements = { savedValues[14] + "", savedValues[15] + "", savedValues[16] + "",
								savedValues[17] + "" };
						text = formatString(strings[91], replacements);
						break;
					case 43:
						text = strings[47];
						break;
					default:
						text = "";
						break;
					}
				}
				break;
			default:
				break;
			}
			setupTextBox(0, text, 39, getContentY(), 162, 244 - getContentY(), 0, 0, 15, false);
			setCursor(-1, false);
			visibleActionCount++;
			break;
		}
		setupMenuScreen(screenId);
		measureMenu();
	}

	private static void pushScreen(int screenId) {
		if (screenDepth >= 0) {
			screenCursors[screenDepth] = selectedPosition;
		}
		screenDepth++;
		screenStack[screenDepth] = screenId;
		selectedPosition = 0;
		refreshMenu();
	}

	private static void popScreen() {
		screenDepth--;
		selectedPosition = screenCursors[screenDepth];
		refreshMenu();
	}

	private static int indexInScreen(int screenId, int item) {
		short screenRecord = dataTable[screenId + 247]; // current screen record
		for (int i2 = 0; i2 < dataTable[136 + (screenRecord + 2)]; i2++) {
			if (dataTable[136 + (screenRecord + 3 + i2)] == item) {
				return i2;
			}
		}
		return -1;
	}

	private static void openUpdateUrl() {
		String url = midlet.getAppProperty("X-Mrg-GMG-URL");
		if (openUrl(url)) {
			exitMidlet();
		}
	}

	private static void measureMenu() {
		
		int lineHeight;
		int contentY;
		switch(screenType) {
		case 5:
		case 0:
			lineHeight = getFontHeight(0);
			if (screenType == 5) {
				lineHeight = getFontHeight(0) + 3;
			}
			contentY = getContentY();
			break;
		case 1:
			break;
		}
	}

	private static void updateArrows(boolean up, boolean down) {
		if (drawSuppressed) {
			return;
		}
		drawArrows(up, down);
	}

	// scrollbar thumb for the visible part of a list or text
	private static void drawScrollbar(int first, int visible, int total) {
		graphics.setColor(0x6A6A6A);
		int trackHeight;
		int thumbY = (trackHeight = 244 - getContentY() - 10) * first / total;
		int thumbHeight = trackHeight * visible / total;
		int exact = 0;
		if (trackHeight * visible % total == 0) {
			exact = 1;
		}
		int length = thumbHeight + (1 - exact);
		graphics.fillArc(228, getContentY() + thumbY, 10, 10, 0, 360);
		graphics.fillArc(228, getContentY() + thumbY + length, 10, 10, 0, 360);
		graphics.fillRect(228, getContentY() + thumbY + 5, 10, length);
	}

	// icon drawn instead of a softkey label, -1 if the label is drawn as text
	private static int iconForLabel(int label) {
		if (!clockEnabled) {
			return -1;
		}
		int icon;
		switch (label) {
		case 2:
		case 5:
		case 7:
		case 67:
			icon = 15;
			break;
		case 3:
		case 11:
			icon = 16;
			break;
		case 6:
		case 8:
		case 9:
			icon = 14;
			break;
		case 38:
			icon = 17;
			break;
		case 126:
			icon = 18;
			break;
		default:
			icon = -1;
			break;
		}
		return icon;
	}

	// a label above 0xFFFF carries an icon index plus one in its high half
	private static void drawButtons(int rightLabel, int leftLabel) {
		if (drawSuppressed) {
			return;
		}
		int leftIcon = -1;
		int rightIcon = -1;
		if (leftLabel != -1 && leftLabel >> 16 != 0) {
			leftIcon = (leftLabel >> 16) - 1;
		}
		if (rightLabel != -1 && rightLabel >> 16 != 0) {
			rightIcon = (rightLabel >> 16) - 1;
		}
		if (leftIcon == -1) {
			leftIcon = iconForLabel(leftLabel & 0xFFFF);
		}
		if (rightIcon == -1) {
			rightIcon = iconForLabel(rightLabel & 0xFFFF);
		}
		if (leftIcon != -1) {
			drawIcon(leftIcon, 2, 297, Graphics.BOTTOM | Graphics.LEFT, 0);
			leftLabel = -1;
		}
		if (rightIcon != -1) {
			drawIcon(rightIcon, 238, 297, Graphics.BOTTOM | Graphics.RIGHT, 0);
			rightLabel = -1;
		}
		textStyle = 0;
		graphics.setColor(0xAAAAAA);
		if (leftLabel != -1) {
			drawText(0, strings[leftLabel], 3, 298, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (rightLabel != -1) {
			drawText(0, strings[rightLabel], 237, 298, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	
	private static void drawTitle() {
		textStyle = 0;
		graphics.setColor(0xFBCC00);
		drawText(512, strings[screenTitle], 120, 9, Graphics.TOP | Graphics.HCENTER);
	}

	private static void renderScreen() {
		setClip(0, 0, 240, 299);
		if (confirmOpen) {
			drawBackground();
			int textId = textOriginY;
			graphics.setColor(0xFFFFFF);
			drawTextBlock(0, textOriginX, textId, scrollPos >> 10);
			boolean moreAbove = false;
			if ((topLine > 0) || (scrollPos > 0)) {
				moreAbove = true;
			}
			boolean moreBelow = false;
			if (topLine < scrollLineCount - 1) {
				moreBelow = true;
			}
			updateArrows(moreAbove, moreBelow);
			drawButtons(2, 3);
			return;
		}
		if (showingStartScreen) {
			fillMixedColor(0, 0, 240, 299, 0x0CCBDF, 0x637C);
			drawButtons(67, -1);
			return;
		}

		idleFlag = true;
		drawBackground();
		int y = getContentY();
		drawTitle();

		int selectLabel = -1;

		int backLabel;

		if (screenDepth > 0) {
			backLabel = 6;
		} else if (gameInProgress) {
			backLabel = 9;
		} else {
			backLabel = 8;
		}

		switch (screenType) {
		case 0:
			for (int i = firstVisible; i < visibleActionCount && i - firstVisible < visibleRows; i++) {
				final int itemOffset = visibleActions[i] << 2;
				short type = dataTable[itemOffset + 270];
				short action = dataTable[270 + (itemOffset + 1)];
				short state = dataTable[270 + (itemOffset + 2)];
				short textId = dataTable[270 + (itemOffset + 3)];
				String label = strings[textId];
				
				int color = 0xFFFFFF;
				if (type == 4) {
					label = label + " : ";
					if (optionFlags[action] == 1) {
						label = label + strings[10];
					} else {
						label = label + strings[11];
					}
				}
				if (state == 1) {
					color = 0x555555;
				} else if (i == selectedPosition) {
					color = 0xFF0000;
					if (type == 4) {
						selectLabel = 7;
					} else if (type == 5) {
						selectLabel = 10 + (optionFlags[action] != 0 ? 1 : 0);
					} else {
						selectLabel = 5;
					}
				}
				textStyle = 0;
				graphics.setColor(color);
				drawText(0, label, 120, y, Graphics.TOP | Graphics.HCENTER);
				y += getFontHeight(0);
			}

			if (visibleActionCount > visibleRows) {
				drawScrollbar(firstVisible, visibleRows, visibleActionCount);
			}
			drawButtons(selectLabel, backLabel);
			return;
		case 1: { // info/hint text screen
			graphics.setColor(0xFFFFFF);
			drawTextBlock(0, 39, boxY, scrollPos >> 10);

			if (scrollbarDirty) {
				drawScrollbar(scrollPos, 244 - getContentY() << 10, (lineOffsets[scrollLineCount - 1] << 10) + (244 - getContentY() << 10));
				scrollbarDirty = false;
			}
			boolean moreAbove = false;
			if ((topLine > 0) || (scrollPos > 0)) {
				moreAbove = true;
			}
			boolean moreBelow = false;
			if (topLine < scrollLineCount - 1) {
				moreBelow = true;
			}
			updateArrows(moreAbove, moreBelow);

			drawButtons(-1, backLabel);
			return;
		}
		case 2: {
			final int screenId = screenStack[screenDepth];
			switch (screenId) {
			case 12:
				drawCustomScreen();
				drawButtons(-1, 6);
				return;
			case 19:
				drawCustomScreen();
				if (screenId == 19) {
					if (savedBytes[0] < chapterCursor) {
						drawButtons(-1, 6);
						return;
					}
					drawButtons(5, 6);
				} else {
					drawButtons(-1, 6);
				}
				return;
			case 20: // level select
				drawCustomScreen();
				if (firstPendingMessage() == -1) {
					drawButtons(5, 6);
					return;
				}
				drawButtons(5, -1);
				return;
			case 21:
				drawCustomScreen();
				drawButtons(-1, 6);
				return;
			default:
				return;
			}
		}
		case 5: { // menu with items
			for (int ix = firstVisible; ix < visibleActionCount && ix - firstVisible < visibleRows; ix++) {
				int itemOffset = visibleActions[ix] << 2;
				short itemType = dataTable[itemOffset + 270];

				short state;
				if ((state = dataTable[270 + (itemOffset + 2)]) != 1 && ix == selectedPosition) {
					if (itemType != 4 && itemType != 5) {
						selectLabel = 5;
					} else {
						selectLabel = 7;
					}
				}

				int item = itemOffset >> 2;
				int rememberClipX = clipX;
				int rememberClipY = clipY;
				int rememberClipW = clipWidth;
				int rememberClipH = clipHeight;

				String label = strings[dataTable[270 + ((item << 2) + 3)]];
				
				if (dataTable[270 + ((item << 2) + 2)] == 1) {
					label = strings[93];
				}
				if ((dataTable[270 + (item << 2)] == 4) || (dataTable[270 + (item << 2)] == 5)) {
					label += " : ";
				}
				if (dataTable[270 + (item << 2)] == 4) {
					if (optionFlags[dataTable[270 + ((item << 2) + 1)]] == 1) {
						label += strings[10];
					} else {
						label += strings[11];
					}
				}

				int textW = getStringWidth(0, label);
				if (dataTable[270 + (item << 2)] == 5) {}
				textW += 36;

				if (item == visibleActions[selectedPosition]) {
					int boxW = textW + 3;
					int boxX = 120 - (boxW >> 1);
					int boxH = getFontHeight(0) + 3;
					
					graphics.setColor(0xFDC10E);
					graphics.fillRect(boxX, y, boxW, boxH);
					
					graphics.setColor(0x0A3754);
					graphics.fillRect(boxX + 1, y + 1, boxW - 2, boxH - 2);
				} else {
					int boxW = textW + 3;
					int boxX = 120 - (boxW >> 1);
					int boxH = getFontHeight(0) + 3;
					
					graphics.setColor(0x1F4D6B);
					graphics.fillRect(boxX, y, boxW, boxH);
				}

				if (item == visibleActions[selectedPosition]) {
					int savedX = clipX;
					int savedY = clipY;
					int savedW = clipWidth;
					int savedH = clipHeight;
					setClip(0, 0, 240, 299);
					drawItemOverlay();
					setClip(savedX, savedY, savedW, savedH);
				}

				if (dataTable[270 + ((item << 2) + 2)] != 1) {
					graphics.setColor(0xFFFFFF);
					drawText(0, label, 120, y + (getFontHeight(0) + 6 >> 1) - (getFontHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.setColor(0x777777);
					drawText(0, strings[93], 120, y + (getFontHeight(0) + 6 >> 1) - (getFontHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
				}

				setClip(rememberClipX, rememberClipY, rememberClipW,
						rememberClipH);
				y += getFontHeight(0) + 3;
			}

			if (visibleActionCount > visibleRows) {
				drawScrollbar(firstVisible, visibleRows, visibleActionCount);
			}
			drawButtons(selectLabel, backLabel);
			return;
		}
		default:
			break;
		}
	}
	
	private static void handleSpriteKey(int index, int button, int mode) {
		while (true) {
			if (index == -1) {
				return;
			}
			switch(mode) {
			case 2:
				handleSpriteKey(index, button, 0);
				mode = 1;
				continue;
			case 0:
			case 1:
				switch (button) {
				case 0:
					if (mode == 0) {
						onSpriteEvent(index, 1, true);
					}
					return;
				default:
					return;
				}
			default:
				return;
				
			}
		}
	}

	private static void focusIfSelectable(int index) {
		if (sprites[index].selectable) { 
			setFocus(index);
			return;
		}
	}
	
	private static void initFocus(boolean paint) {
		int i;
		if (!focusInitialized) {
			focusInitialized = true;
			if (spriteCount > 0) {
				if (abandonCount != -1) {
					onSpriteEvent(abandonCount, 9, false);
					abandonCount = -1;
				}
				if ((focusedSprite == -1)) {
					if ((i = findSpriteIndex(0)) != -1) {
						focusIfSelectable(i);
					}
				}
			}
		}
	}

	private static int spriteLayoutX(int index) {
		int x = spriteScreenX(index);
		if (sprites[index & 0xf0ffffff].fixed) {
			if (x < (boundsLeft + (boundsWidth >> 1))) { // left half of the bounds
				return x - hiddenLeft;
			} else { // right half of the bounds
				return x + hiddenRight;
			}
		}
		else {
			return x;
		}

	}

	private static int spriteLayoutY(int index) {
		int y = spriteScreenY(index);
		if (sprites[index & 0xf0ffffff].fixed) {
			if (y < (boundsTop + (boundsHeight >> 1))) {
				return y - hiddenAbove;
			} else {
				return y + hiddenBelow;
			}
		} else {
			return y;
		}
	}

    /**
     * Compares how well two candidates line up with the reference along one axis.
     * Returns 0 if equal, -1 if the first candidate is better, 1 otherwise.
     */
    private static int compareRatio(int pos, int size, int posA, int sizeA, int posB, int sizeB, int unused,
            int cross, int crossSize, int crossA, int crossSizeA, int crossB, int crossSizeB) {
        int diffA = pos + (size >> 1) - (posA + (sizeA >> 1)) < 0 ? -(pos + (size >> 1) - (posA + (sizeA >> 1)))
                : pos + (size >> 1) - (posA + (sizeA >> 1));
        int diffB = pos + (size >> 1) - (posB + (sizeB >> 1)) < 0 ? -(pos + (size >> 1) - (posB + (sizeB >> 1)))
                : pos + (size >> 1) - (posB + (sizeB >> 1));
        int crossDiffA = cross + (crossSize >> 1) - (crossA + (crossSizeA >> 1)) < 0
                ? -(cross + (crossSize >> 1) - (crossA + (crossSizeA >> 1)))
                : cross + (crossSize >> 1) - (crossA + (crossSizeA >> 1));
        int crossDiffB = cross + (crossSize >> 1) - (crossB + (crossSizeB >> 1)) < 0
                ? -(cross + (crossSize >> 1) - (crossB + (crossSizeB >> 1)))
                : cross + (crossSize >> 1) - (crossB + (crossSizeB >> 1));
        int ratioA = (diffA << 16) / (diffA * diffA + crossDiffA * crossDiffA);
        int ratioB = (diffB << 16) / (diffB * diffB + crossDiffB * crossDiffB);
        if (ratioA == ratioB) {
            return 0;
        }
        if (ratioA > ratioB) {
            return -1;
        }
        return 1;
    }

    /**
     * Picks between the current best sprite and a candidate when moving focus in direction (dx, dy).
     */
    private static int chooseSprite(int dx, int dy, int curX, int curY, int curWidth, int curHeight,
            int candX, int candY, int candWidth, int candHeight, int candidate, int best) {
        if (dx > 0 && candX + candWidth <= curX + curWidth || dx < 0 && candX >= curX
                || dy > 0 && candY + candHeight <= curY + curHeight || dy < 0 && candY >= curY
                || !sprites[candidate & 0xf0ffffff].selectable) {
            return best;
        }
        if (best == -1) {
            return candidate;
        }
        int focused = focusedSprite;
        int focusX = spriteLayoutX(focused);
        int focusY = spriteLayoutY(focused);
        int focusWidth = sprites[focused & 0xf0ffffff].width;
        int focusHeight = sprites[focused & 0xf0ffffff].height;
        int candidateX = spriteLayoutX(candidate);
        int candidateY = spriteLayoutY(candidate);
        int candidateWidth = sprites[candidate & 0xf0ffffff].width;
        int candidateHeight = sprites[candidate & 0xf0ffffff].height;
        int bestX = spriteLayoutX(best);
        int bestY = spriteLayoutY(best);
        int bestWidth = sprites[best & 0xf0ffffff].width;
        int bestHeight = sprites[best & 0xf0ffffff].height;
        if (verticalList) {
            focusX = 0;
            candidateX = 0;
            bestX = 0;
            focusWidth = 1;
            candidateWidth = 1;
            bestWidth = 1;
        }
        boolean preferCandidate;
        if (dy == 0) {
            preferCandidate = compareRatio(focusX, focusWidth, candidateX, candidateWidth, bestX, bestWidth, 0,
                    focusY, focusHeight, candidateY, candidateHeight, bestY, bestHeight) == -1;
        } else if (dx == 0) {
            preferCandidate = compareRatio(focusY, focusHeight, candidateY, candidateHeight, bestY, bestHeight, 0,
                    focusX, focusWidth, candidateX, candidateWidth, bestX, bestWidth) == -1;
        } else {
            preferCandidate = false;
        }
        if (preferCandidate) {
            return candidate;
        }
        return best;
    }

    private static void handleNavigation(int keys) {
        if (!sceneLocked && spriteCount > 0) {
            if (!navigationEnabled) {
                return;
            }
            boolean hadFocus = focusedSprite != -1;
            if (focusInitialized && focusedSprite == -1) {
                setFocus(0);
            }
            if (!focusInitialized) {
                initFocus(true);
                if (focusedSprite == -1) {
                    focusIfSelectable(0);
                }
            }
            boolean activated = false;
            if (hadFocus) {
                if (matchKey(keys, 196616)) {
                    handleSpriteKey(focusedSprite, 0, 0);
                    activated = true;
                }
                if (!activated) {
                    int dx = 0;
                    int dy = 0;
                    if (matchKey(keys, 131076) && horizontalNavigation) {
                        dx--;
                    }
                    if (matchKey(keys, 131078) && horizontalNavigation) {
                        dx++;
                    }
                    if (matchKey(keys, 131072)) {
                        dy--;
                    }
                    if (matchKey(keys, 131074)) {
                        dy++;
                    }
                    if (dx != 0 || dy != 0) {
                        int best = -1;
                        int curX;
                        int curY;
                        int curWidth;
                        int curHeight;
                        if (focusedSprite != -1) {
                            curX = spriteLayoutX(focusedSprite);
                            curY = spriteLayoutY(focusedSprite);
                            curWidth = sprites[focusedSprite].width;
                            curHeight = sprites[focusedSprite].height;
                        } else {
                            curX = 0;
                            curY = 0;
                            curHeight = 1;
                            curWidth = 1;
                        }
                        hiddenLeft = 0;
                        hiddenRight = 0;
                        hiddenBelow = 0;
                        hiddenAbove = 0;
                        // Measure how far selectable content extends beyond the visible view
                        for (int i = 0; i < spriteCount; i++) {
                            if (sprites[i].fixed && sprites[i].selectable) {
                                int screenX = spriteScreenX(i);
                                int screenY = spriteScreenY(i);
                                int width = sprites[i].width;
                                if (screenY + sprites[i].height > contentTop && screenY < contentBottom) {
                                    if (screenX < boundsLeft && screenX > contentLeft) {
                                        int distance;
                                        if ((distance = screenX - contentLeft) > hiddenLeft) {
                                            hiddenLeft = distance;
                                        }
                                    } else {
                                        int distance;
                                        if (screenX > boundsLeft + boundsWidth && screenX < contentRight
                                                && (distance = contentRight - screenX) > hiddenRight) {
                                            hiddenRight = distance;
                                        }
                                    }
                                }
                                if (screenX + width > contentLeft && screenX < contentRight) {
                                    if (screenY < boundsTop && screenY > contentTop) {
                                        int distance;
                                        if ((distance = screenY - contentTop) > hiddenAbove) {
                                            hiddenAbove = distance;
                                        }
                                    } else {
                                        int distance;
                                        if (screenY > boundsTop + boundsHeight && screenY < contentBottom
                                                && (distance = contentBottom - screenY) > hiddenBelow) {
                                            hiddenBelow = distance;
                                        }
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < spriteCount; i++) {
                            if (i != focusedSprite && sprites[i].enabled) {
                                int candX = spriteLayoutX(i);
                                int candY = spriteLayoutY(i);
                                int candWidth = sprites[i].width;
                                int candHeight = sprites[i].height;
                                if (verticalList) {
                                    best = chooseSprite(0, dy, 0, curY, 1, curHeight, 0, candY, 1, candHeight, i, best);
                                } else {
                                    best = chooseSprite(dx, dy, curX, curY, curWidth, curHeight, candX, candY,
                                            candWidth, candHeight, i, best);
                                }
                            }
                        }
                        if (best != -1) {
                            setFocus(best & 0xf0ffffff);
                        }
                        return;
                    }
                }
            }
            return;
        }
    }

    /** Eases from one value to another over 400 time units, clamped to the range between them. */
    private static int interpolatePan(int from, int to, int time, int unused) {
        if (time < 0) {
            return from;
        }
        if (time > 400) {
            return to;
        }
        int value;
        if ((value = (from * (400 - (time * (-(time << 8) / 400 + 512) >> 8))
                + to * (time * (-(time << 8) / 400 + 512) >> 8)) / 400) < (from < to ? from : to)) {
            value = from < to ? from : to;
        }
        if (value > (from > to ? from : to)) {
            value = from > to ? from : to;
        }
        return value;
    }

    private static int findSpriteIndex(int id) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    // Sprite under a pointer position: the keypad phone has no pointer
    private static int findSpriteAt(int x) {
        return -1;
    }

    private static void showElement(int id, boolean flag) {
        int index;
        if ((index = findSpriteIndex(2)) != -1) {
            sprites[index].marked = true;
        }
    }

    private static void placeElement(int id, int x, int y, int width, int height) {
        int index;
        if ((index = findSpriteIndex(id)) == -1) {
            return;
        }
        sprites[index].baseX = x;
        sprites[index].baseY = y;
        sprites[index].width = width;
        sprites[index].height = height;
        applyAlignment(sprites[index]);
        contentLeft = Integer.MAX_VALUE;
        contentTop = Integer.MAX_VALUE;
        contentRight = Integer.MIN_VALUE;
        contentBottom = Integer.MIN_VALUE;
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[i];
            int screenX = spriteScreenX(i);
            int screenY = spriteScreenY(i);
            int right = screenX + sprite.width;
            int bottom = screenY + sprite.height;
            if (screenX < contentLeft) {
                contentLeft = screenX;
            }
            if (screenY < contentTop) {
                contentTop = screenY;
            }
            if (right > contentRight) {
                contentRight = right;
            }
            if (bottom > contentBottom) {
                contentBottom = bottom;
            }
        }
    }

    private static void applyAlignment(Sprite sprite) {
        int align = sprite.align;
        int anchor = sprite.anchor;
        int offsetX = 0;
        int offsetY = 0;
        if ((anchor & 0x10) == 0) {
            if ((align & 8) != 0) {
                offsetX = 2;
            }
            if ((align & 1) != 0) {
                offsetX = 1;
            }
            if ((anchor & 8) != 0) {
                offsetX = -offsetX;
            }
        } else {
            if ((align & 4) != 0) {
                offsetX = 1;
            }
            if ((align & 8) != 0) {
                offsetX = -1;
            }
        }
        if ((anchor & 0x20) == 0) {
            if ((align & 0x20) != 0) {
                offsetY = 2;
            }
            if ((align & 2) != 0) {
                offsetY = 1;
            }
            if ((anchor & 2) != 0) {
                offsetY = -offsetY;
            }
        } else {
            if ((align & 0x10) != 0) {
                offsetY = 1;
            }
            if ((align & 0x20) != 0) {
                offsetY = -1;
            }
        }
        sprite.x = sprite.baseX - (offsetX * sprite.width >> 1);
        sprite.y = sprite.baseY - (offsetY * sprite.height >> 1);
    }

    private static void pinElement(int id, boolean flag) {
        int index;
        if ((index = findSpriteIndex(id)) != -1) {
            sprites[index].pinned = true;
            raiseSprite(index);
        }
    }

    /** Moves the draw-order entry at the given position up to just below the first pinned sprite. */
    private static void raiseInOrder(int position) {
        int index = drawOrder[position];
        int end;
        for (end = position + 1; end < spriteCount && !sprites[drawOrder[end]].pinned; end++) {}
        for (int i = position; i < end - 1; i++) {
            drawOrder[i] = drawOrder[i + 1];
        }
        drawOrder[end - 1] = index;
    }

    private static void raiseSprite(int index) {
        for (int i = 0; i < spriteCount; i++) {
            if (drawOrder[i] == index) {
                raiseInOrder(i);
                return;
            }
        }
    }

    private static void clearScene() {
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite;
            if ((sprite = sprites[i]).data != null) {
                sprite.data = null;
            }
            sprite.label = null;
            sprite.stateTimes = null;
            sprites[i] = null;
        }
        spriteCount = 0;
        focusedSprite = -1;
        sceneDirty = false;
        if (sceneLocked) {
            for (int i = 0; i < spriteCount; i++) {
                onSpriteEvent(i, 6, false);
            }
        }
        sceneLocked = false;
        navigationEnabled = false;
        cameraOffset = 0;
        horizontalNavigation = true;
        verticalList = false;
        margin = 0;
        transitioning = false;
        boundsLeft = 0;
        boundsTop = 0;
        boundsWidth = 240;
        boundsHeight = 299;
        panStartTime = 0;
        panFromY = 0;
        panFromX = 0;
        cameraY = 0;
        cameraX = 0;
        scrolling = false;
        locked = false;
        repeatKey = 0;
        contentLeft = Integer.MAX_VALUE;
        contentTop = Integer.MAX_VALUE;
        contentRight = Integer.MIN_VALUE;
        contentBottom = Integer.MIN_VALUE;
    }

    private static int indexOfSpriteId(int id) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void defineElement(int id, String label, int kind, int align, int x, int y, int width, int height) {
        Sprite template = new Sprite();
        template.kind = 0;
        template.id = id;
        template.x = x;
        template.y = y;
        template.width = width;
        template.height = height;
        template.label = label;
        template.actionFlags = 1;
        template.anchor = 5;
        template.data = null;
        template.marked = false;
        boolean excluded = false;
        template.baseX = template.x;
        template.baseY = template.y;
        template.align = align;
        applyAlignment(template);
        sprites[spriteCount] = new Sprite();
        sprites[spriteCount].stateTimes = new int[12];
        for (int i = 0; i < 12; i++) {
            sprites[spriteCount].stateTimes[i] = Integer.MIN_VALUE;
        }
        Sprite sprite = sprites[spriteCount];
        sprite.kind = template.kind;
        sprite.id = template.id;
        sprite.index = template.index;
        sprite.anchor = template.anchor;
        sprite.align = template.align;
        sprite.x = template.x;
        sprite.y = template.y;
        sprite.width = template.width;
        sprite.height = template.height;
        sprite.label = template.label;
        sprite.actionFlags = template.actionFlags;
        sprite.marked = template.marked;
        if (template.data != null) {
            sprite.data = new int[template.data.length];
            for (int i = 0; i < template.data.length; i++) {
                sprite.data[i] = template.data[i];
            }
        } else {
            sprite.data = null;
        }
        sprites[spriteCount].index = spriteCount;
        sprites[spriteCount].state = -1;
        sprites[spriteCount].enabled = true;
        sprites[spriteCount].selectable = true;
        sprites[spriteCount].visible = true;
        sprites[spriteCount].pinned = false;
        for (int i = spriteCount - 1; i >= 0; i--) {
            drawOrder[i + 1] = drawOrder[i];
        }
        drawOrder[0] = spriteCount;
        sprites[spriteCount].fixed = excluded;
        if (!excluded) {
            int screenX = spriteScreenX(spriteCount);
            int screenY = spriteScreenY(spriteCount);
            int right = screenX + template.width;
            int bottom = screenY + template.height;
            if (screenX < contentLeft) {
                contentLeft = screenX;
            }
            if (screenY < contentTop) {
                contentTop = screenY;
            }
            if (right > contentRight) {
                contentRight = right;
            }
            if (bottom > contentBottom) {
                contentBottom = bottom;
            }
        }
        int index = ++spriteCount - 1;
        onSpriteEvent(index, 6, false);
        raiseInOrder(0);
    }

    /** Screen x of a sprite; the high flag bits of the reference shift it by a multiple of the content width. */
    private static int spriteScreenX(int reference) {
        int span = contentRight - contentLeft;
        int shift = 0;
        if ((reference & 0x4000000) != 0) {
            shift = -span << 2;
        }
        if ((reference & 0x8000000) != 0) {
            shift = span << 2;
        }
        int index = reference & 0xf0ffffff;
        int width = sprites[index].width;
        if ((sprites[index].anchor & 4) != 0) {
            return sprites[index].x + shift;
        }
        if ((sprites[index].anchor & 0x10) != 0) {
            return 120 + sprites[index].x - (width >> 1) + shift;
        }
        return 240 - sprites[index].x + shift;
    }

    /** Screen y of a sprite; the high flag bits of the reference shift it by a multiple of the content height. */
    private static int spriteScreenY(int reference) {
        int span = contentBottom - contentTop;
        int shift = 0;
        if ((reference & 0x1000000) != 0) {
            shift = -span << 2;
        }
        if ((reference & 0x2000000) != 0) {
            shift = span << 2;
        }
        int index = reference & 0xf0ffffff;
        int height = sprites[index].height;
        if ((sprites[index].anchor & 1) != 0) {
            return sprites[index].y + shift;
        }
        if ((sprites[index].anchor & 0x20) != 0) {
            return 149 + sprites[index].y - (height >> 1) + shift;
        }
        return 299 - sprites[index].y + shift;
    }

    private static void setFocus(int index) {
        if (focusedSprite != index) {
            int previous = focusedSprite;
            onSpriteEvent(previous, 5, false);
            focusedSprite = index;
            onSpriteEvent(index, 4, false);
        }
        if (index != -1) {
            raiseSprite(index);
        }
    }

    private static void onSpriteEvent(int index, int event, boolean force) {
        if (!sceneLocked && index >= 0) {
            if (!sprites[index].enabled && event != 7) {
                return;
            }
            handled = true;
            sprites[index].state = event;
            sprites[index].stateTime = currentTime;
            sprites[index].stateTimes[event - 1] = currentTime;
            if (event == 1) {
                int id = sprites[index].id;
                int found;
                if ((sprites[index].actionFlags & 1) != 0
                        && ((found = indexOfSpriteId(id)) < -1 || sprites[found].enabled)) {
                    if (id == 268435456) {
                        clearScene();
                        performAction(12, 1);
                    } else if (id == 268435457) {
                        clearScene();
                        performAction(13, 1);
                    } else if (id == 268435458) {
                        clearScene();
                        performAction(11, 1);
                    }
                    switch (id) {
                        case 0:
                            switch (screenStack[screenDepth]) {
                                case 20:
                                    if (selectedStage > 0) {
                                        selectedStage--;
                                    }
                                    return;
                                case 21:
                                    if (turnPage(true, false)) {
                                        shownAchievement = selectedPage;
                                        showAchievementInfo();
                                    }
                                    return;
                                default:
                                    turnPage(true, false);
                                    return;
                            }
                        case 1:
                            switch (screenStack[screenDepth]) {
                                case 20:
                                    if (selectedStage < 7) {
                                        selectedStage++;
                                    }
                                    return;
                                case 21:
                                    if (turnPage(false, true)) {
                                        shownAchievement = selectedPage;
                                        showAchievementInfo();
                                    }
                                    return;
                                default:
                                    turnPage(false, true);
                                    return;
                            }
                        case 2:
                            if (screenStack[screenDepth] == 19 && savedBytes[0] >= chapterCursor) {
                                selectedChapter = chapterCursor;
                                pushScreen(20);
                            }
                            return;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            if (!isStageUnlocked(selectedChapter, id - 4) && id != 3 || firstPendingMessage() != -1) {
                                break;
                            }
                            selectedStage = id - 3;
                            clearScene();
                            startChapterStage(selectedChapter, selectedStage);
                            break;
                        default:
                            return;
                    }
                }
            }
            return;
        }
    }

    private static void drawCustomScreen() {
        if (isRendering) {
            return;
        }
        isRendering = true;
        if (sceneLocked) {
            return;
        }
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        for (int order = 0; order < spriteCount; order++) {
            int index = drawOrder[order];
            int spriteId = sprites[index].id;
            int itemIndex = index & 0xf0ffffff;
            int x = !sprites[itemIndex].fixed ? spriteScreenX(itemIndex) + getScrollX() : spriteScreenX(itemIndex);
            int y = !sprites[itemIndex].fixed ? spriteScreenY(itemIndex) + getScrollY() : spriteScreenY(itemIndex);
            int width = sprites[index].width;
            int height = sprites[index].height;
            if (sprites[index].visible) {
                if (!sprites[index].fixed) {
                    setClip(boundsLeft, boundsTop, boundsWidth, boundsHeight);
                } else {
                    setClip(0, 0, 240, 299);
                }
                switch (sprites[index].kind) {
                case 0:
                    int spriteState = sprites[index].state;
                    switch (spriteId) {
                    case 0: // '\0'
                        boolean showPrevious = false;
                        switch (screenStack[screenDepth]) {
                            case 12: // '\f'
                                showPrevious = true;
                            break;

                            case 21: // '\025'
                                showPrevious = true;
                            break;
                            case 19:
                                if(selectedPage>0){
                                    showPrevious = true;
                                }
                                break;
                            case 20:
                                if(firstPendingMessage() == -1 && selectedStage >0){
                                    showPrevious=true;
                                }
                                break;
                        }
                        if (showPrevious) {
                            int frame = 20;
                            if (spriteState != 6 && (spriteState == 2 || spriteState == 4) && pageSlideState == 2 && pageSlidePhase == 2) {
                                frame = 19;
                            }
                            if (isKeyDown(0x20004)) {
                                frame = 19;
                            }
                            drawIcon(frame, x, y, 20, 1);
                        }
                    break;

                    case 1: // '\001'
                        boolean showNext = false;
                        switch (screenStack[screenDepth]) {
                            case 12: // '\f'
                                showNext = true;
                            break;
                            case 21: // '\025'
                                showNext = true;
                            break;

                            case 19: // '\023'
                                lastPage=5;
                                // fall through
                            default:
                                if (selectedPage < lastPage){
                                    showNext = true;
                                }
                            break;

                            case 20: // '\024'
                                if(firstPendingMessage() == -1) {
                                    if (selectedStage < 7) {
                                        showNext = true;
                                    }
                                }
                            break;
                        }
                        if (showNext) {
                            int frame = 20;
                            if (spriteState != 6 && (spriteState == 2 || spriteState == 4) && pageSlideState == 2 && pageSlidePhase == 2) {
                                frame = 19;
                            }
                            if (isKeyDown(0x20006)) {
                                frame = 19;
                            }
                            drawIcon(frame, x, y, 20, 6);
                        }
                        break;

                    case 2: // '\002'
                        switch (screenStack[screenDepth]) {
                        case 12:
                            if (pageSlideState != -1) {
                                setCursor(-1, true);
                                panBy(x, y);
                                drawTextBlock(textBlockFont, textOriginX, textOriginY, scrollPos >> 10);
                                boolean showDown = false;
                                boolean showUp = false;

                                if (topLine > 0 || scrollPos > 0) {
                                    showUp = true;
                                    canScrollUp = true;
                                } else {
                                    canScrollUp = false;
                                }
                                if (topLine < scrollLineCount - 1) {
                                    showDown = true;
                                    canScrollDown = true;
                                } else {
                                    canScrollDown = false;
                                }
                                drawArrows(showUp, showDown);
                            }
                        break;

                        case 19:
                            if (pageSlideState != -1) {
                                if (savedBytes[0] < chapterCursor) {
                                    String str = strings[92];
                                    graphics.setColor(0xfe9b00);
                                    drawText(513, str, x + (width >> 1), y + (height >> 1) + (getFontHeight(513) >> 1), Graphics.BOTTOM | Graphics.HCENTER);
                                } else {
                                    String str = strings[25 + chapterCursor];
                                    graphics.setColor(0xfe9b00);
                                    drawText(513, str, x + (width >> 1), y + (height >> 1) - (getFontHeight(513) >> 1), Graphics.BOTTOM | Graphics.HCENTER);
                                }
                            }
                        break;

                        case 20:
                            if (markSeen(chapterCursor + 14)) {
                                openMessage(1 + chapterCursor);
                                pendingMessages[chapterCursor + 1] = 1;
                                messageId = 1 + chapterCursor;
                            }
                            String str = strings[25 + chapterCursor];
                            graphics.setColor(0xfe9b00);
                            drawText(513, str, x + (width >> 1), y + (height >> 1) + (getFontHeight(513) >> 1), Graphics.BOTTOM | Graphics.HCENTER);
                        break;

                        default:
                            break;
                        }
                    break;

                    case 3: // '\003'
                    case 4: // '\004'
                    case 5: // '\005'
                    case 6: // '\006'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 9: // '\t'
                    case 10: // '\n'
                        if (actionTimer < 600) {
                            if (spriteId == 10) {
                                actionTimer += frameStep;
                            }
                        }
                        if(isStageUnlocked(selectedChapter, selectedStage) || spriteId-3 == 0 || isStageUnlocked(selectedChapter, spriteId-3-1)){
                            drawStageCaption(x, y, width, height);
                        }
                        if (firstPendingMessage() != -1) {
                            animateMessagePanel();
                            drawMessagePanel();
                        }
                    break;

                    case 11: // '\013'
                        animateMessagePanel();
                    break;

                    case 12: // '\f'
                        if (screenStack[screenDepth] == 21) {
                            String str;
                            if (savedValues[chapterCursor] >= getAchievementGoal(chapterCursor))
                                str = strings[94 + chapterCursor];
                            else
                                str = strings[93];

                            lastPage = 13;
                            int panelY = 0;
                            panelY += scaleOffset(9);
                            panelY += (299 - getFontHeight(0) - ((1200 * getFontHeight(512)) >> 10)) >> 1;
                            int textY = 102;
                            textY += scaleOffset(9);
                            textY -= getFontHeight(0) >> 1;
                            if (textY - getFontHeight(0) <= 9 + getFontHeight(512))
                                textY += getFontHeight(0);
                            graphics.setColor(0xffffff);
                            drawText(0, str, 120, textY, Graphics.BOTTOM | Graphics.HCENTER);

                            boolean showUp = false;
                            boolean showDown = false;
                            setCursor(-1, true);
                            panBy(120 - (panelWidth >> 1), panelY);
                            drawTextBlock(textBlockFont, textOriginX, textOriginY, scrollPos >> 10);

                            if (topLine > 0 || scrollPos > 0) {
                                showUp = true;
                                canScrollUp = true;
                            } else {
                                canScrollUp = false;
                            }
                            if (topLine < scrollLineCount - 1) {
                                showDown = true;
                                canScrollDown = true;
                            } else {
                                canScrollDown = false;
                            }
                            drawArrows(showUp, showDown);
                        }
                    break;

                    default:
                    break;
                    }
                    break;

                default:
                    break;
                }
            }
        }

        setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static int getScrollX()
    {
        return interpolatePan(panFromX, cameraX, currentTime - panStartTime, 400);
    }

    private static int getScrollY()
    {
        return interpolatePan(panFromY, cameraY, currentTime - panStartTime, 400);
    }

    private static int clampX(int offset)
    {
        if(!horizontalNavigation)
            return cameraX;
        int contentWidth = contentRight - contentLeft;
        boolean gapAtLeft = false;
        gapAtLeft = contentLeft - margin + offset > boundsLeft;
        boolean gapAtRight = false;
        gapAtRight = contentRight + margin + offset < boundsLeft + boundsWidth;
        if(contentWidth < boundsWidth)
        {
            if(gapAtLeft && !gapAtRight)
                offset = boundsLeft + boundsWidth - margin - contentRight - 1;
            if(!gapAtLeft && gapAtRight || !gapAtLeft)
                offset = boundsLeft + margin - contentLeft + 1;
        } else
        {
            if(gapAtLeft && !gapAtRight)
                offset = boundsLeft + margin - contentLeft;
            if(!gapAtLeft && gapAtRight)
                offset = boundsLeft + boundsWidth - margin - contentRight;
        }
        return offset;
    }

    private static int clampY(int offset)
    {
        int contentHeight = contentBottom - contentTop;
        boolean gapAtTop = false;
        gapAtTop = contentTop - margin + offset > boundsTop;
        boolean gapAtBottom = false;
        gapAtBottom = contentBottom + margin + offset < boundsTop + boundsHeight;
        if(contentHeight < boundsHeight)
        {
            if(gapAtTop && !gapAtBottom)
                offset = boundsTop + boundsHeight - margin - contentBottom - 1;
            if(!gapAtTop && gapAtBottom || !gapAtTop)
                offset = boundsTop + margin - contentTop + 1;
        } else
        {
            if(gapAtTop && !gapAtBottom)
                offset = boundsTop + margin - contentTop;
            if(!gapAtTop && gapAtBottom)
                offset = boundsTop + boundsHeight - margin - contentBottom;
        }
        return offset;
    }

    // Inserts a score into the ten-entry table; returns its position or -1.
    private static int insertRecord(int table, String name, int score, int unused1, int unused2, String unusedText) {
        if (recordTable != table || recordValues == null) {
            loadRecords(table);
        }
        int position = -1;
        for (int slot = 0; slot < 10; slot++) {
            if (score > recordValues[slot]) {
                for (int row = 8; row >= slot; row--) {
                    for (int column = 0; column < 5; column++) {
                        recordValues[row + 1 + column * 10] = recordValues[row + column * 10];
                    }
                    for (int column = 0; column < 2; column++) {
                        recordNames[row + 1 + column * 10] = recordNames[row + column * 10];
                    }
                }
                recordValues[slot] = score;
                recordValues[slot + 10] = slot;
                recordValues[slot + 20] = 0;
                recordValues[slot + 30] = (int) (System.currentTimeMillis() / 1000L);
                recordValues[slot + 40] = 0;
                recordNames[slot] = name;
                recordNames[slot + 10] = "";
                position = slot;
                break;
            }
        }
        if (position < 0) {
            return -1;
        }
        // Recompute the displayed ranks
        int rank = 1;
        int previousScore = -1;
        for (int slot = 0; slot < 10; slot++) {
            if (recordValues[slot] == previousScore && recordValues[slot + 40] != 0) {
                recordValues[slot + 10] = rank;
            } else {
                recordValues[slot + 10] = slot + 1;
                rank = slot + 1;
                previousScore = recordValues[slot];
            }
        }
        saveRecords();
        return position;
    }

    private static boolean loadRecords(int table) {
        if (recordValues == null) {
            recordValues = new int[50];
            recordNames = new String[20];
        }
        recordTable = table;
        byte[] data;
        if ((data = readRecord(new StringBuffer("420").append(recordTable).toString())) != null) {
            try {
                loadStream = new ByteArrayInputStream(data);
                saveReader = new DataInputStream(loadStream);
                for (int i = 0; i < recordValues.length; i++) {
                    recordValues[i] = saveReader.readInt();
                }
                for (int i = 0; i < recordNames.length; i++) {
                    recordNames[i] = saveReader.readUTF();
                }
                loadStream = null;
                saveReader = null;
                return true;
            } catch (Exception exception) {}
            return true;
        }
        resetRecords(table);
        return false;
    }

    private static boolean saveRecords() {
        if (recordTable < 0) {
            return false;
        }
        boolean saved = false;
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(saveBuffer);
            for (int i = 0; i < recordValues.length; i++) {
                saveWriter.writeInt(recordValues[i]);
            }
            for (int i = 0; i < recordNames.length; i++) {
                saveWriter.writeUTF(recordNames[i]);
            }
            byte[] data = saveBuffer.toByteArray();
            saveBuffer = null;
            saveWriter = null;
            return writeRecord(new StringBuffer("420").append(recordTable).toString(), data);
        } catch (Exception exception) {}
        return saved;
    }

    private static void resetRecords(int table) {
        if (recordValues == null) {
            recordValues = new int[50];
            recordNames = new String[20];
        }
        recordTable = table;
        for (int slot = 0; slot < 10; slot++) {
            recordValues[slot + 10] = slot + 1;
            int score = slot;
            switch (table) {
                case 0:
                case 1:
                case 2:
                case 3:
                    switch (slot) {
                        case 0:
                            score = 500000;
                            break;
                        case 1:
                            score = 445000;
                            break;
                        case 2:
                            score = 390000;
                            break;
                        case 3:
                            score = 335000;
                            break;
                        case 4:
                            score = 300000;
                            break;
                        case 5:
                            score = 280000;
                            break;
                        case 6:
                            score = 225000;
                            break;
                        case 7:
                            score = 170000;
                            break;
                        case 8:
                            score = 115000;
                            break;
                        case 9:
                            score = 60000;
                            break;
                    }
                    break;
                case 4:
                    switch (slot) {
                        case 0:
                            score = 1100000;
                            break;
                        case 1:
                            score = 1000000;
                            break;
                        case 2:
                            score = 900000;
                            break;
                        case 3:
                            score = 800000;
                            break;
                        case 4:
                            score = 650000;
                            break;
                        case 5:
                            score = 500000;
                            break;
                        case 6:
                            score = 450000;
                            break;
                        case 7:
                            score = 300000;
                            break;
                        case 8:
                            score = 200000;
                            break;
                        case 9:
                            score = 100000;
                            break;
                    }
                    break;
                default:
                    break;
            }
            recordValues[slot] = score;
            recordValues[slot + 20] = 0;
            recordNames[slot] = "Wizzer";
            recordValues[slot + 40] = 0;
            recordValues[slot + 30] = (int) (System.currentTimeMillis() / 1000L);
            recordNames[slot + 10] = "";
        }
        saveRecords();
    }

    private static void releaseRecords() {
        if (recordValues != null) {
            for (int i = 0; i < 20; i++) {
                recordNames[i] = null;
            }
            recordValues = null;
            recordNames = null;
            return;
        }
    }

    private static String getRecordsText(int table) {
        if (recordTable != table || recordValues == null) {
            loadRecords(table);
        }
        StringBuffer buffer = new StringBuffer();
        for (int slot = 0; slot < 10; slot++) {
            buffer.append('\u0014');
            buffer.append(recordValues[slot + 10]);
            buffer.append(' ');
            buffer.append(recordNames[slot]);
            buffer.append('\u0015');
            buffer.append(recordValues[slot]);
        }
        return buffer.toString();
    }

    private static boolean isScrollAnimating() {
        boolean animating = false;
        if (scrollBeginTime + scrollDuration > currentTime) {
            animating = true;
        }
        return animating;
    }

    private static void startScroll(int duration, int distance) {
        scrollOrigin = scrollPos;
        scrollBeginTime = currentTime;
        scrollDistance = distance;
        scrollDuration = duration;
        scrollVelocity = 0;
    }

    private static void addScroll(int delta) {
        scrollVelocity += delta;
        scrollDistance = 0;
    }

    private static void clampScroll() {
        if (scrollPos < 0) {
            scrollPos = 0;
            return;
        }
        if (scrollPos > lineOffsets[scrollLineCount - 1] << 10) {
            scrollPos = lineOffsets[scrollLineCount - 1] << 10;
        }
    }

    private static void updateScroll() {
        if (laidOutText == null) {
            return;
        }
        if (scrollBeginTime + scrollDuration > currentTime && scrollDuration != 0) {
            // Eased scroll towards the target distance
            int half = scrollDuration >> 1;
            int elapsed = currentTime - scrollBeginTime;
            int offset = elapsed - half;
            int distanceFromMiddle = offset < 0 ? -offset : offset;
            int remaining = half - distanceFromMiddle;
            int eased = remaining * remaining / half;
            int progress = half - eased;
            if (offset < 0) {
                progress = -progress;
            }
            int position = progress + half;
            scrollPos = scrollOrigin + position * scrollDistance / scrollDuration;
            scrollbarDirty = true;
            return;
        }
        if (scrollVelocity != 0) {
            // Inertial scroll, slowed down every 10 ms
            scrollAccum += frameStep;
            while (scrollAccum > 10) {
                scrollOrigin = scrollPos += scrollVelocity;
                if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
                    scrollVelocity = 0;
                }
                clampScroll();
                scrollAccum -= 10;
            }
            scrollbarDirty = true;
        } else {
            scrollPos = scrollOrigin + scrollDistance;
        }
        clampScroll();
        for (int line = 0; line < scrollLineCount; line++) {
            if (lineOffsets[line] <= scrollPos >> 10 && lineOffsets[line + 1] > scrollPos >> 10) {
                topLine = line;
                return;
            }
        }
    }

    private static void setCursor(int cursor, boolean save) {
        if (save) {
            savedCursorMode = cursor;
        }
        cursorMode = cursor;
    }

    private static void openMessage(int id) {
        if (id == 7) {
            showMessage(strings[133]);
        } else if (id >= 9 && id <= 12) {
            showMessage(strings[134 + (id - 9)]);
        } else if (id >= 26 && id <= 30) {
            showMessage(strings[138 + (id - 26)]);
        } else if (id >= 1 && id <= 6) {
            showMessage(strings[31 + (id - 1)]);
        } else if (id >= 44 && id <= 51) {
            String text = "";
            if (adventureMode) {
                int stageNumber = campaignStage + 1;
                int bestScore;
                if ((bestScore = savedValues[30 + (chapter << 3) + campaignStage]) > 0) {
                    replacePlaceholder(strings[165], new StringBuffer().append(bestScore).toString(), 1);
                }
                String chapterName = "";
                switch (chapter) {
                    case 0:
                        chapterName = strings[25];
                        break;
                    case 1:
                        chapterName = strings[26];
                        break;
                    case 2:
                        chapterName = strings[27];
                        break;
                    case 3:
                        chapterName = strings[28];
                        break;
                    case 4:
                        chapterName = strings[29];
                        break;
                    case 5:
                        chapterName = strings[30];
                        break;
                }

                switch (gameMode) {
                    case 1:
                        {
                            String[] args = {
                                    chapterName,
                                    new StringBuffer().append(stageNumber).toString(),
                                    new StringBuffer().append(levelPairCount(1, levelNumber - 1)).toString(),};
                            text = formatString(strings[161], args);
                            break;
                        }
                    case 2:
                        {
                            String[] args = {chapterName, new StringBuffer().append(stageNumber).toString(),};
                            text = formatString(strings[162], args);
                            break;
                        }
                    case 3:
                        {
                            String[] args = {
                                    chapterName,
                                    new StringBuffer().append(stageNumber).toString(),
                                    new StringBuffer().append(levelPairCount(3, levelNumber - 1)).toString(),};
                            text = formatString(strings[163], args);
                            break;
                        }
                    case 4:
                        {
                            String[] args = {
                                    chapterName,
                                    new StringBuffer().append(stageNumber).toString(),
                                    new StringBuffer().append(levelPairCount(4, levelNumber - 1)).toString(),};
                            text = formatString(strings[164], args);
                            break;
                        }
                }
            } else {
                int level = levelNumber;
                switch (gameMode) {
                    case 1:
                        {
                            String[] args = {
                                    new StringBuffer().append(level).toString(),
                                    new StringBuffer().append(levelPairCount(1, levelNumber - 1)).toString(),};
                            text = formatString(strings[157], args);
                            break;
                        }
                    case 2:
                        {
                            String[] args = {new StringBuffer().append(level).toString(),};
                            text = formatString(strings[158], args);
                            break;
                        }
                    case 3:
                        {
                            String[] args = {
                                    new StringBuffer().append(level).toString(),
                                    new StringBuffer().append(levelPairCount(3, levelNumber - 1)).toString(),};
                            text = formatString(strings[159], args);
                            break;
                        }
                    case 4:
                        {
                            String[] args = {
                                    new StringBuffer().append(level).toString(),
                                    new StringBuffer().append(levelPairCount(4, levelNumber - 1)).toString(),};
                            text = formatString(strings[160], args);
                            break;
                        }
                }
            }
            showMessage(text);
        } else if (id >= 13 && id <= 25) {
            showMessage(strings[144 + (id - 13)]);
        } else if (id >= 31 && id <= 43) {
            showMessage(strings[54 + (id - 31)]);
        } else if (id == 53) {
            showMessage(strings[143]);
        } else if (id == 8) {
            showMessage(strings[167]);
        } else if (id == 52) {
            if (adventureMode) {
                String bestText = "";
                if (announceNewBest) {
                    bestText = replacePlaceholder(strings[166], new StringBuffer().append(savedValues[30 + (chapter << 3) + campaignStage])
                            .toString(), 1);
                }
                String[] args = {new StringBuffer().append(getCampaignScore()).toString(), bestText};
                showMessage(formatString(strings[129], args));
            } else {
                showMessage(strings[128]);
            }
        } else if (id == 54) {
            showMessage(strings[130]);
        } else if (id == 55) {
            showMessage(strings[179]);
        } else if (id == 56) {
            showMessage(strings[180]);
        }

        // mark this message as shown
        pendingMessages[id] = 2;
        panelOpening = true;
        skipPanelSlide = false;
    }

    private static void clearMessageStates() {
        for (int id = 0; id < 57; id++) {
            pendingMessages[id] = 0;
        }
    }

    private static void advanceMessageAnimation() {
        final int tableStart = animStarts[messageAnim];
        // animation table: [frameCount, frameDuration, frames...]
        if ((clockMs - messageAnimStart) / animationTable[tableStart + 1] > animationTable[tableStart] - 1) {
            messageAnimOverrun++;
        }
    }

    private static void initTile(final Tile tile, final int kind, final int type, final int start, final int timeB) {
        tile.kind = kind;
        tile.selectable = true;
        tile.state = type;
        tile.startTime = start;
        tile.shakeDuration = 0;
        tile.shakeStart = 0;
        tile.queuedState = 0;
        tile.queueDelay = 0;
        tile.queueStart = 0;
        tile.frameIndex = 0;
        tile.frameTime = 0;
        tile.savedState = 0;
        tile.iconIndex = 0;
        tile.offsetX = 0;
        tile.offsetY = 0;
        tile.fallDistanceX = 0;
        tile.fallDistance = 0;
        tile.shakeX = 0;
        tile.shakeY = 0;
    }

    private static void copyTile(final Tile from, final Tile to) {
        to.kind = from.kind;
        to.selectable = from.selectable;
        to.state = from.state;
        to.startTime = from.startTime;
        to.shakeDuration = from.shakeDuration;
        to.shakeStart = from.shakeStart;
        to.queuedState = from.queuedState;
        to.queueDelay = from.queueDelay;
        to.queueStart = from.queueStart;
        to.frameIndex = from.frameIndex;
        to.frameTime = from.frameTime;
        to.savedState = from.savedState;
        to.iconIndex = from.iconIndex;
        to.offsetX = from.offsetX;
        to.offsetY = from.offsetY;
        to.fallDistanceX = from.fallDistanceX;
        to.fallDistance = from.fallDistance;
        to.shakeX = from.shakeX;
        to.shakeY = from.shakeY;
    }

    private static void setTileState(int index, int type) {
        board[index].state = type;
        board[index].startTime = clockMs;
    }

    private static void startShake(int index, int kind) {
        board[index].shakeDuration = 500;
        board[index].shakeStart = clockMs;
    }

    private static void addTileOffset(int index, int delta) {
        board[index].offsetY += delta;
        board[index].fallDistance += delta;
    }

    private static void queueState(int index, int nextType, int delay) {
        board[index].queuedState = nextType;
        board[index].queueDelay = delay;
        board[index].queueStart = clockMs;
    }

    private static void applyQueuedState(int index) {
        setTileState(index, board[index].queuedState);
        board[index].queuedState = 0;
        board[index].queueDelay = 0;
        board[index].queueStart = 0;
    }

    private static void startTileEffect(int index, int frameIndex, int frameTime) {
        board[index].frameIndex = frameIndex;
        board[index].frameTime = frameTime;
    }

    private static void updateTileIcon(int index) {
        int iconIndex = 0;
        if (board[index].kind >= 1 && board[index].kind <= 8) {
            iconIndex = 25 + (board[index].kind - 1);
        } else if (board[index].kind >= 101 && board[index].kind <= 108) {
            iconIndex = 1 + (board[index].kind - 101);
        } else if (board[index].kind >= 201 && board[index].kind <= 205) {
            iconIndex = 9 + (board[index].kind - 201);
        } else if (board[index].kind == 501) {
            iconIndex = 33;
        }
        board[index].iconIndex = iconIndex;
    }

    private static int imageForKind(int kind) {
        switch (kind) {
            case 1:

            case 2:

            case 3:

            case 4:

            case 5:

            case 6:

            case 7:

            case 8:
            case 108:
                return 34;

            case 101:
                return 35;

            case 102:
                return 36;

            case 103:
                return 37;

            case 104:
                return 38;

            case 105:
                return 40;

            case 106:
                return 39;

            case 107:
                return 41;
        }
        return -1;
    }

    private static int animateTile(int index, int animation) {
        int tableStart = animStarts[animation];
        int frame;
        if ((frame = (clockMs - board[index].startTime) / animationTable[tableStart + 1]) > animationTable[
                tableStart] - 1) {
            frame = animationTable[tableStart] - 1;
        }
        if (animationTable[tableStart] == 0) {
            frame = 0;
        } else {
            board[index].iconIndex = animationTable[tableStart + 2 + frame];
        }
        return frame;
    }

    private static boolean isAnimationDone(int index) {
        if (board[index].state != 21 && board[index].state != 22 && board[index].state != 5 && board[index].state == 102) {
            switch (board[index].kind) {
                case 103:
                    return false;
                case 108:
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    private static void enterState(int state) {
        gameState = state;
        switch (gameState) {
            case 1:
                writeQuickSave();
                clearMessageStates();
                queueIntroMessages();
                queueGoalMessage();
                queueSpecialTileIntros();
                queueBonusTileIntros();
                return;

            case 2:
                if ((messageId = firstPendingMessage()) > 0) {
                    openMessage(messageId);
                }
                return;

            case 3:
                writeQuickSave();
                clearMessageStates();
                queueIntroMessages();
                queueGoalMessage();
                queueSpecialTileIntros();
                queueBonusTileIntros();
                return;

            case 4:
                if ((messageId = firstPendingMessage()) > 0) {
                    openMessage(messageId);
                }
                return;

            case 5:
                comboShown = false;

                setCursor(0, true);

                for (int j = 0; j < 56; j++) {
                    if (board[j].state == 101 && board[j].kind > 200 && board[j].kind <= 205) {
                        setTileState(j, 102);
                    }
                }
                playStartTime = clockMs;

                displayScore = currentScore;
                scoreTickTime = 0;

                gameOver = false;
                levelCleared = false;

                topRowOccupied = false;
                shaking = false;

                clearSelection();

                cursorIdle = true;
                cursorBounceStart = clockMs;
                cursorPulse = 0;
                return;

            case 6:
                collapseBoard();

                deselectItems();

                pendingMessages[52] = 1;

                cascadeTimer = clockMs;
                lastTime = clockMs;

                gameOver = false;

                if (gameMode != 2) {
                    for (int j = 0; j < columnFillStates.length; j++) {
                        columnFillStates[j] = 0;
                    }
                }
                return;

            case 7:
                if ((messageId = firstPendingMessage()) > 0) {
                    openMessage(messageId);
                }
                return;

            case 8:
                collapseBoard();

                deselectItems();

                lastTime = clockMs;
                return;

            case 9:

                pendingMessages[55] = 1;
                if ((messageId = firstPendingMessage()) > 0) {
                    openMessage(messageId);
                }
                return;
        }
    }

    private static void updateGame() {
        switch (gameState) {
            case 1:
                animateTiles();
                advanceTileStates();
                if (isBoardAtRest()) {
                    enterState(2);
                }
                return;
            case 2:
                if (messageId > 0) {
                    animateMessagePanel();
                    messageBoxShown = true;
                    if (messageAnimating) {
                        advanceMessageAnimation();
                    }
                    break;
                }
                enterState(5);
                return;
            case 3:
                animateTiles();
                advanceTileStates();
                if (isBoardAtRest()) {
                    enterState(4);
                }
                return;
            case 4:
                if (messageId > 0) {
                    animateMessagePanel();
                    messageBoxShown = true;
                    if (messageAnimating) {
                        advanceMessageAnimation();
                    }
                    break;
                }
                enterState(5);
                return;
            case 5:
                if (gameMode != 2) {
                    if (gameOver && clockMs - gameOverTime > 1000) {
                        finishStage();
                        break;
                    }
                    if (levelCleared && clockMs - clearTime > 1000) {
                        enterState(8);
                        break;
                    }
                    if (redrawPending) {
                        redrawPending = false;
                        redrawPending = false;
                    }
                    playTime += frameStep <= 300 ? frameStep : 300;
                    if (pairsLeft <= 0 && !gameOver) {
                        if (!isTopRowClear()) {
                            movesExhausted = true;
                        }
                        gameOver = true;
                        gameOverTime = clockMs;
                    }
                    boolean allCleared = true;
                    for (int idx = 0; idx < 56; idx++) {
                        if (board[idx].state != 1) {
                            allCleared = false;
                            break;
                        }
                    }
                    if (!allCleared) {
                        // The board counts as finished when no value 1..8 is left twice
                        // and at most one special tile (101/102) remains
                        boolean specialSeen = false;
                        boolean finished = true;
                        scan: for (int idx = 0; idx < 56; idx++) {
                            if (board[idx].state != 1 && board[idx].kind > 0 && board[idx].kind <= 8) {
                                int value = board[idx].kind;
                                if (specialSeen) {
                                    finished = false;
                                    break;
                                }
                                for (int other = idx + 1; other < 56; other++) {
                                    if (board[other].state != 1 && board[other].kind == value) {
                                        finished = false;
                                        break scan;
                                    }
                                    if ((board[other].state == 101 || board[other].state == 102)
                                            && (board[other].kind == 101 || board[other].kind == 102)) {
                                        finished = false;
                                        break scan;
                                    }
                                }
                            } else if ((board[idx].state == 101 || board[idx].state == 102)
                                    && (board[idx].kind == 101 || board[idx].kind == 102)) {
                                specialSeen = true;
                            }
                        }
                        if (finished) {
                            if (gameMode == 3) {
                                tilesTurnedSinceRow = 0;
                            } else {
                                restartTimer();
                            }
                            advanceBoard();
                        }
                    } else {
                        boardCleared = true;
                        if (gameMode == 3) {
                            tilesTurnedSinceRow = 0;
                        } else {
                            restartTimer();
                        }
                        advanceBoard();
                    }
                    if (!chainActive && activeEffect != 104 && !levelCleared
                            && (gameMode != 3 && isIntervalElapsed() || gameMode == 3 && tilesTurnedSinceRow >> 1 >= turnLimit + 1)) {
                        if (isTopRowClear()) {
                            if (gameMode == 3) {
                                tilesTurnedSinceRow = 0;
                            }
                            advanceBoard();
                        } else if (chainActive) {
                            resolveChain();
                        } else {
                            levelCleared = true;
                            clearTime = clockMs;
                        }
                    }
                    if (gameMode == 4) {
                        boolean shiftDue;
                        if (playTime - lastFlipTime >= flipInterval) {
                            lastFlipTime = playTime;
                            shiftDue = true;
                        } else {
                            shiftDue = false;
                        }
                        if (shiftDue) {
                            if (boardFlipped) {
                                boardFlipped = false;
                            } else {
                                boardFlipped = true;
                            }
                            int gaps = 0;
                            for (int idx = 0; idx < 56; idx++) {
                                fallTargets[idx] = 0;
                            }
                            // Each column of 8 rows: tiles drop to the far end, gaps counted from the top
                            for (int col = 0; col < 7; col++) {
                                gaps = 0;
                                int placed = 0;
                                for (int row = 0; row < 8; row++) {
                                    int idx = row * 7 + col;
                                    if (board[idx].state != 5) {
                                        if (board[idx].state == 1) {
                                            gaps++;
                                        } else {
                                            if (board[idx].state != 4) {
                                                board[idx].savedState = board[idx].state;
                                            }
                                            setTileState(idx, 4);
                                            addTileOffset(idx, -(gaps * 20 + gaps));
                                            fallTargets[idx] = (7 - placed) * 7 + col;
                                            placed++;
                                        }
                                    }
                                }
                                if (optionFlags[2] == 1 && col == cursorCol) {
                                    cursorRow = 7 - (cursorRow - gaps);
                                }
                            }
                            for (int col = 0; col < 7; col++) {
                                for (int row = 0; row < 8; row++) {
                                    int idx = row * 7 + col;
                                    if (board[idx].state != 5 && board[idx].state != 1 && idx != fallTargets[idx]) {
                                        Tile swapped = board[fallTargets[idx]];
                                        board[fallTargets[idx]] = board[idx];
                                        board[idx] = swapped;
                                        for (int sel = 0; sel < selectionCount; sel++) {
                                            if (selection[sel] == idx) {
                                                selection[sel] = fallTargets[idx];
                                            } else if (selection[sel] == fallTargets[idx]) {
                                                selection[sel] = idx;
                                            }
                                        }
                                        if (itemTile == idx) {
                                            itemTile = fallTargets[idx];
                                        } else if (itemTile == fallTargets[idx]) {
                                            itemTile = idx;
                                        }
                                        fallTargets[fallTargets[idx]] = fallTargets[idx];
                                    }
                                }
                            }
                        }
                    }
                    int specialKind;
                    if ((specialKind = selectedSpecialKind()) != 0) {
                        if (canUseItem(specialKind)) {
                            activateItem(specialKind);
                        }
                    } else if (chainActive) {
                        if (clockMs - chainTime <= 1000 && allSameKind()) {
                            if (selectionCount > chainLength) {
                                startChain();
                            }
                            if (pairsLeft - countPairs() <= 0) {
                                resolveChain();
                            }
                        } else {
                            resolveChain();
                        }
                    } else if (activeEffect != 106 && activeEffect != 107 && selectionCount >= 2) {
                        if (selectionMatches() && !chainActive && pairsLeft > 1 && activeEffect != 105) {
                            startChain();
                        } else if (selectionMatches() && !chainActive) {
                            resolveChain();
                        } else {
                            comboLength = 0;
                            if (activeEffect != 105) {
                                rejectSelection(2);
                            } else {
                                dropSelection(2);
                            }
                        }
                    }
                    if (hasItemInBottomRow()) {
                        collectBottomItems();
                    }
                    if (activeEffect != 0) {
                        updateEffect();
                    }
                    updateWarningSweep();
                    updateCursorBounce();
                    snapCursorToTile();
                    dropTiles();
                    if (gameMode != 3 && activeEffect != 104 && !gameOver && !levelCleared && !chainActive) {
                        updateTimerGauge(1);
                    }
                    advanceTileStates();
                    animateTiles();
                    countUpScore();
                    updateShake();
                    if (playTime - chainTime > 1000) {
                        comboShown = false;
                    }
                    return;
                }
                if (gameOver && clockMs - gameOverTime > 1000) {
                    finishStage();
                } else {
                    if (!levelCleared || clockMs - clearTime <= 1000) {
                        if (redrawPending) {
                            redrawPending = false;
                            redrawPending = false;
                        }
                        playTime += frameStep <= 300 ? frameStep : 300;
                        if (isBoardEmpty() && !gameOver) {
                            gameOver = true;
                            gameOverTime = clockMs;
                        }
                        if (!timeWarning && intervalMs - (playTime - timerStart) <= 10000) {
                            timeWarning = true;
                        }
                        if (isIntervalElapsed() && !levelCleared) {
                            levelCleared = true;
                            clearTime = clockMs;
                        }
                        int specialKind;
                        if ((specialKind = selectedSpecialKind()) != 0) {
                            if (canUseItem(specialKind)) {
                                activateItem(specialKind);
                            }
                        } else if (selectionCount >= 2) {
                            if (selectionMatches()) {
                                clearMatchedPair();
                            } else {
                                comboLength = 0;
                                rejectSelection(2);
                            }
                        }
                        updateWarningSweep();
                        updateCursorBounce();
                        snapCursorToTile();
                        if (!gameOver && !levelCleared) {
                            updateTimerGauge(2);
                        }
                        advanceTileStates();
                        animateTiles();
                        countUpScore();
                        break;
                    }
                    enterState(8);
                }
                return;
            case 6:
                if (gameOver && displayScore == currentScore && clockMs - gameOverTime > 1000) {
                    saveGame();
                    deleteRecord("quicksave");
                    enterState(7);
                    return;
                }
                if (gameMode != 2) {
                    spawnCascadeTiles();
                    flipHiddenTiles();
                }
                advanceTileStates();
                animateTiles();
                countUpScore();
                if (gameMode == 2 && !gameOver) {
                    gameOver = true;
                    gameOverTime = clockMs;
                    checkAchievements();
                    recordStats(true);
                    break;
                }
                if (gameMode != 2 && tryClearColumn() && !gameOver) {
                    gameOver = true;
                    gameOverTime = clockMs;
                    checkAchievements();
                    recordStats(true);
                }
                return;
            case 7:
                if (messageId > 0) {
                    animateMessagePanel();
                    messageBoxShown = true;
                    if (messageAnimating) {
                        advanceMessageAnimation();
                    }
                }
                return;
            case 8:
                advanceTileStates();
                animateTiles();
                countUpScore();
                flipHiddenTiles();
                if (gameMode == 2 || isBoardRevealed()) {
                    checkAchievements();
                    recordStats(false);
                    saveGame();
                    deleteRecord("quicksave");
                    pendingMessages[54] = 1;
                    enterState(9);
                    if (adventureMode) {
                        returnMenu = 1;
                        clearMessageStates();
                    }
                }
                return;
            case 9:
                if (messageId > 0) {
                    animateMessagePanel();
                    messageBoxShown = true;
                    if (messageAnimating) {
                        advanceMessageAnimation();
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void releaseLevelData() {
        gemBag = null;
        specialBag = null;
        itemPool = null;
        quitRequested = true;
        columnFillStates = null;
        animStarts = null;
        animationTable = null;
        bounceCurve = null;
        cursorBounceCurve = null;
        selection = null;
    }

    private static void gameCommand(int key) {
        boolean dismiss = false;
        outer: switch (gameState) {
            case 1:
                return;
            case 2:
                switch (key) {
                    case 6:
                    case 7:
                        dismiss = true;
                        break;
                    case 9:
                        dismiss = true;
                        break;
                    default:
                        break;
                }
                if (dismiss) {
                    if (messageId > 0) {
                        if (panelOpening) {
                            skipPanelSlide = true;
                            return;
                        }
                        pendingMessages[messageId] = 0;
                        if ((messageId = firstPendingMessage()) > 0) {
                            openMessage(messageId);
                        }
                        break;
                    }
                    enterState(5);
                }
                return;
            case 3:
                return;
            case 4:
                switch (key) {
                    case 6:
                    case 7:
                        dismiss = true;
                        break;
                    case 9:
                        dismiss = true;
                        break;
                    default:
                        break;
                }
                if (dismiss) {
                    if (messageId > 0) {
                        if (panelOpening) {
                            skipPanelSlide = true;
                            return;
                        }
                        pendingMessages[messageId] = 0;
                        if ((messageId = firstPendingMessage()) > 0) {
                            openMessage(messageId);
                        }
                        break;
                    }
                    enterState(5);
                }
                return;
            case 5:
                if (!gameOver && !levelCleared) {
                    switch (key) {
                        case 2:
                            {
                                cursorIdle = false;
                                int position = cursorRow * 7 + cursorCol;
                                int moved = moveCursor(position, 1);
                                cursorCol = moved % 7;
                                cursorRow = moved / 7;
                                break outer;
                            }
                        case 3:
                            {
                                cursorIdle = false;
                                int position = cursorRow * 7 + cursorCol;
                                int moved = moveCursor(position, 2);
                                cursorCol = moved % 7;
                                cursorRow = moved / 7;
                                break outer;
                            }
                        case 4:
                            cursorIdle = false;
                            if (gameMode == 4 && boardFlipped) {
                                moveUp();
                                break;
                            }
                            moveDown();
                            break outer;
                        case 5:
                            cursorIdle = false;
                            if (gameMode == 4 && boardFlipped) {
                                moveDown();
                                break;
                            }
                            moveUp();
                            break outer;
                        case 6:
                            {
                                cursorIdle = false;
                                int tile;
                                if ((tile = getCursorTile()) >= 0 && tile < 56) {
                                    selectTile(tile);
                                    moveCursorTo(tile);
                                }
                                if (gameMode == 3 && tile != -1 && board[tile].kind > 0 && board[tile].kind <= 8
                                        && activeEffect != 106 && activeEffect != 107) {
                                    tilesTurnedSinceRow++;
                                }
                                break outer;
                            }
                        case 7:
                            {
                                cursorIdle = false;
                                int tile;
                                if ((tile = getCursorTile()) == pressedTile) {
                                    if (tile >= 0 && tile < 56 && board[tile].state != 1) {
                                        selectTile(tile);
                                        moveCursorTo(tile);
                                    }
                                    if (gameMode == 3 && tile != -1 && board[tile].kind > 0 && board[tile].kind <= 8
                                            && activeEffect != 106 && activeEffect != 107) {
                                        tilesTurnedSinceRow++;
                                    }
                                    break outer;
                                }
                                break;
                            }
                        case 9:
                            if (gameMode != 2) {
                                if (isTopRowClear()) {
                                    advanceBoard();
                                    if (gameMode == 3) {
                                        tilesTurnedSinceRow = 0;
                                        break;
                                    }
                                    restartTimer();
                                    break outer;
                                }
                                levelCleared = true;
                                clearTime = clockMs;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 6:
                return;
            case 7:
                switch (key) {
                    case 6:
                    case 7:
                        dismiss = true;
                        break;
                    case 9:
                        if (gameMode == 4 && messageId == 55) {
                            startNextStage();
                            break;
                        }
                        dismiss = true;
                        break;
                    default:
                        break;
                }
                if (dismiss) {
                    if (messageId > 0) {
                        if (panelOpening) {
                            skipPanelSlide = true;
                            return;
                        }
                        pendingMessages[messageId] = 0;
                        if ((messageId = firstPendingMessage()) > 0) {
                            openMessage(messageId);
                        }
                    }
                    if (messageId < 0) {
                        if (adventureMode && campaignStage == 7) {
                            if (bonusUnlocked) {
                                submitHighScore(true);
                            }
                            quitRequested = true;
                            break;
                        }
                        if (adventureMode) {
                            campaignStage++;
                            gameMode = campaignStageMode(chapter, campaignStage);
                            levelNumber = campaignStageLevel(chapter, campaignStage);
                        }
                        startNextStage();
                    }
                }
                return;
            case 8:
                return;
            case 9:
                switch (key) {
                    case 6:
                    case 7:
                        dismiss = true;
                        break;
                    case 9:
                        if (messageId == 55) {
                            currentScore = savedValues[18 + gameMode];
                            startNextStage();
                            break;
                        }
                        dismiss = true;
                        break;
                    default:
                        break;
                }
                if (dismiss) {
                    if (messageId > 0) {
                        if (panelOpening) {
                            skipPanelSlide = true;
                            return;
                        }
                        pendingMessages[messageId] = 0;
                        if ((messageId = firstPendingMessage()) > 0) {
                            openMessage(messageId);
                        }
                    }
                    if (messageId < 0) {
                        submitHighScore(true);
                        releaseLevelData();
                        if (adventureMode) {
                            quitRequested = true;
                        }
                    }
                }
                if (key == 10 && messageId == 55) {
                    submitHighScore(true);
                    releaseLevelData();
                }
                break;
            default:
                break;
        }
    }

    private static void countUpScore() {
        if (displayScore == currentScore) {
            return;
        }
        int steps = (clockMs - scoreTickTime) / 10;
        int amount = steps * 10;
        if (steps > 0) {
            if (displayScore + amount > currentScore) {
                displayScore = currentScore;
            } else {
                displayScore += amount;
            }
            scoreTickTime = clockMs;
        }
    }

    private static int addPoints(int scoreType, int count) {
        int points = 0;
        switch (scoreType) {
            case 1:
                points = 0 + pointsPerPair * count;
                break;
            case 2:
                points = 0 + perCellBonus * count;
                break;
            case 3:
                points = 0 + pointsPerSecond * count;
                break;
            case 10:
                points = 0 + count * 250;
                break;
            case 11:
                points = 0 + count * 750;
                break;
            case 12:
                points = 0 + count * 1500;
                break;
            case 13:
                points = 0 + count * 3000;
                break;
            case 14:
                points = 0 + count * 5000;
                break;
            default:
                break;
        }
        currentScore += points;
        scoreTickTime = clockMs;
        return points;
    }

    private static void resetAchievementTracking() {
        boardCleared = false;
        movesExhausted = false;
        achievement3Met = false;
        achievement5Met = false;
        achievement6Met = false;
        achievement7Met = false;
        achievement11Met = false;
        achievement12Met = false;
        tilesTurned = 0;
        achievement4Count = 0;
        achievement8Count = 0;
        achievement9Count = 0;
        achievement10Count = 0;
    }

    private static void checkAchievements() {
        for (int i = 0; i < 13; i++) {
            switch (i) {
                case 0:
                    if (boardCleared && addAchievementProgress(i, 1)) {
                        pendingMessages[13] = 1;
                    }
                    break;
                case 1:
                    if (addAchievementProgress(i, tilesTurned)) {
                        pendingMessages[14] = 1;
                    }
                    break;
                case 2:
                    if (movesExhausted && addAchievementProgress(i, 1)) {
                        pendingMessages[15] = 1;
                    }
                    break;
                case 3:
                    if (achievement3Met && addAchievementProgress(i, 1)) {
                        pendingMessages[16] = 1;
                    }
                    break;
                case 4:
                    if (addAchievementProgress(i, achievement4Count)) {
                        pendingMessages[17] = 1;
                    }
                    break;
                case 5:
                    if (achievement5Met && addAchievementProgress(i, 1)) {
                        pendingMessages[18] = 1;
                    }
                    break;
                case 6:
                    if (achievement6Met && addAchievementProgress(i, 1)) {
                        pendingMessages[19] = 1;
                    }
                    break;
                case 7:
                    if (achievement7Met && addAchievementProgress(i, 1)) {
                        pendingMessages[20] = 1;
                    }
                    break;
                case 8:
                    if (addAchievementProgress(i, achievement8Count)) {
                        pendingMessages[21] = 1;
                    }
                    break;
                case 9:
                    if (addAchievementProgress(i, achievement9Count)) {
                        pendingMessages[22] = 1;
                    }
                    break;
                case 10:
                    if (addAchievementProgress(i, achievement10Count)) {
                        pendingMessages[23] = 1;
                    }
                    break;
                case 11:
                    if (achievement11Met && addAchievementProgress(i, 1)) {
                        bonusUnlocked = true;
                        pendingMessages[24] = 1;
                    }
                    break;
                case 12:
                    if (achievement12Met && addAchievementProgress(i, 1)) {
                        pendingMessages[25] = 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void updatePageSlide() {
        updateScreenLayout();
        pageSlideProgress = 0;
        switch (pageSlidePhase) {
            case 0:
                pageSlideProgress = interpolateCurve(pageSlideTime, slideOutCurve);
                return;
            case 1:
                pageSlideProgress = interpolateCurve(pageSlideTime, slideInCurve);
                return;
            case 2:
                pageSlideProgress = interpolateCurve(pageSlideTime, settleCurve);
                break;
            default:
                break;
        }
    }

    private static void setScoreLimit(int value) {
        menuScrollTarget = value;
    }

    // table[0] is the segment length, table[1..] the points; result is linearly interpolated in 16.16 fixed point
    private static int interpolateCurve(int x, int[] table) {
        int step = 65536 / table[0];
        if (x < 0) {
            pageSlideState = -1;
            return table[1];
        }
        if (x >= (table.length - 2) * table[0]) {
            pageSlideState = 2;
            return table[table.length - 1];
        }
        pageSlideState = 0;
        int seg = (x * step >> 16) + 1;
        int inner = (x - (seg - 1) * table[0]) * step;
        return table[seg] + ((table[seg + 1] - table[seg]) * inner >> 16);
    }

    private static void drawItemOverlay() {
        switch (screenStack[screenDepth]) {
            case 0:
                drawIcon(24, 120, 9, 17, 0);
                return;
            case 19:
            case 20:
                drawOverlay();
                break;
            default:
                break;
        }
    }

    // Screens 19 and 20 draw their own chapter and stage pages: nothing over the selected item
    private static void drawOverlay() {
    }

    private static void startPageSlide(int direction, int target) {
        pageSlideTime = 0;
        animDir = direction;
        animTarget = target;
        pageSlideState = 0;
        pageSlidePhase = 0;
    }

    private static void enterScreen(int page) {
        switch (screenStack[screenDepth]) {
            case 12:
                clearScene();
                defineElement(2, "", 5, 3, 0, 0, 0, 0);
                showElement(2, true);
                defineElement(0, "", 5, 3, 0, 0, 0, 0);
                pinElement(0, true);
                defineElement(1, "", 5, 3, 0, 0, 0, 0);
                pinElement(1, true);
                pageSlideTime = -300;
                pageSlideState = -1;
                pageSlidePhase = 1;
                skipPageSlideIn = false;
                animDir = 1;
                chapterCursor = page;
                selectedPage = page;
                updateScreenLayout();
                return;
            case 19:
            case 21:
                clearScene();
                if (screenStack[screenDepth] == 21) {
                    defineElement(2, "", 5, 3, 0, 0, 0, 0);
                } else {
                    defineElement(2, "", 5, 33, 0, 0, 0, 0);
                }
                showElement(2, true);
                defineElement(0, "", 5, 3, 0, 0, 0, 0);
                pinElement(0, true);
                defineElement(1, "", 5, 3, 0, 0, 0, 0);
                pinElement(1, true);
                defineElement(11, "", 5, 3, 0, 0, 0, 0);
                pinElement(11, true);
                defineElement(12, "", 5, 3, 0, 0, 0, 0);
                pinElement(12, true);
                if (!skipPageSlideIn) {
                    pageSlideTime = -300;
                    pageSlideState = -1;
                    pageSlidePhase = 1;
                }
                skipPageSlideIn = false;
                animDir = 1;
                chapterCursor = page;
                selectedPage = page;
                return;
            case 20:
                {
                    clearScene();
                    defineElement(2, "", 5, 33, 0, 0, 0, 0);
                    int widget;
                    if ((widget = findSpriteIndex(2)) >= 0 && sprites[widget].visible) {
                        sprites[widget].visible = false;
                        onSpriteEvent(widget, 7, false);
                    }
                    defineElement(11, "", 5, 3, 0, 0, 0, 0);
                    pinElement(11, true);
                    defineElement(0, "", 5, 3, 0, 0, 0, 0);
                    pinElement(0, true);
                    defineElement(1, "", 5, 3, 0, 0, 0, 0);
                    pinElement(1, true);
                    int fontHeight = getFontHeight(513);
                    defineElement(3, "", 5, 3, 120, 316 + scaleOffset(9), 210, fontHeight);
                    break;
                }
            default:
                break;
        }
    }

    private static void drawStageCaption(int x, int y, int width, int height) {
        String[] args = {new StringBuffer().append(selectedStage + 1).toString()};
        String caption = formatString(strings[24], args);
        graphics.setColor(0xFE9B00);
        drawText(513, caption, x + (width >> 1), y + (height >> 1) + (getFontHeight(513) >> 1), 33);
        drawText(513, new StringBuffer().append(strings[84 + selectedStage % 3]).toString(), x + (width >> 1),
                y + (height >> 1) + (getFontHeight(513) << 1), 33);
    }

    private static void updateScreenLayout() {
        switch (screenStack[screenDepth]) {
            case 12:
                placeElement(2, 120 - animDir * (120 * pageSlideProgress >> 8),
                        0 + (panelHeight >> 1) + getContentY() + scaleOffset(9), panelWidth, panelHeight);
                placeElement(0, 20, 0 + scaleOffset(9) + 9 + 13, 20, 26);
                placeElement(1, 220, 0 + scaleOffset(9) + 9 + 13, 20, 26);
                break;
            case 19:
                {
                    int y = 482 + scaleOffset(9);
                    placeElement(0, 15, y, 20, 26);
                    placeElement(1, 225, y, 20, 26);
                    placeElement(2, 120 - animDir * (120 * pageSlideProgress >> 8), y + getFontHeight(513) / 2, 210,
                            getFontHeight(513));
                    break;
                }
            case 20:
                {
                    pageSlideProgress = 0;
                    int y = 482 + scaleOffset(9);
                    placeElement(2, 120 - animDir * (120 * pageSlideProgress >> 8), y + getFontHeight(513) / 2, 210,
                            getFontHeight(513));
                    placeElement(0, 15, 149, 20, 26);
                    placeElement(1, 225, 149, 20, 26);
                    int fontHeight = getFontHeight(513);
                    placeElement(3, 120, 584 + scaleOffset(9) + (fontHeight << 1), 210, fontHeight);
                    break;
                }
            case 21:
                {
                    int y = 0 + scaleOffset(9) + (299 - getFontHeight(0) - (1200 * getFontHeight(512) >> 10) >> 1);
                    placeElement(0, 15, y, 20, 26);
                    placeElement(1, 225, y, 20, 26);
                    break;
                }
            default:
                break;
        }
        if (pageSlideState == 2) {
            switch (pageSlidePhase) {
                case 0:
                    chapterCursor = animTarget;
                    pageSlidePhase = 1;
                    pageSlideTime = 0;
                    pageSlideState = 0;
                    if (screenStack[screenDepth] == 12) {
                        showScoresPage(selectedPage);
                    }
                    return;
                case 1:
                    pageSlidePhase = 2;
                    pageSlideTime = 0;
                    pageSlideState = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        pageSlideTime += frameStep;
    }

    private static boolean turnPage(boolean previous, boolean next) {
        if (pageSlideState == 2 && pageSlidePhase == 2) {
            if (next) {
                int page = selectedPage;
                lastPage = 0;
                int target;
                switch (screenStack[screenDepth]) {
                    case 12:
                        target = (page + 1) % 5;
                        break;
                    case 19:
                        lastPage = 5;
                        page++;
                        target = page > lastPage ? lastPage : page;
                        break;
                    case 21:
                        lastPage = 12;
                        page++;
                        if (page <= lastPage) {
                            target = page;
                            break;
                        }
                    default:
                        target = 0;
                        break;
                }
                if (selectedPage != target) {
                    selectedPage = target;
                    startPageSlide(1, target);
                    return true;
                }
            }
            if (previous) {
                int page = selectedPage;
                int target;
                switch (screenStack[screenDepth]) {
                    case 12:
                        if (--page < 0) {
                            page = 4;
                        }
                        target = page;
                        break;
                    case 19:
                        if (--page >= 0) {
                            target = page;
                            break;
                        }
                    default:
                        target = 0;
                        break;
                    case 21:
                        lastPage = 12;
                        target = --page < 0 ? lastPage : page;
                        break;
                }
                if (selectedPage != target) {
                    selectedPage = target;
                    startPageSlide(-1, target);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static void showAchievementInfo() {
        String text;
        if (getAchievementGoal(shownAchievement) > 1) {
            String[] args = {new StringBuffer().append(strings[107 + shownAchievement]).toString(),
                    new StringBuffer().append(savedValues[shownAchievement]).toString(),
                    new StringBuffer().append(getAchievementGoal(shownAchievement)).toString()};
            text = formatString(strings[120], args);
        } else {
            text = strings[107 + shownAchievement];
        }
        getFontHeight(0);
        getFontHeight(512);
        int height = 299 - getContentY() - 102;
        setupTextBox(0, new StringBuffer().append(text).toString(), 120, 102 + scaleOffset(9) - (getFontHeight(0) >> 1),
                160, height, 0, 0, 12, true);
    }

    private static void showScoresPage(int page) {
        loadRecords(page);
        StringBuffer buffer = new StringBuffer();
        String heading;
        if (page == 4) {
            heading = strings[page + 84];
        } else {
            heading = new StringBuffer().append(strings[82]).append(' ').append(strings[page + 84]).toString();
        }
        buffer.append(heading);
        buffer.append('\n');
        buffer.append('\n');
        for (int i = 0; i < 10; i++) {
            new StringBuffer().append(recordValues[i + 10]).toString();
            String name = recordNames[i];
            String score = new StringBuffer().append(recordValues[i]).toString();
            String[] args = {new StringBuffer("\u0019").append(i + 100).append(':').toString(),
                    new StringBuffer().append(name).toString(), new StringBuffer().append(score).toString()};
            buffer.append(formatString(strings[44], args));
        }
        setupTextBox(0, buffer.toString(), -240, -299, 180, 299 - (getContentY() << 1), 0, 0, 15, true);
        commitPage();
    }

    // setupTextBox has saved the page; screen 12 turns the text scroll keys on as it draws
    private static void commitPage() {
    }

    private static int scaleOffset(int scale) {
        return menuScrollY / 9 >> 10;
    }

    private static void returnToAchievement(int index) {
        returnMenu = 4;
        shownAchievement = index;
        clearMessageStates();
    }

    private static void returnToModeMenu(int mode) {
        returnMenu = 3;
        quickPlayCursor = mode - 1;
        clearMessageStates();
    }

    private static boolean markSeen(int index) {
        if (savedBytes[index] == 0) {
            savedBytes[index] = 1;
            saveGame();
            return true;
        } else {
            return false;
        }
    }

    private static int getAchievementGoal(int index) {
        switch (index) {
            case 0:
                return 1;
            case 1:
                return 5000;
            case 2:
                return 1;
            case 3:
                return 1;
            case 4:
                return 50;
            case 5:
                return 1;
            case 6:
                return 1;
            case 7:
                return 1;
            case 8:
                return 600;
            case 9:
                return 400;
            case 10:
                return 200;
            case 11:
                return 1;
            case 12:
                return 1;
            default:
                return -1;
        }
    }

    private static boolean addAchievementProgress(int index, int amount) {
        if (savedValues[index] == getAchievementGoal(index)) {
            return false;
        }
        savedValues[index] += amount;
        if (savedValues[index] >= getAchievementGoal(index)) {
            savedValues[index] = getAchievementGoal(index);
            return true;
        }
        return false;
    }

    private static boolean isStageUnlocked(int chapterIndex, int stage) {
        if (chapterIndex < savedBytes[0]) {
            return true;
        }
        if (savedBytes[stage + 1] == 1) {
            return true;
        }
        return false;
    }

    private static int getCampaignScore() {
        int total = 0;
        for (int i = 30; i < 79; i++) {
            total += savedValues[i];
        }
        return total;
    }

    private static int getSavedStage(int mode) {
        int offset = 0;
        switch (mode) {
            case 1:  offset = 9;  break;
            case 2:  offset = 10; break;
            case 3:  offset = 11; break;
            case 4:  offset = 12; break;
        }
        return savedBytes[offset];
    }

    private static int saveStageProgress(int mode, int stage) {
        int offset = 0;
        switch (mode) {
            case 1:  offset = 9;  break;
            case 2:  offset = 10; break;
            case 3:  offset = 11; break;
            case 4:  offset = 12; break;
        }
        return savedBytes[offset] = (byte) stage;
    }

    private static String loadPlayerName() {
        String name = "Wizzer";
        byte[] data;
        if ((data = readRecord(SAVE_NAME_NAME)) == null) {
            return name;
        }
        try {
            loadStream = new ByteArrayInputStream(data);
            saveReader = new DataInputStream(loadStream);
            name = saveReader.readUTF();
            loadStream = null;
            saveReader = null;
        } catch (Exception ignored) {
        }
        return name;
    }

    private static void saveGame() {
        byte[] data;
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(saveBuffer);
            for (int i = 0; i < savedBytes.length; i++) {
                saveWriter.writeByte(savedBytes[i]);
            }
            for (int i = 0; i < savedValues.length; i++) {
                saveWriter.writeInt(savedValues[i]);
            }
        } catch (Exception ignored) {
        }
        data = saveBuffer.toByteArray();
        saveBuffer = null;
        saveWriter = null;
        writeRecord(SAVE_NAME_SAVEGAME, data);
    }

    private static boolean loadGame() {
        byte[] data;
        if ((data = readRecord(SAVE_NAME_SAVEGAME)) == null) {
            resetSave();
            saveGame();
            return false;
        }
        try {
            loadStream = new ByteArrayInputStream(data);
            saveReader = new DataInputStream(loadStream);
            for (int i = 0; i < 58; i++) {
                savedBytes[i] = saveReader.readByte();
            }
            for (int i = 0; i < 79; i++) {
                savedValues[i] = saveReader.readInt();
            }
            loadStream = null;
            saveReader = null;
        } catch (Exception ignored) {
        }
        return true;
    }

    private static void resetSave() {
        int i;
        for (i = 0; i < 58; i++) {
            savedBytes[i] = 0;
        }
        for (i = 0; i < 79; i++) {
            savedValues[i] = 0;
        }
    }

    private static void runMenuAction(int action) {
        int i;
        if (action == 10) {
            deleteRecord(SAVE_NAME_QUICK);
            leavingMenu = true;
            if (adventureMode) {
                returnMenu = 1;
                clearMessageStates();
            } else {
                returnToModeMenu(gameMode);
            }
            quitRequested = true;
        }
        if (action == 22) {
            startQuickPlayLevel(modeIndex + 1, 0);
            clearScene();
        }
        if (action == 23) {
            startQuickPlayLevel(modeIndex + 1, getSavedStage(modeIndex + 1));
        }
        if (action == 35) {
            restartRequested = true;
            leavingMenu = true;
        }
        if (action == 28) {
            for (i = 0; i <= 8; i++) {
                savedBytes[i] = 0;
            }
            for (i = 0; i < 6; i++) {
                savedBytes[i + 14] = 0;
            }
            savedBytes[43] = 0;
            for (i = 0; i < 8; i++) {
                savedValues[i + 22] = 0;
            }
            selectedChapter = 0;
            selectedStage = 0;
            saveGame();
            return;
        }
    }

    private static void drawBackground() {
        needsRepaint = false;
        if (!pendingSave) {
            fillMixedColor(0, 0, 240, 299, 0x6CACCE, 0xC5E9FC);
        } else {
            if (!gameInProgress) {
                fillMixedColor(0, 0, 240, 299, 0x0CCBDF, 0x637C);
                menuScrollY = menuScrollTarget;
            } else {
                drawBlank();
            }
        }
        if (confirmOpen) {
            int x = boxX + (panelWidth >> 1);
            int y = boxY + (panelHeight >> 1);
            drawPanelFrame(x, y, panelWidth, panelHeight);
        }
        switch (screenStack[screenDepth]) {
            case 3:
            case 4:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 22:
                {
                    int x = boxX + (panelWidth >> 1);
                    int y = boxY + (panelHeight >> 1);
                    drawPanelFrame(x, y, panelWidth, panelHeight);
                    break;
                }
            default:
                break;
        }
    }

    private static int getContentY() {
        if (screenStack[screenDepth] == 0 && !confirmOpen) {
            return 101;
        }
        switch (screenStack[screenDepth]) {
            case 3:
            case 4:
            case 8:
            case 9:
            case 10:
            case 11:
            case 22:
                return 9 + (2500 * getFontHeight(512) >> 10);
            case 12:
                return 0 + scaleOffset(9) + 9 + 52;
            default:
                return 9 + getFontHeight(512) + 18;
        }
    }

    private static void setupMenuScreen(int state) {
        if (!clockEnabled) {
            return;
        }
        // Converts the current time into a calendar day, month and year.
        int seconds = (int) (System.currentTimeMillis() / 1000L) + 2;
        day = seconds / 86400 + 718812 + 730 - 28 - 31;
        year = ((day << 2) + 3) / 1461;
        day -= year * 1461 / 4;
        month = (day * 5 + 2) / 153;
        day += 1 - (month * 153 + 2) / 5;
        int yearCarry = month / 10;
        month += 3 - yearCarry * 12;
        year += yearCarry;
        clearScene();
        switch (state) {
            case 0:
                {
                    if (confirmOpen) {
                        return;
                    }
                    if (savedBytes[13] > 0) {
                        dataTable[392] = 0;
                    } else {
                        dataTable[392] = 1;
                    }
                    if (savedBytes[13] > 1) {
                        dataTable[396] = 0;
                    } else {
                        dataTable[396] = 1;
                    }
                    if (savedBytes[13] > 2) {
                        dataTable[400] = 0;
                    } else {
                        dataTable[400] = 1;
                    }
                    menuScrollTarget = baseX;
                    switch (returnMenu) {
                        case 1:
                            pushScreen(19);
                            pushScreen(20);
                            skipPageSlideIn = true;
                            menuScrollTarget = stageMenuScrollY;
                            menuScrollY = stageMenuScrollY;
                            break;
                        case 2:
                            pushScreen(19);
                            menuScrollTarget = chapterMenuScrollY;
                            menuScrollY = chapterMenuScrollY;
                            actionTimer = 0;
                            break;
                        case 3:
                            pushScreen(17);
                            menuScrollTarget = 0;
                            menuScrollY = 0;
                            break;
                        case 4:
                            pushScreen(18);
                            pushScreen(21);
                            menuScrollTarget = 0;
                            menuScrollY = 0;
                            break;
                        default:
                            break;
                    }
                    returnMenu = -1;
                    if (!quickLoaded) {
                        byte[] data = readRecord(SAVE_NAME_QUICK);
                        int mode = 0;
                        int level = 0;
                        int seed = 0;
                        if (data != null) {
                            try {
                                loadStream = new ByteArrayInputStream(data);
                                saveReader = new DataInputStream(loadStream);
                                mode = saveReader.readInt();
                                level = saveReader.readInt();
                                seed = saveReader.readInt();
                                loadStream = null;
                                saveReader = null;
                            } catch (Exception ignored) {
                            }
                            if (mode == 100) {
                                startChapterStage(seed, level);
                            } else {
                                startQuickPlayLevel(mode, level);
                            }
                            clearScene();
                        }
                        quickLoaded = true;
                    }
                    return;
                }
            case 1:
            case 3:
            case 18:
                break;
            case 2:
                if (gameInProgress) {
                    dataTable[284] = 2;
                } else {
                    dataTable[284] = 0;
                }
                if (adventureMode) {
                    dataTable[413] = 121;
                    dataTable[313] = 122;
                    return;
                }
                dataTable[413] = 123;
                dataTable[313] = 124;
                return;
            case 7:
                menuScrollTarget = 0;
                break;
            case 12:
                selectedPage = 4;
                showScoresPage(selectedPage);
                enterScreen(selectedPage);
                menuScrollTarget = 0;
                return;
            case 13:
                modeIndex = 0;
                if (getSavedStage(1) == 0) {
                    runMenuAction(22);
                }
                return;
            case 14:
                modeIndex = 1;
                if (getSavedStage(2) == 0) {
                    runMenuAction(22);
                }
                return;
            case 15:
                modeIndex = 2;
                if (getSavedStage(3) == 0) {
                    runMenuAction(22);
                }
                return;
            case 16:
                modeIndex = 3;
                if (getSavedStage(4) == 0) {
                    runMenuAction(22);
                }
                return;
            case 17:
                selectedPosition = quickPlayCursor;
                return;
            case 19:
                enterScreen(selectedChapter);
                menuScrollTarget = chapterMenuScrollY;
                resetKeys();
                return;
            case 20:
                actionTimer = 0;
                for (int i = 0; i < 8; i++) {
                    if (!isStageUnlocked(selectedChapter, i)) {
                        selectedStage = i;
                        break;
                    }
                }
                enterScreen(selectedChapter);
                menuScrollTarget = stageMenuScrollY;
                return;
            case 21:
                enterScreen(shownAchievement);
                menuScrollTarget = 0;
                resetKeys();
                showAchievementInfo();
                return;
            default:
                return;
        }
        menuScrollTarget = 0;
    }

    private static void drawLoading() {
        String dots = "";
        for (int i = 1; i <= loadingRefreshCount % 3; i++)
            dots = dots + '.';

        fillMixedColor(0, 0, 240, 299, 0x0CCBDF, 0x637C);
        graphics.setColor(0x27536A);
        drawText(0, strings[39], 120, 149, 17);
        drawText(0, dots, 120 + (getStringWidth(0, strings[39]) >> 1), 149, 20);
    }

    private static void drawBlank() {
        fillMixedColor(0, 0, 240, 299, 0x0CCBDF, 0x637C);
    }

    private static void fillMixedColor(int x, int y, int width, int height, int colorFrom, int colorTo) {
        int fromRed = (colorFrom >> 16) & 0xff;
        int fromGreen = (colorFrom >> 8) & 0xff;
        int fromBlue = colorFrom & 0xff;
        int toRed = (colorTo >> 16) & 0xff;
        int toGreen = (colorTo >> 8) & 0xff;
        int toBlue = colorTo & 0xff;
        int red = (fromRed * 5 + toRed * 5) / 10;
        int green = (fromGreen * 5 + toGreen * 5) / 10;
        int blue = (fromBlue * 5 + toBlue * 5) / 10;
        graphics.setColor((red << 16) | (green << 8) | blue);
        graphics.fillRect(0, 0, 240, 299);
    }

    private static void drawHudBars() {
        int tileImage = 0;
        int lightColor = 0;
        int darkColor = 0;
        if (adventureMode) {
            switch (chapter) {
            case 0:
                tileImage = 58;
                lightColor = 16034288;
                darkColor = 10027148;
                break;

            case 1:
                tileImage = 59;
                lightColor = 15575073;
                darkColor = 8540938;
                break;

            case 2:
                tileImage = 60;
                lightColor = 16747146;
                darkColor = 4260097;
                break;

            case 3:
                tileImage = 61;
                lightColor = 2543962;
                darkColor = 269312;
                break;

            case 4:
                tileImage = 62;
                lightColor = 8308692;
                darkColor = 23961;
                break;

            case 5:
                tileImage = 63;
                lightColor = 13994017;
                darkColor = 6372611;
                break;
            }
        } else {
            switch (gameMode) {
            case 1:
                tileImage = 50;
                lightColor = 8308692;
                darkColor = 23961;
                break;

            case 2:
                tileImage = 51;
                lightColor = 15575073;
                darkColor = 8540938;
                break;

            case 3:
                tileImage = 52;
                lightColor = 2543962;
                darkColor = 269312;
                break;

            case 4:
                tileImage = 53;
                lightColor = 8308692;
                darkColor = 23961;
                break;
            }
        }
        int tileWidth = getFrameWidth(tileImage);
        int tileHeight = getFrameHeight(tileImage);

        // tile the top bar
        setClip(0, 0, 240, topBarHeight);
        for (int tileX = 0; tileX < 240; tileX += tileWidth) {
            for (int tileY = 0; tileY < topBarHeight; tileY += tileHeight)
                drawIcon(tileImage, tileX, tileY, 20, 0);

        }

        setClip(0, 0, 240, 299);
        graphics.setColor(lightColor);
        graphics.drawLine(0, topBarHeight - 1, 240, topBarHeight - 1);
        graphics.setColor(darkColor);
        graphics.drawLine(0, topBarHeight, 240, topBarHeight);

        // tile the bottom bar
        setClip(0, 299 - bottomBarHeight, 240, 299);
        for (int tileX = 0; tileX < 240; tileX += tileWidth) {
            for (int tileY = 299 - bottomBarHeight; tileY < 299; tileY += tileHeight)
                drawIcon(tileImage, tileX, tileY, 20, 0);

        }

        setClip(0, 0, 240, 299);
        graphics.setColor(darkColor);
        graphics.drawLine(0, 299 - bottomBarHeight, 240, 299 - bottomBarHeight);
        graphics.setColor(lightColor);
        graphics.drawLine(0, 299 - bottomBarHeight + 1, 240, 299 - bottomBarHeight + 1);
        int scoreOffsetY = 0;
        if (displayScore != currentScore)
            scoreOffsetY = getFontHeight(0) - getFontHeight(0);
        String scoreText = (new StringBuffer()).append(displayScore).toString();
        int scoreWidth = getStringWidth(0, scoreText);
        int scoreX = centerX - (scoreWidth >> 1);
        graphics.setColor(0xFFFFFF);
        drawText(0, scoreText, scoreX, scoreTextY + scoreOffsetY, 20);
        if (gameMode == 2) {
            String countText = (new StringBuffer()).append(gaugeValue).toString();
            int countWidth = getStringWidth(0, countText);
            int countTextX = gaugeCenterX - (countWidth >> 1);
            graphics.setColor(0xFFFFFF);
            drawText(0, countText, countTextX, scoreTextY, 20);
        } else {
            String pairsLeftText = (new StringBuffer()).append(pairsLeft).toString();
            int pairsLeftWidth = getStringWidth(0, pairsLeftText);
            int pairsLeftX = pairsLeftCenterX - (pairsLeftWidth >> 1);
            graphics.setColor(0xFFFFFF);
            drawText(0, pairsLeftText, pairsLeftX, scoreTextY, 20);
        }
    }

    private static void showMessage(String msg) {
        messageAnimating = false;
        messageAnimStart = 0;
        messageAnim = -1;
        messageAnimOverrun = 0;
        int posX = 30;
        int posY = 37 + (bottomBarHeight >> 1);
        int boxHeight = messageBoxHeight;
        if (!gameInProgress)
        {
            posY += getFontHeight(0x200);
            boxHeight -= getFontHeight(0x200);
        }
        setupTextBox(0, msg, posX, posY, messageBoxWidth, boxHeight, 0, 0, 0xF, true);
        slideTimer = 0;
        panelCenterX = boxX + (panelWidth >> 1);
        panelCenterY = boxY + (panelHeight >> 1);
        panelFullWidth = panelWidth;
        panelFullHeight = panelHeight;
        drawW = drawH = 0;
    }

    private static void animateMessagePanel() {
        int progress;
        // the curve reaches 255 once the panel is fully open
        if ((progress = interpolateCurve((slideTimer += frameStep), slideCurve)) == 0xff || skipPanelSlide) {
            if (panelOpening) {
                panelOpening = false;
                drawW = panelFullWidth;
                drawH = panelFullHeight;
                if (messageAnim != -1) {
                    messageAnimating = true;
                    messageAnimStart = clockMs;
                    if (messageAnim == 39)
                        vibrate(160);
                }
            }
        } else {
            panelOpening = true;
            drawW = panelFullWidth * progress >> 8;
            drawH = panelFullHeight * progress >> 8;
        }
    }

    private static void drawMessagePanel() {
        if (drawPanelFrame(panelCenterX, panelCenterY, drawW, drawH))
        {
            drawTextBlock(textBlockFont, textOriginX, textOriginY, scrollPos >> 10);
            setCursor(-1, true);
            boolean showUp = false;
            boolean showDown = false;
            if (topLine > 0 || scrollPos > 0) {
                showUp = true;
                canScrollUp = true;
            } else {
                canScrollUp = false;
            }
            if (topLine < scrollLineCount - 1) {
                showDown = true;
                canScrollDown = true;
            } else {
                canScrollDown = false;
            }
            drawArrows(showUp, showDown);
        }
    }

    private static boolean drawPanelFrame(int cx, int cy, int width, int height) {
        boolean isAnimationComplete = false;
        int x = (cx - (width >> 1)) - 23; //23 = padding
        int y = (cy - (height >> 1)) - 23;
        width += 46;
        height += 46;
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xffff00);
        graphics.drawRect(x, y, width, height);
        if (drawW >= panelFullWidth && drawH >= panelFullHeight)
            isAnimationComplete = true;
        return isAnimationComplete;
    }

    private static int fontForCode(int code) {
        if (code == 6)
            return 0x200;
        if (code == 4)
            return 0;
        if (code == 3)
            return 0x201;
        return code != 2 ? 0 : 0;
    }

    private static void drawArrows(boolean showUp, boolean showDown) {
        int upY = (boxY - 9);
        int downY = (boxY + panelHeight + 9);
        int arrowX = boxX + (panelWidth >> 1);
        if (showUp)
            drawIcon(20, arrowX, upY, 3, 2);
        if (showDown)
            drawIcon(20, arrowX, downY, 3, 0);

    }

    // packed as (width << 16) | height
    private static int inlineIconSize(int type) {
        switch (type) {
        case 31:
            return 1310740;

        case 32:
            return 1310740;

        case 33:
            return 1310740;

        case 34:
            return 1310740;

        case 35:
            return 1310740;

        case 36:
            return 1310740;

        case 37:
            return 1310740;

        case 38:
            return 1310740;

        case 39:
            return 1310740;

        case 40:
            return 1310740;

        case 41:
            return 1310740;

        case 42:
            return 1310740;

        case 43:
            return 1310740;

        case 100:
            return getStringWidth(0, "10.") << 16 | getFontHeight(0);

        case 101:
            return getStringWidth(0, "10.") << 16 | getFontHeight(0);

        case 102:
            return getStringWidth(0, "10.") << 16 | getFontHeight(0);

        case 103:
            return getStringWidth(0, "10.") << 16 | getFontHeight(0);

        case 104:
            return getStringWidth(0, "10.") << 16 | getFontHeight(0);

        case 105:
            return getStringWidth(0, "10.") << 16 | getFontHeight(0);

        case 106:
            return getStringWidth(0, "10.") << 16 | getFontHeight(0);

        case 107:
            return getStringWidth(0, "10.") << 16 | getFontHeight(0);

        case 108:
            return getStringWidth(0, "10.") << 16 | getFontHeight(0);

        case 109:
            return getStringWidth(0, "10.") << 16 | getFontHeight(0);

        case 13:
            return 0;

        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
            return 0;

        case 200:
            return 3866629;

        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
            return 0x10004;

        }
        return 0;
    }

    private static void resetTimer() {
        timerStart = playTime;
        gaugeValue = 0;
    }

    private static void restartTimer() {
        timerStart = playTime;
        gaugeValue = 0;
    }

    private static void updateTimerGauge(int mode) {
        int millis;
        switch (mode) {
        case 1:
            millis = playTime - timerStart;
            gaugeValue = millis / (intervalMs / 8);
            if (gaugeValue >= 7)
                gaugeValue = 7;
            break;

        case 2:
            // remaining seconds, rounded
            millis = intervalMs - (playTime - timerStart);
            int seconds = millis / 1000;
            if (millis % 1000 > 500)
                seconds++;
            gaugeValue = seconds;
            break;
        }
    }

    private static void drawQueue() {
        int iconY = queueRowY;
        if (boardFlipped)
            iconY = (boardOffsetY + (tileSize >> 1) - 1) - (tileSize >> 2);
        for (int i = 0; i < gaugeValue; i++) {
            int imgIdx = imageForKind(incomingCells[i].kind);
            drawIcon(imgIdx, previewX + cellXPositions[i], iconY, 3, 0);
        }

    }

    private static boolean isIntervalElapsed() {
        int passed = playTime - timerStart;
        if (passed >= intervalMs) {
            timerStart = playTime;
            return true;
        } else {
            return false;
        }
    }

    private static void drawPreview(int imgCount) {
        gaugeValue = 0;
        if (imgCount > 7)
            imgCount = 7;
        for (int i = 0; i < imgCount; i++) {
            gaugeValue = i;
            int x = previewX + cellXPositions[i];
            int imgIdx = imageForKind(incomingCells[i].kind);
            drawIcon(imgIdx, x, previewRowY, 3, 0);
        }

        if (gaugeValue > 0)
            gaugeValue++;
    }

    private static int[] levelTable(int type) {
        switch (type) {
        case 1:
            return tablePrimary;

        case 2:
            return levelTableMode2;

        case 3:
            return levelTableMode3;

        case 4:
            return levelTableMode4;
        }
        return tablePrimary;
    }

    // each table entry holds 8 ints
    private static int levelStartRows(int type, int idx) {
        return levelTable(type)[idx * 8 + 1];
    }

    private static int levelPairCount(int type, int idx) {
        return levelTable(type)[idx * 8 + 2];
    }

    private static int specialItemCount(int type, int idx) {
        return levelTable(type)[idx * 8 + 4];
    }

    private static int bonusItemCount(int type, int idx) {
        return levelTable(type)[idx * 8 + 5];
    }

    private static int levelCardPoints(int type, int idx) {
        return levelTable(type)[idx * 8 + 7];
    }

    private static int campaignStageMode(int row, int col) {
        return campaignStages[((row << 3) + col) << 1];
    }

    private static int campaignStageLevel(int row, int col) {
        return campaignStages[(((row << 3) + col) << 1) + 1];
    }

    // lets tiles fall into empty cells below them
    private static void dropTiles() {
        for (int col = 0; col < 7; col++)
            for (int row = 7; row > 0; row--)
                if (board[row * 7 + col].state == 1 && board[(row - 1) * 7 + col].state != 1) {
                    for (int dstRow = row; dstRow > 0; dstRow--) {
                        int idx = dstRow * 7 + col;
                        int aboveIdx = (dstRow - 1) * 7 + col;
                        if (board[idx].state == 1 && board[aboveIdx].state != 1 && board[aboveIdx].state != 22 && board[aboveIdx].state != 21) {
                            Tile emptyTile = board[idx];
                            board[idx] = board[aboveIdx];
                            board[aboveIdx] = emptyTile;
                            if (board[idx].state != 4)
                                board[idx].savedState = board[idx].state;
                            if (board[idx].state == 31 || board[idx].state == 33 || board[idx].state == 101 || board[idx].state == 102 || board[idx].state == 4)
                                setTileState(idx, 4);
                            else
                                queueState(idx, 4, 0);
                            addTileOffset(idx, -21);
                            for (int pos = 0; pos < selectionCount; pos++)
                                if (selection[pos] == aboveIdx)
                                    selection[pos] = idx;

                            if (itemTile == aboveIdx)
                                itemTile = idx;
                        }
                    }

                }

    }

    private static int findFreeNeighbor(int idx) {
        int col = idx % 7;
        int row = idx / 7;
        int left = idx - 1;
        int right = idx + 1;
        int below = idx + 7;
        int belowLeft = below - 1;
        int belowRight = below + 1;
        if (left > -1 && left >= row * 7 && left <= row * 7 + 6 && board[left].state != 1)
            return left;
        if (right < 56 && right >= row * 7 && right <= row * 7 + 6 && right < 56 && board[right].state != 1)
            return right;
        if (below <= col + 49) {
            if (below < 56 && board[below].state != 1)
                return below;
            if (left > -1 && belowLeft >= 7 * (row + 1) && belowLeft <= 7 * (row + 1) + 6 && board[belowLeft].state != 1)
                return belowLeft;
            if (right < 56 && belowRight >= 7 * (row + 1) && belowRight <= 7 * (row + 1) + 6 && board[belowRight].state != 1)
                return belowRight;
        }
        return -1;
    }

    private static void animateTiles() {
        int count = board.length;
        for (int idx = 0; idx < count; idx++)
            switch (board[idx].state) {
            case 103:
                animateTile(idx, 24);
                break;

            case 21:{
                int animId = 0;
                if (board[idx].kind >= 1 && board[idx].kind <= 8)
                    animId = 1 + (board[idx].kind - 1);
                else if (board[idx].kind == 501)
                    animId = 9;
                if (animationTable[animStarts[animId]] > 0)
                    animateTile(idx, animId);
                break;
            }
            case 22:{
                int animId = 0;
                if (board[idx].kind >= 1 && board[idx].kind <= 8)
                    animId = 10 + (board[idx].kind - 1);
                if (animationTable[animStarts[animId]] > 0)
                    animateTile(idx, animId);
                break;
            }
            case 31:
                updateTileIcon(idx);
                break;

            case 33:
                board[idx].iconIndex = 0;
                break;

            case 101:
                updateTileIcon(idx);
                break;

            case 102:
                if (board[idx].kind != 103) {
                    int animId = -1;
                    switch (board[idx].kind) {
                    case 101:
                        animId = 18;
                        break;

                    case 102:
                        animId = 19;
                        break;

                    case 104:
                        animId = 20;
                        break;

                    case 105:
                        animId = 21;
                        break;

                    case 106:
                        animId = 22;
                        break;

                    case 107:
                        animId = 23;
                        break;

                    case 201:
                        animId = 25;
                        break;

                    case 202:
                        animId = 26;
                        break;

                    case 203:
                        animId = 27;
                        break;

                    case 204:
                        animId = 28;
                        break;

                    case 205:
                        animId = 29;
                        break;
                    }
                    if (animId != -1 && animationTable[animStarts[animId]] > 0)
                        animateTile(idx, animId);
                }
                break;

            case 5: {
                int animId = 0;
                switch (board[idx].kind) {
                case 101:
                    animId = 31;
                    break;

                case 104:
                    animId = 34;
                    break;

                case 102:
                    animId = 32;
                    break;

                case 106:
                    animId = 35;
                    break;

                case 108:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    animId = 30;
                    break;

                case 105:
                    animId = 36;
                    break;

                case 107:
                    animId = 37;
                    break;

                case 103:
                    animId = 33;
                    break;
                }
                if (animationTable[animStarts[animId]] > 0)
                    animateTile(idx, animId);
                break;
            }
            case 4:{
                // bounce offset from the curve, scaled by the tile's amplitude
                int bounce = interpolateCurve((clockMs - board[idx].startTime), bounceCurve);
                if (boardFlipped)
                    bounce = -bounce;
                board[idx].offsetY = (bounce * board[idx].fallDistance) >> 8;
                break;
            }
            }
    }

    private static void drawTiles() {
        // draw order: plain tiles first, then type 103, then types 21 and 22 on top
        int count = 0;
        for (int idx = 0; idx < 56; idx++)
            if (board[idx].state == 1 || board[idx].state == 4 || board[idx].state == 5 || board[idx].state == 31 || board[idx].state == 33 || board[idx].state == 101 || board[idx].state == 102) {
                tileDrawOrder[count] = idx;
                count++;
            }

        for (int idx = 0; idx < 56; idx++)
            if (board[idx].state == 103) {
                tileDrawOrder[count] = idx;
                count++;
            }

        for (int idx = 0; idx < 56; idx++)
            if (board[idx].state == 21 || board[idx].state == 22) {
                tileDrawOrder[count] = idx;
                count++;
            }

        for (int j = 0; j < 56; j++) {
            int idx = tileDrawOrder[j];
            int row = idx / 7;
            int col = idx % 7;
            int drawRow = row;
            // the centered layout draws the board upside down
            if (boardFlipped) {
                drawRow = 7 - drawRow;
            }
            int drawIdx = drawRow * 7 + col;
            int x = cellXPositions[idx];
            int y = cellYPositions[drawIdx];
            int sign = 1;
            int offsetY = boardOffsetY;
            if (boardFlipped) {
                sign = -1;
                offsetY = boardOffsetY + 10;
            }
            if (board[idx].state != 1)
                drawIcon(board[idx].iconIndex, x + boardOffsetX + board[idx].offsetX + board[idx].shakeX, y + offsetY + (board[idx].offsetY + board[idx].shakeY * sign), 3, 0);
            if (board[idx].kind > 0 && board[idx].kind <= 8 && board[idx].state == 31 && findInSelection(idx) != -1)
            {
                drawIcon(42, x + boardOffsetX + board[idx].offsetX, y + offsetY + board[idx].offsetY, 3, 0);
            }
        }
    }

    private static boolean isBoardAtRest() {
        for (int i = 0; i < 56; i++) {
            if (board[i].state != 1 && board[i].state != 101 && board[i].state != 33) {
                return false;
            }
        }
        return true;
    }

    private static boolean isBoardEmpty() {
        for (int i = 0; i < 56; i++) {
            if (board[i].state != 1) {
                return false;
            }
        }
        return true;
    }

    // Advances tiles whose animation or queued state change has finished.
    private static void advanceTileStates() {
        for (int tile = 0; tile < 56; tile++) {
            switch (board[tile].state) {
                case 4:
                    if (board[tile].offsetY == 0) {
                        board[tile].fallDistance = 0;
                        board[tile].offsetY = 0;
                        if (board[tile].savedState != 0) {
                            setTileState(tile, board[tile].savedState);
                        }
                    }
                    break;
                case 5:
                    if (isAnimationDone(tile)) {
                        if (board[tile].savedState != 0) {
                            setTileState(tile, board[tile].savedState);
                        }
                        if (board[tile].queuedState != 0 && board[tile].queueStart + board[tile].queueDelay <= clockMs) {
                            applyQueuedState(tile);
                        }
                    }
                    break;
                case 21:
                    if (isAnimationDone(tile)) {
                        setTileState(tile, 31);
                        if (board[tile].queuedState != 0 && board[tile].queueStart + board[tile].queueDelay <= clockMs) {
                            applyQueuedState(tile);
                        }
                    }
                    break;
                case 22:
                    if (isAnimationDone(tile)) {
                        setTileState(tile, 33);
                        board[tile].selectable = true;
                        if (board[tile].queuedState != 0 && board[tile].queueStart + board[tile].queueDelay <= clockMs) {
                            applyQueuedState(tile);
                        }
                    }
                    break;
                case 31:
                    if (board[tile].queuedState != 0 && board[tile].queueStart + board[tile].queueDelay <= clockMs) {
                        applyQueuedState(tile);
                    }
                    break;
                case 102:
                    if (board[tile].kind > 200 && board[tile].kind <= 205 && isAnimationDone(tile)) {
                        setTileState(tile, 102);
                    }
                    if (isAnimationDone(tile) && (board[tile].queuedState == 0 || board[tile].queuedState != 0 && board[tile].queueStart + board[tile].queueDelay >= clockMs)) {
                        setTileState(tile, 102);
                        break;
                    }
                    if (board[tile].queuedState != 0 && board[tile].queueStart + board[tile].queueDelay <= clockMs) {
                        applyQueuedState(tile);
                    }
                    break;
                case 103:
                    if (isAnimationDone(tile)) {
                        setTileState(tile, 1);
                        queueState(tile, 0, 0);
                        board[tile].savedState = 0;
                        board[tile].fallDistanceX = 0;
                        board[tile].fallDistance = 0;
                        board[tile].offsetX = 0;
                        board[tile].offsetY = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void rejectSelection(int count) {
        for (int pos = 0; pos < 2; pos++) {
            if (selection[pos] != -1) {
                queueState(selection[pos], 22, 200);
                board[selection[pos]].selectable = false;
            }
        }
        dropSelection(2);
    }

    private static boolean isTopRowClear() {
        for (int tile = 0; tile < 7; tile++) {
            if (board[tile].state != 1 && board[tile].state != 103) {
                return false;
            }
        }
        return true;
    }

    // Steps through the row or column in the given direction, wrapping around, until a non-empty tile is found.
    private static int moveCursor(int index, int direction) {
        int column = index % 7;
        int step = 0;
        int last = 0;
        int first = 0;
        int length = board.length;
        switch (direction) {
            case 1:
                last = index + (7 - column) - 1;
                first = index - column;
                step = -1;
                break;
            case 2:
                last = index + (7 - column) - 1;
                first = index - column;
                step = 1;
                break;
            case 3:
                last = length - (7 - column);
                first = column;
                step = -7;
                break;
            case 4:
                last = length - (7 - column);
                first = column;
                step = 7;
                break;
            default:
                break;
        }
        int next = index;
        do {
            if ((next += step) > last) {
                next = first;
            }
            if (next < first) {
                next = last;
            }
        } while (board[next].state == 1 && next != index);
        return next;
    }

    private static void clearSelection() {
        int length = selection.length;
        for (int pos = 0; pos < length; pos++) {
            selection[pos] = -1;
        }
        selectionCount = 0;
    }

    private static void selectTile(int tile) {
        if (!board[tile].selectable) {
            return;
        }
        if (board[tile].state != 1 && (board[tile].queueStart == 0 || board[tile].queuedState != 103) && (board[tile].state != 101
                || board[tile].kind != 201 && board[tile].kind != 202 && board[tile].kind != 203 && board[tile].kind != 204 && board[tile].kind != 205)) {
            stateSwitch: switch (board[tile].state) {
                case 1:
                    return;
                case 21:
                    if (activeEffect != 105) {
                        int selectedPos;
                        if ((selectedPos = findInSelection(tile)) != -1) {
                            removeFromSelection(selectedPos);
                        } else {
                            selection[selectionCount] = tile;
                            selectionCount++;
                            tilesTurned++;
                        }
                        if (selectedSpecialKind() != 0) {
                            if (canUseWildcard()) {
                                useWildcard();
                                return;
                            }
                            if (canUseColorBomb()) {
                                useColorBomb();
                                return;
                            }
                        } else {
                            int pos;
                            if (activeEffect == 0 && (pos = findInSelection(tile)) != -1) {
                                removeFromSelection(pos);
                            }
                        }
                        queueState(tile, 22, 0);
                        break;
                    }
                    if (activeEffect != 107 && activeEffect != 106) {
                        if (findInSelection(tile) == -1) {
                            selection[selectionCount] = tile;
                            selectionCount++;
                        }
                        return;
                    }
                    if (findInSelection(tile) == -1) {
                        selection[selectionCount] = tile;
                        selectionCount++;
                    }
                    queueState(tile, 0, 0);
                    setTileState(tile, 21);
                    break;
                case 22:
                    if (findInSelection(tile) == -1) {
                        selection[selectionCount] = tile;
                        selectionCount++;
                        tilesTurned++;
                        queueState(tile, 21, 0);
                        if (activeEffect != 106 && chainActive) {
                            if (allSameKind()) {
                                board[tile].selectable = false;
                                break;
                            }
                            resolveChain();
                        } else {
                            if (activeEffect != 106 && selectionCount >= 2 && selectionMatches() && gameMode != 2) {
                                startChain();
                                break;
                            }
                            if (selectedSpecialKind() != 0) {
                                if (canUseWildcard()) {
                                    useWildcard();
                                    break;
                                }
                                if (activeEffect == 102) {
                                    useColorBomb();
                                }
                            }
                        }
                    }
                    return;
                case 31:
                    if (activeEffect != 105) {
                        for (int pos = 0; pos < selectionCount; pos++) {
                            if (selection[pos] == tile) {
                                removeFromSelection(pos);
                            }
                        }
                        setTileState(tile, 22);
                        break;
                    }
                    if (findInSelection(tile) == -1) {
                        selection[selectionCount] = tile;
                        selectionCount++;
                    }
                    return;
                case 33:
                    tilesTurned++;
                    selection[selectionCount] = tile;
                    selectionCount++;
                    setTileState(tile, 21);
                    if (activeEffect != 107 && activeEffect != 106) {
                        if (chainActive) {
                            if (!allSameKind()) {
                                resolveChain();
                                break;
                            }
                            board[tile].selectable = false;
                        } else if (selectionCount >= 2 && selectionMatches() && gameMode != 2) {
                            startChain();
                        } else if (selectionCount >= 2 && selectionMatches() && gameMode == 2) {
                            clearMatchedPair();
                        } else if (selectedSpecialKind() != 0) {
                            if (canUseWildcard()) {
                                useWildcard();
                                break;
                            }
                            if (canUseColorBomb()) {
                                useColorBomb();
                            }
                        } else {
                            if (selectionCount < 2) {
                                break;
                            }
                            comboLength = 0;
                            if (activeEffect == 105) {
                                dropSelection(2);
                                break;
                            }
                            rejectSelection(2);
                        }
                    } else if (activeEffect == 106 && selectionCount == 5) {
                        endCollector();
                        resetEffect();
                    }
                    return;
                case 101:
                    {
                        if (chainActive && board[tile].kind != 102) {
                            resolveChain();
                        } else if (chainActive && board[tile].kind == 102) {
                            chainLength = 0;
                            chainActive = false;
                            chainTime = 0;
                        }
                        int specialTile;
                        if (activeEffect == 0) {
                            int pos = 0;
                            while (true) {
                                if (pos >= selectionCount) {
                                    specialTile = -1;
                                    break;
                                }
                                if (board[selection[pos]].state == 102) {
                                    specialTile = selection[pos];
                                    break;
                                }
                                pos++;
                            }
                        } else {
                            specialTile = itemTile;
                        }
                        if (specialTile != -1) {
                            switch (board[specialTile].kind) {
                                case 101:
                                    if (board[tile].kind == 108) {
                                        removeFromSelection(findInSelection(specialTile));
                                        setTileState(specialTile, 103);
                                        break;
                                    }
                                    if (!canUseWildcard()) {
                                        removeFromSelection(findInSelection(specialTile));
                                        setTileState(specialTile, 101);
                                        resetEffect();
                                    }
                                    break;
                                case 102:
                                    if (board[tile].kind == 108) {
                                        removeFromSelection(findInSelection(specialTile));
                                        setTileState(specialTile, 103);
                                        break;
                                    }
                                    if (!canUseColorBomb()) {
                                        removeFromSelection(findInSelection(specialTile));
                                        setTileState(specialTile, 101);
                                        resetEffect();
                                    }
                                    break;
                                case 103:
                                    selection[selectionCount] = tile;
                                    selectionCount++;
                                    setTileState(tile, 102);
                                    break;
                                case 104:
                                    if (board[tile].kind == 108) {
                                        selection[selectionCount] = tile;
                                        selectionCount++;
                                        setTileState(tile, 102);
                                        break;
                                    }
                                    endTimeItem();
                                    break;
                                case 105:
                                    if (board[tile].kind == 108) {
                                        selection[selectionCount] = tile;
                                        selectionCount++;
                                        setTileState(tile, 102);
                                        break;
                                    }
                                    if (board[tile].kind == 105) {
                                        setTileState(specialTile, 103);
                                        break;
                                    }
                                    setTileState(specialTile, 103);
                                    endReveal();
                                    resetEffect();
                                    break;
                                case 106:
                                    if (board[tile].kind == 108) {
                                        selection[selectionCount] = tile;
                                        selectionCount++;
                                        setTileState(tile, 102);
                                        break;
                                    }
                                    if (selectionCount == 0 && (board[tile].kind == 101 || board[tile].kind == 105 || board[tile].kind == 104)) {
                                        cancelCollector();
                                        resetEffect();
                                        break;
                                    }
                                    setTileState(specialTile, 103);
                                    endCollector();
                                    resetEffect();
                                    break;
                                case 107:
                                    if (board[tile].kind == 108) {
                                        selection[selectionCount] = tile;
                                        selectionCount++;
                                        setTileState(tile, 102);
                                        break;
                                    }
                                    if (selectionCount == 0) {
                                        cancelLock();
                                        break;
                                    }
                                    setTileState(specialTile, 103);
                                    endLock();
                                    resetEffect();
                                    break;
                                case 108:
                                    selection[selectionCount] = tile;
                                    selectionCount++;
                                    setTileState(tile, 102);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (findInSelection(tile) == -1) {
                            selection[selectionCount] = tile;
                            selectionCount++;
                            setTileState(tile, 102);
                        }
                        switch (board[tile].kind) {
                            case 101:
                                if (canUseWildcard()) {
                                    useWildcard();
                                }
                                break stateSwitch;
                            case 102:
                                useColorBomb();
                                break stateSwitch;
                            case 103:
                                useCrossItem();
                                break stateSwitch;
                            case 104:
                                useTimeBonus();
                                break stateSwitch;
                            case 105:
                                useReveal();
                                break stateSwitch;
                            case 106:
                                useCollector();
                                break stateSwitch;
                            case 107:
                                useLock();
                                break stateSwitch;
                            case 108:
                                useJoker();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                case 102:
                    switch (board[tile].kind) {
                        case 101:
                            for (int pos = 0; pos < selectionCount; pos++) {
                                if (selection[pos] == tile) {
                                    removeFromSelection(pos);
                                }
                            }
                            setTileState(tile, 101);
                            resetEffect();
                            return;
                        case 102:
                            for (int pos = 0; pos < selectionCount; pos++) {
                                if (selection[pos] == tile) {
                                    removeFromSelection(pos);
                                }
                            }
                            setTileState(tile, 101);
                            resetEffect();
                            return;
                        case 103:
                            return;
                        case 104:
                            setTileState(itemTile, 103);
                            timerStart += clockMs - itemStartTime;
                            resetEffect();
                            return;
                        case 105:
                            for (int pos = 0; pos < selectionCount; pos++) {
                                if (selection[pos] == tile) {
                                    removeFromSelection(pos);
                                }
                            }
                            endReveal();
                            setTileState(tile, 103);
                            resetEffect();
                            return;
                        case 106:
                            if (itemTile == tile) {
                                cancelCollector();
                                break;
                            }
                            for (int pos = 0; pos < selectionCount; pos++) {
                                if (selection[pos] == tile) {
                                    removeFromSelection(pos);
                                }
                            }
                            endCollector();
                            resetEffect();
                            return;
                        case 107:
                            if (itemTile == tile && selectionCount == 0) {
                                cancelLock();
                                return;
                            }
                            endLock();
                            resetEffect();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    private static int findInSelection(int tile) {
        int found = 0;
        int pos;
        for (pos = 0; pos < selectionCount; pos++) {
            if (selection[pos] == tile) {
                found = 1;
                break;
            }
        }
        if (found != 0) {
            return pos;
        }
        return -1;
    }

    private static void dropSelection(int count) {
        for (int pos = count; pos < selectionCount; pos++) {
            selection[pos - count] = selection[pos];
        }
        selection[count] = -1;
        selectionCount -= count;
    }

    private static void removeFromSelection(int pos) {
        if (pos >= 0) {
            for (int next = pos + 1; next < selectionCount; next++) {
                selection[next - 1] = selection[next];
            }
            selection[selectionCount - 1] = -1;
            selectionCount--;
        }
    }

    private static boolean selectionMatches() {
        if (selection[0] >= 0 && selection[1] >= 0) {
            if (board[selection[0]].kind == board[selection[1]].kind) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void clearMatchedPair() {
        int comboTier = comboTierFor(++comboLength);
        addPoints(1, comboLength);
        pairsLeft--;
        if (board[selection[0]].state != 21 && board[selection[0]].state != 22) {
            queueState(selection[0], 1, 150);
        } else {
            queueState(selection[0], 1, 0);
        }
        board[selection[0]].selectable = false;
        if (board[selection[1]].state != 21 && board[selection[1]].state != 22) {
            queueState(selection[1], 1, 150);
        } else {
            queueState(selection[1], 1, 0);
        }
        board[selection[1]].selectable = false;
        if (board[selection[0]].kind == 2) {
            achievement8Count += 2;
        } else if (board[selection[0]].kind == 3) {
            achievement10Count += 2;
        } else if (board[selection[0]].kind == 1) {
            achievement9Count += 2;
        }
        if (comboLength > 1) {
            showComboMessage(comboLength, comboTier);
        }
        dropSelection(2);
    }

    // Moves every row up by one and brings in the waiting row at the bottom.
    private static void advanceBoard() {
        for (int index = 7; index < 56; index++) {
            copyTile(board[index], board[index - 7]);
        }
        if (optionFlags[2] == 1 && cursorRow > 0) {
            cursorRow--;
        }
        for (int column = 0; column < 7; column++) {
            copyTile(incomingCells[column], board[column + 49]);
            board[column + 49].savedState = board[column + 49].state;
            setTileState(column + 49, 5);
            if (activeEffect == 105 && board[column + 49].kind > 0 && board[column + 49].kind <= 8) {
                queueState(column + 49, 21, 0);
            }
        }
        fillIncomingRow();
        for (int pos = 0; pos < selectionCount; pos++) {
            selection[pos] = selection[pos] - 7;
        }
        if (itemTile != -1 && itemTile >= 7) {
            itemTile -= 7;
        }
    }

    private static void resetEffect() {
        activeEffect = 0;
        itemStartTime = 0;
        itemDuration = 0;
        itemTile = -1;
    }

    private static void updateEffect() {
        switch (activeEffect) {
            case 104:
            case 105:
            case 107:
                if (clockMs - itemStartTime >= itemDuration) {
                    finishEffect(activeEffect);
                    resetEffect();
                }
                return;
            case 106:
                {
                    int ready = 0;
                    for (int pos = 0; pos < selectionCount; pos++) {
                        if (board[selection[pos]].state == 31) {
                            ready++;
                        }
                    }
                    if (ready == 5) {
                        finishEffect(activeEffect);
                        resetEffect();
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void finishEffect(int effect) {
        switch (effect) {
            case 104:
                timerStart += 6000;
                setTileState(itemTile, 103);
                return;
            case 105:
                endReveal();
                return;
            case 106:
                endCollector();
                return;
            case 107:
                endLock();
                break;
            default:
                break;
        }
    }

    private static boolean hasItemInBottomRow() {
        for (int tile = 49; tile < 56; tile++) {
            if ((board[tile].state == 101 || board[tile].state == 102) && (board[tile].kind == 201 || board[tile].kind == 202 || board[tile].kind == 203
                    || board[tile].kind == 204 || board[tile].kind == 205)) {
                return true;
            }
        }
        return false;
    }

    private static void collectBottomItems() {
        int scoreType = 0;
        for (int tile = 49; tile < 56; tile++) {
            int found = 0;
            switch (board[tile].kind) {
                case 201:
                    found = 1;
                    scoreType = 10;
                    break;
                case 202:
                    found = 1;
                    scoreType = 11;
                    break;
                case 203:
                    found = 1;
                    scoreType = 12;
                    break;
                case 204:
                    found = 1;
                    scoreType = 13;
                    break;
                case 205:
                    found = 1;
                    scoreType = 14;
                    break;
                default:
                    break;
            }
            if (found != 0 && (board[tile].state == 101 || board[tile].state == 102)) {
                addPoints(scoreType, 1);
                achievement4Count++;
                setTileState(tile, 103);
            }
        }
    }

    private static int selectedSpecialKind() {
        for (int pos = 0; pos < selectionCount; pos++) {
            if (pos >= 0 && pos < 56 && selection[pos] >= 0 && (board[selection[pos]].state == 102 || board[selection[pos]].savedState == 102)) {
                return board[selection[pos]].kind;
            }
        }
        return 0;
    }

    private static boolean canUseItem(int kind) {
        switch (kind) {
            case 101:
                return canUseWildcard();
            case 102:
                return canUseColorBomb();
            case 103:
                return selectionHasKind(103);
            case 104:
                return selectionHasKind(104);
            case 105:
                return selectionHasKind(105);
            case 106:
                return selectionHasKind(106);
            case 107:
                {
                    boolean usable = false;
                    if (itemTile == 107) {
                        usable = true;
                    }
                    return usable;
                }
            case 108:
                return selectionHasKind(108);
            default:
                return false;
        }
    }

    private static void activateItem(int kind) {
        switch (kind) {
            case 101:
                useWildcard();
                return;
            case 102:
                useColorBomb();
                return;
            case 103:
                useCrossItem();
                return;
            case 104:
                useTimeBonus();
                return;
            case 105:
                useReveal();
                return;
            case 106:
                useCollector();
                return;
            case 107:
                useLock();
                return;
            case 108:
                useJoker();
                break;
            default:
                break;
        }
    }

    private static boolean canUseWildcard() {
        if (selectionCount >= 2) {
            if (board[selection[0]].kind == 101
                    && (board[selection[1]].state == 21 || board[selection[1]].state == 22 || board[selection[1]].state == 31 || board[selection[1]].queuedState == 21)
                    || board[selection[1]].kind == 101
                    && (board[selection[0]].state == 31 || board[selection[0]].state == 21 || board[selection[0]].state == 22 || board[selection[0]].queuedState == 21)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void useWildcard() {
        int wildcard = -1;
        int partner = -1;
        for (int pos = 0; pos < selectionCount; pos++) {
            if (board[selection[pos]].state == 102 && board[selection[pos]].kind == 101 || board[selection[pos]].savedState == 102 && board[selection[pos]].kind == 101) {
                wildcard = selection[pos];
            }
        }
        for (int pos = 0; pos < selectionCount; pos++) {
            if (board[selection[pos]].state == 31 || board[selection[pos]].state == 21 || board[selection[pos]].queuedState == 21 || board[selection[pos]].state == 22) {
                partner = selection[pos];
            }
        }
        queueState(wildcard, 103, 0);
        startTileEffect(wildcard, 1, 2);
        queueState(partner, 103, 150);
        startTileEffect(partner, 1, 2);
        dropSelection(2);
        pairsLeft--;
    }

    private static boolean canUseColorBomb() {
        int found = 0;
        for (int pos = 0; pos < selectionCount; pos++) {
            if (board[selection[pos]].kind == 102) {
                found = 1;
                break;
            }
        }
        if (found == 0) {
            return false;
        }
        int normalCount = 0;
        for (int pos = 0; pos < selectionCount; pos++) {
            if (board[selection[pos]].kind > 0 && board[selection[pos]].kind <= 8 && board[selection[pos]].state == 33) {
                return false;
            }
            if (board[selection[pos]].kind > 0 && board[selection[pos]].kind <= 8) {
                normalCount++;
            }
        }
        if (normalCount > 0) {
            return true;
        }
        return false;
    }

    // Item 102: every gem of the selected colour is cleared together with the item
    private static void useColorBomb()
    {
        int color = -1;
        int itemIndex = -1;
        for (int i = 0; i < selectionCount; i++) {
            if (board[selection[i]].kind == 102) {
                itemIndex = selection[i];
            }
        }
        for (int i = 0; i < selectionCount; i++) {
            if ((board[selection[i]].kind > 0) && (board[selection[i]].kind <= 8)) {
                color = board[selection[i]].kind;
            }
        }
        if ((itemIndex != -1) && (color != -1))
        {
            vibrate(160);
            int order = 1;
            for (int i = 0; i < 56; i++) {
                if (board[i].kind == color) {
                    order++;
                }
            }
            for (int i = 0; i < 56; i++) {
                if (board[i].kind == color)
                {
                    if ((board[i].state != 31) && (board[i].state != 1)) {
                        setTileState(i, 21);
                    }
                    queueState(i, 103, 150);
                    startTileEffect(i, 2, order);
                    order++;
                }
            }
            queueState(itemIndex, 103, 0);
            startTileEffect(itemIndex, 2, order);
            int first = -1;
            for (int i = 0; i < selectionCount; i++) {
                if (board[selection[i]].kind == color) {
                    first = i;
                    break;
                }
            }
            if (first != -1)
            {
                first++;
                boolean found;
                do
                {
                    found = false;
                    for (int i = first; i < selectionCount; i++)
                    {
                        if (board[selection[i]].kind == color) {
                            found = true;
                        }
                        selection[(i - 1)] = selection[i];
                    }
                    if (selectionCount > 0)
                    {
                        selection[(selectionCount - 1)] = -1;
                        selectionCount--;
                    }
                } while (found);
            }
            removeFromSelection(itemIndex);
        }
    }

    // Item 103: clears the item's whole row and column
    private static void useCrossItem()
    {
        vibrate(160);
        int pos;
        for (pos = 0; (pos < selectionCount) && (board[selection[pos]].kind != 103); pos++) {}
        int center = selection[pos];
        int col = center % 7;
        int row = center / 7;
        for (int k = 0; k < 7; k++)
        {
            int tile = center - col + k;
            if ((board[tile].state != 1) && (board[tile].kind != 103)) {
                setTileState(tile, 103);
            }
            if (tile != center)
            {
                if (board[tile].kind == 103)
                {
                    if ((board[tile].state == 101) && (findInSelection(tile) == -1))
                    {
                        selection[selectionCount] = tile;
                        selectionCount++;
                        setTileState(tile, 102);
                    }
                }
                else
                {
                    int selIndex = findInSelection(tile);
                    if (selIndex != -1) {
                        removeFromSelection(selIndex);
                    } else if ((tile == itemTile) && (board[itemTile].kind == 104)) {
                        endTimeItem();
                    }
                }
            }
        }
        for (int k = 0; k < 8; k++)
        {
            int tile = center - row * 7 + k * 7;
            if ((board[tile].state != 1) && (board[tile].kind != 103)) {
                setTileState(tile, 103);
            }
            if (tile != center)
            {
                if (board[tile].kind == 103)
                {
                    if ((board[tile].state == 101) && (findInSelection(tile) == -1))
                    {
                        selection[selectionCount] = tile;
                        selectionCount++;
                        setTileState(tile, 102);
                    }
                }
                else
                {
                    int selIndex = findInSelection(tile);
                    if (selIndex != -1) {
                        removeFromSelection(selIndex);
                    } else if ((tile == itemTile) && (board[itemTile].kind == 104)) {
                        endTimeItem();
                    }
                }
            }
        }
        setTileState(center, 103);
        removeFromSelection(findInSelection(center));
    }

    private static void useTimeBonus()
    {
        int pos;
        for (pos = 0; (pos < selection.length) && (board[selection[pos]].kind != 104); pos++) {}
        activeEffect = 104;
        itemStartTime = clockMs;
        itemDuration = 6000;
        itemTile = selection[pos];
        removeFromSelection(pos);
    }

    private static void endTimeItem()
    {
        setTileState(itemTile, 103);
        timerStart += clockMs - itemStartTime;
        resetEffect();
    }

    private static void useReveal()
    {
        int pos;
        for (pos = 0; (pos < selection.length) && (board[selection[pos]].kind != 105); pos++) {}
        for (int i = 0; i < board.length; i++) {
            if ((board[i].state != 33) && (board[i].state != 22))
            {
                if (board[i].queuedState == 22)
                {
                    board[i].queuedState = 0;
                    board[i].queueStart = 0;
                    board[i].queueDelay = 0;
                    board[i].selectable = true;
                }
                else if ((board[i].state == 4) && (board[i].savedState != 101) && (board[i].savedState != 102))
                {
                    board[i].savedState = 21;
                }
            }
            else
            {
                setTileState(i, 21);
            }
        }
        queueState(selection[pos], 103, 6000);
        board[selection[pos]].selectable = false;
        activeEffect = 105;
        itemStartTime = clockMs;
        itemDuration = 6000;
        itemTile = selection[pos];
        removeFromSelection(pos);
    }

    private static void endReveal()
    {
        for (int i = 0; i < 56; i++) {
            if (findInSelection(i) == -1)
            {
                if (board[i].state == 31) {
                    setTileState(i, 22);
                } else if ((board[i].state != 21) && ((board[i].state != 4) || (board[i].savedState != 31))) {
                    if ((board[i].state == 5) && (board[i].kind > 0) && (board[i].kind <= 8))
                    {
                        board[i].queuedState = 0;
                        board[i].queueStart = 0;
                        board[i].queueDelay = 0;
                    }
                } else {
                    queueState(i, 22, 0);
                }
            }
        }
        setTileState(itemTile, 103);
    }

    private static void useCollector()
    {
        int pos;
        for (pos = 0; (pos < selectionCount) && (board[selection[pos]].kind != 106); pos++) {}
        itemTile = selection[pos];
        removeFromSelection(pos);
        activeEffect = 106;
        itemStartTime = clockMs;
    }

    private static void endCollector()
    {
        setTileState(itemTile, 103);
        boolean[] counted = new boolean[selectionCount];
        for (int i = 0; i < selectionCount; i++) {
            counted[i] = false;
        }
        for (int i = 0; i < selectionCount; i++) {
            if (!counted[i])
            {
                int same = 1;
                int kind = board[selection[i]].kind;
                for (int j = i + 1; j < selectionCount; j++) {
                    if (board[selection[j]].kind == kind)
                    {
                        setTileState(selection[j], 1);
                        same++;
                        counted[j] = true;
                    }
                }
                if (same > 1)
                {
                    if (same % 2 != 0) {
                        comboLength += (same >> 1) + 1;
                    } else {
                        comboLength += same >> 1;
                    }
                    pairsLeft -= same >> 1;
                    addPoints(1, comboLength);
                    setTileState(selection[i], 1);
                }
                else
                {
                    setTileState(selection[i], 22);
                }
            }
        }
        dropSelection(selectionCount);
    }

    private static void cancelCollector()
    {
        setTileState(itemTile, 101);
        for (int i = 0; i < selectionCount; i++) {
            setTileState(selection[i], 33);
        }
        dropSelection(selectionCount);
        resetEffect();
    }

    private static void useLock()
    {
        int pos;
        for (pos = 0; (pos < selection.length) && (board[selection[pos]].kind != 107); pos++) {}
        activeEffect = 107;
        itemStartTime = clockMs;
        itemDuration = 4000;
        itemTile = selection[pos];
        removeFromSelection(pos);
    }

    private static void endLock()
    {
        setTileState(itemTile, 103);
        boolean[] counted = new boolean[selectionCount];
        for (int i = 0; i < selectionCount; i++) {
            counted[i] = false;
        }
        for (int i = 0; i < selectionCount; i++) {
            if (!counted[i])
            {
                int same = 1;
                int kind = board[selection[i]].kind;
                for (int j = i + 1; j < selectionCount; j++) {
                    if (board[selection[j]].kind == kind)
                    {
                        setTileState(selection[j], 1);
                        same++;
                        counted[j] = true;
                    }
                }
                if (same > 1)
                {
                    if (same % 2 != 0) {
                        comboLength += (same >> 1) + 1;
                    } else {
                        comboLength += same >> 1;
                    }
                    pairsLeft -= same >> 1;
                    addPoints(1, comboLength);
                    setTileState(selection[i], 1);
                }
                else
                {
                    setTileState(selection[i], 22);
                }
            }
        }
        dropSelection(selectionCount);
    }

    private static void cancelLock()
    {
        setTileState(itemTile, 101);
        for (int i = 0; i < selectionCount; i++) {
            setTileState(selection[i], 22);
        }
        dropSelection(selectionCount);
        resetEffect();
    }

    private static void useJoker()
    {
        int pos;
        for (pos = 0; (pos < selection.length) && (board[selection[pos]].kind != 108); pos++) {}
        setTileState(selection[pos], 103);
        removeFromSelection(pos);
    }

    private static void startNextStage()
    {
        redrawPending = true;
        cursorCol = 0;
        cursorRow = 0;
        playTime = clockMs;
        resetTimer();
        comboLength = 0;
        startLevel(true);
        resetItems();
        resetAnimations();
        fillBoard();
        enterState(3);
    }

    private static void resetItems() {
        resetEffect();
        clearSelection();
    }

    private static void resetAnimations() {
        topRowOccupied = false;
        shaking = false;
        warningActive = false;
        warningSweepPos = 0;
        comboShown = false;
    }

    // startLevel(true) has filled the board and the incoming row already
    private static void fillBoard() {
    }

    private static void finishStage()
    {
        if (gameMode == 2)
        {
            addPoints(3, gaugeValue);
            displayScore = currentScore;
        }
        if ((!adventureMode) && (levelNumber == 12))
        {
            saveStageProgress(gameMode, 0);
            switch (gameMode)
            {
            case 1: 
                pendingMessages[26] = 1;
                achievement3Met = true;
                returnToAchievement(3);
                pendingMessages[26] = 1;
                break;
            case 2: 
                achievement5Met = true;
                returnToAchievement(5);
                pendingMessages[27] = 1;
                break;
            case 3: 
                achievement6Met = true;
                returnToAchievement(6);
                pendingMessages[28] = 1;
                break;
            case 4: 
                achievement7Met = true;
                returnToAchievement(7);
                pendingMessages[29] = 1;
                break;
            default: 
                break;
            }
            enterState(8);
        }
        else
        {
            int score = currentScore;
            if (gameMode != 2)
            {
                int cleared = 0;
                for (int i = 0; i < 56; i++) {
                    if (board[i].state == 1) {
                        cleared++;
                    }
                }
                score += perCellBonus * cleared;
            }
            if (adventureMode)
            {
                newRecord = false;
                if (savedValues[30 + (chapter << 3) + campaignStage] < score)
                {
                    savedValues[30 + (chapter << 3) + campaignStage] = score;
                    newRecord = true;
                }
                boolean chapterDone;
                if ((savedBytes[0] == chapter) && (savedBytes[campaignStage + 1] != 1))
                {
                    savedBytes[campaignStage + 1] = 1;
                    boolean allDone = true;
                    for (int i = 0; i < 8; i++) {
                        if (savedBytes[i + 1] == 0)
                        {
                            allDone = false;
                            break;
                        }
                    }
                    if (allDone)
                    {
                        if (savedBytes[0] < 5)
                        {
                            savedBytes[0]++;
                            if (savedBytes[13] < savedBytes[0]) {
                                savedBytes[13] = savedBytes[0];
                            }
                            for (int i = 0; i < 8; i++) {
                                savedBytes[i + 1] = 0;
                            }
                        }
                        chapterDone = true;
                    }
                    else
                    {
                        chapterDone = false;
                    }
                }
                else
                {
                    chapterDone = false;
                }
                if (chapterDone)
                {
                    if (chapter == 5)
                    {
                        achievement11Met = true;
                        bonusUnlocked = true;
                        returnToAchievement(11);
                        pendingMessages[30] = 1;
                    }
                    else
                    {
                        returnMenu = 2;
                        chapterCursor = selectedChapter = chapter + 1;
                        selectedStage = 0;
                        actionTimer = 0;
                        clearMessageStates();
                    }
                    pendingMessages[53] = 1;
                }
                announceNewBest = newRecord;
            }
            else
            {
                saveStageProgress(gameMode, levelNumber);
                savedValues[18 + gameMode] = score;
                levelNumber++;
            }
            enterState(6);
        }
        if (adventureMode) {
            scoreResetPending = true;
        }
    }

    private static void queueIntroMessages()
    {
        if ((gameMode != 2) && markSeen(21)) {
            pendingMessages[8] = 1;
        }
        if (markSeen(20)) {
            pendingMessages[7] = 1;
        }
        if ((gameMode == 1) && markSeen(22)) {
            pendingMessages[9] = 1;
        }
        if ((gameMode == 2) && markSeen(23)) {
            pendingMessages[10] = 1;
        }
        if ((gameMode == 3) && markSeen(24)) {
            pendingMessages[11] = 1;
        }
        if ((gameMode == 4) && markSeen(25)) {
            pendingMessages[12] = 1;
        }
        if (adventureMode)
        {
            if ((chapter == 0) && markSeen(14)) {
                pendingMessages[1] = 1;
            }
            if ((chapter == 1) && markSeen(15)) {
                pendingMessages[2] = 1;
            }
            if ((chapter == 2) && markSeen(16)) {
                pendingMessages[3] = 1;
            }
            if ((chapter == 3) && markSeen(17)) {
                pendingMessages[4] = 1;
            }
            if ((chapter == 4) && markSeen(18)) {
                pendingMessages[5] = 1;
            }
            if ((chapter == 5) && markSeen(19)) {
                pendingMessages[6] = 1;
            }
        }
    }

    private static void queueGoalMessage()
    {
        if (adventureMode)
        {
            switch (gameMode)
            {
            case 1: 
                pendingMessages[44] = 1;
                return;
            case 2: 
                pendingMessages[45] = 1;
                return;
            case 3: 
                pendingMessages[46] = 1;
                return;
            case 4: 
                pendingMessages[47] = 1;
                break;
            default: 
                break;
            }
            return;
        }
        switch (gameMode)
        {
        case 1: 
            pendingMessages[48] = 1;
            return;
        case 2: 
            pendingMessages[49] = 1;
            return;
        case 3: 
            pendingMessages[50] = 1;
            return;
        case 4: 
            pendingMessages[51] = 1;
            break;
        default: 
            break;
        }
    }

    private static void queueSpecialTileIntros()
    {
        int count = specialItemCount(gameMode, levelNumber - 1);
        for (int i = 0; i < count; i++) {
            if ((gameMode == 3 ? (34 != i + 31) && (35 != i + 31) && (37 != i + 31) && (36 != i + 31) : gameMode != 2) && markSeen(i + 44)) {
                pendingMessages[i + 31] = 1;
            }
        }
    }

    private static void queueBonusTileIntros()
    {
        int count = bonusItemCount(gameMode, levelNumber - 1);
        for (int i = 0; i < count; i++) {
            if ((gameMode != 2) && markSeen(i + 52)) {
                pendingMessages[i + 39] = 1;
            }
        }
    }

    private static int randomElement(int[] values)
    {
        int length = values.length;
        return values[nextRandom() % length];
    }

    // Gems are numbered from 1, special items from 101, bonus items from 201
    private static void initTileBag(int mode)
    {
        if (poolsBuilt)
        {
            gemBag = null;
            specialBag = null;
            itemPool = null;
        }
        int stageIndex = levelNumber - 1;
        int gemCount = levelTable(mode)[stageIndex * 8 + 3];
        int specialCount = specialItemCount(mode, levelNumber - 1);
        int bonusCount = bonusItemCount(mode, levelNumber - 1);
        int gemPos = 0;
        int specialPos = 0;
        int itemPos = 0;
        gemBag = new int[gemCount];
        specialBag = new int[specialCount];
        itemPool = new int[specialCount + bonusCount];
        poolsBuilt = true;
        for (int i = 0; i < gemCount; i++)
        {
            gemBag[gemPos] = i + 1;
            gemPos++;
        }
        for (int i = 0; i < specialCount; i++)
        {
            itemPool[itemPos] = i + 101;
            itemPos++;
            specialBag[specialPos] = i + 101;
            specialPos++;
        }
        for (int i = 0; i < bonusCount; i++)
        {
            itemPool[itemPos] = i + 201;
            itemPos++;
        }
    }

    private static void deselectItems()
    {
        for (int i = 0; i < 56; i++) {
            if (board[i].state == 102) {
                setTileState(i, 101);
            }
        }
    }

    private static void recordStats(boolean cleared)
    {
        int seconds = (clockMs - playStartTime) / 1000;
        savedValues[14] += seconds;
        if (cleared) {
            savedValues[15]++;
        }
        savedValues[16] += tilesTurned;
        savedValues[17] += achievement4Count;
    }

    private static void collapseBoard()
    {
        for (int i = 0; i < 56; i++)
        {
            if (board[i].state != 1)
            {
                if ((board[i].kind > 0) && (board[i].kind <= 8))
                {
                    if ((board[i].state != 31) && (board[i].state != 21)) {
                        setTileState(i, 33);
                    }
                }
                else
                {
                    setTileState(i, 101);
                }
                queueState(i, 0, 0);
                board[i].savedState = 0;
            }
            board[i].offsetX = 0;
            board[i].offsetY = 0;
            board[i].shakeX = 0;
            board[i].shakeY = 0;
            queueState(i, 0, 0);
            board[i].savedState = 0;
        }
        // move cleared cells to the top of each column
        for (int col = 0; col < 7; col++) {
            for (int row = 7; row > 0; row--) {
                if ((board[row * 7 + col].state == 1) && (board[(row - 1) * 7 + col].state != 1)) {
                    for (int r = row; r > 0; r--)
                    {
                        int lower = r * 7 + col;
                        int upper = (r - 1) * 7 + col;
                        if ((board[lower].state == 1) && (board[upper].state != 1))
                        {
                            Tile emptyTile = board[lower];
                            board[lower] = board[upper];
                            board[upper] = emptyTile;
                        }
                    }
                }
            }
        }
    }

    private static void updateShake()
    {
        boolean topOccupied = false;
        boolean anyShake = false;
        for (int col = 0; col < 7; col++) {
            if (board[col].state != 1)
            {
                shakeColumn(col, 2);
                topOccupied = true;
                anyShake = true;
                if (!topRowOccupied) {
                    topRowOccupied = true;
                }
            }
            else
            {
                if (board[col + 7].state == 1)
                {
                    for (int i = col; i < 56; i += 7)
                    {
                        board[i].shakeDuration = 0;
                        board[i].shakeX = 0;
                        board[i].shakeY = 0;
                    }
                    continue;
                }
                anyShake = true;
                shakeColumn(col, 1);
            }
        }
        if ((!topOccupied) && topRowOccupied) {
            topRowOccupied = false;
        }
        if (anyShake && (!shaking)) {
            shaking = true;
        }
        if (!anyShake) {
            shaking = false;
        }
    }

    private static void shakeColumn(int col, int mode)
    {
        for (int i = col; i < 56; i += 7)
        {
            if (board[i].shakeDuration == 0) {
                startShake(i, 500);
            }
            int interval = 50;
            if (mode == 1) {
                interval = 150;
            }
            if (clockMs - board[i].shakeStart > interval) {
                startShake(i, 500);
            }
            if (board[i].shakeStart == clockMs)
            {
                int amount = nextRandom() % 2;
                if (tileSize > 11) {
                    amount++;
                }
                int direction = nextRandom() % 8;
                board[i].shakeX = 0;
                board[i].shakeY = 0;
                switch (direction)
                {
                case 0: 
                    board[i].shakeX = (amount * -1);
                    break;
                case 1: 
                    board[i].shakeX = amount;
                    break;
                case 2: 
                    board[i].shakeY = amount;
                    break;
                case 3: 
                    board[i].shakeY = (amount * -1);
                    break;
                case 4: 
                    board[i].shakeX = (amount * -1);
                    board[i].shakeY = amount;
                    break;
                case 5: 
                    board[i].shakeX = amount;
                    board[i].shakeY = amount;
                    break;
                case 6: 
                    board[i].shakeX = amount;
                    board[i].shakeY = (amount * -1);
                    break;
                case 7: 
                    board[i].shakeX = (amount * -1);
                    board[i].shakeY = (amount * -1);
                    break;
                default: 
                    break;
                }
            }
        }
    }

    private static int comboTierFor(int combo)
    {
        int tier = 0;
        switch (combo)
        {
        case 1: 
            break;
        case 2: 
            tier = 2;
            break;
        case 3: 
            tier = 3;
            break;
        case 4: 
            tier = 4;
            break;
        case 5: 
        case 6: 
        case 7: 
        case 8: 
        case 9: 
        case 10: 
            tier = nextRandom() % 3 + 1 + 4;
            break;
        default: 
            if (combo > 10) {
                tier = nextRandom() % 3 + 1 + 4;
            }
            break;
        }
        return tier;
    }

    private static int getCursorTile()
    {
        return cursorRow * 7 + cursorCol;
    }

    private static void startChain() {
        chainTime = clockMs;
        chainActive = true;
        for (int i = 0; i < selectionCount; ++i) {
            board[selection[i]].selectable = false;
        }
        chainLength = selectionCount;
    }

    private static void resolveChain() {
        if (selectionCount == 0) {
            return;
        }
        int kind = board[selection[0]].kind;
        int matched = 0;
        for (int i = 0; i < selectionCount; ++i) {
            if (board[selection[i]].kind != kind) continue;
            if (board[selection[i]].state == 21) {
                queueState(selection[i], 1, 0);
            } else {
                queueState(selection[i], 1, 150);
            }
            ++matched;
            board[selection[i]].selectable = false;
        }
        int pairs = matched >> 1;
        if (matched % 2 != 0) {
            comboLength += pairs + 1;
        } else {
            comboLength += pairs;
        }
        int comboTier = comboTierFor(comboLength);
        int points = comboLength;
        if (matched > 2) {
            points += pairs;
        }
        addPoints(1, points);
        pairsLeft -= pairs;
        if (kind == 2) {
            achievement8Count += pairs << 1;
        } else if (kind == 3) {
            achievement10Count += pairs << 1;
        } else if (kind == 1) {
            achievement9Count += pairs << 1;
        }
        if (matched >= 5) {
            achievement12Met = true;
        }
        if (comboLength > 1) {
            showComboMessage(comboLength, comboTier);
        }
        dropSelection(matched);
        chainActive = false;
        chainLength = 0;
        if (matched > 2) {
            comboShown = true;
            comboKind = kind;
            comboSize = matched;
            chainTime = playTime;
        }
    }

    private static boolean allSameKind() {
        if (selectionCount == 0) {
            return false;
        }
        int kind = board[selection[0]].kind;
        for (int i = 1; i < selectionCount; ++i) {
            if (board[selection[i]].kind != kind) {
                return false;
            }
        }
        return true;
    }

    private static int countPairs() {
        if (selectionCount == 0) {
            return 0;
        }
        int kind = board[selection[0]].kind;
        int matched = 0;
        for (int i = 0; i < selectionCount; ++i) {
            if (board[selection[i]].kind == kind) {
                ++matched;
            }
        }
        return matched >> 1;
    }

    private static void spawnCascadeTiles() {
        int timePassed = clockMs - cascadeTimer;
        int steps = timePassed / 50;
        int column = -1;
        for (int step = 0; step < steps; ++step) {
            for (int i = 0; i < columnFillStates.length; ++i) {
                if (columnFillStates[i] == 0) {
                    column = i;
                    break;
                }
            }
            if (column == -1) {
                return;
            }
            // search the column for an empty cell, from row 7 up to row 0
            int emptyCell = -1;
            for (int row = 7; row >= 0; --row) {
                int index = row * 7 + column;
                if (board[index].state == 1) {
                    emptyCell = index;
                    break;
                }
            }
            if (emptyCell != -1) {
                board[emptyCell].kind = 501;
                setTileState(emptyCell, 21);
            } else {
                columnFillStates[column] = 1;
            }
        }
        if (steps > 0) {
            cascadeTimer = clockMs - (timePassed - steps * 50);
        }
    }

    private static void flipHiddenTiles() {
        int elapsed = clockMs - lastTime;
        int steps = elapsed / 50;
        for (int step = 0; step < steps; ++step) {
            int found = -1;
            search:
            for (int column = 0; column < 7; ++column) {
                for (int row = 7; row >= 0; --row) {
                    int index = row * 7 + column;
                    if (board[index].state == 33) {
                        found = index;
                        break search;
                    }
                }
            }
            if (found != -1) {
                setTileState(found, 21);
            }
        }
        if (steps > 0) {
            lastTime = clockMs - (elapsed - steps * 50);
        }
    }

    private static boolean tryClearColumn() {
        int column = -1;
        int clearedColumns = 0;
        for (int i = 0; i < columnFillStates.length; ++i) {
            if (columnFillStates[i] == 1) {
                column = i;
                break;
            }
            if (columnFillStates[i] == 2) {
                ++clearedColumns;
            }
        }
        if (clearedColumns == 7) {
            return true;
        }
        if (column == -1) {
            return false;
        }
        for (int row = 7; row >= 0; --row) {
            int index = row * 7 + column;
            if (board[index].kind == 501 && board[index].state != 31) {
                return false;
            }
        }
        columnFillStates[column] = 2;
        for (int row = 7; row >= 0; --row) {
            int index = row * 7 + column;
            if (board[index].kind == 501) {
                addPoints(2, 1);
                setTileState(index, 1);
            }
        }
        displayScore = currentScore;
        return false;
    }

    private static void showComboMessage(int combo, int tier) {
        replacePlaceholder(strings[168], new StringBuffer().append(combo).toString(), 1);
        switch (tier) {
            case 2: {
                replacePlaceholder(strings[168], new StringBuffer().append(combo).toString(), 1);
                return;
            }
            case 3: {
                replacePlaceholder(strings[169], new StringBuffer().append(combo).toString(), 1);
                return;
            }
            case 4: {
                replacePlaceholder(strings[170], new StringBuffer().append(combo).toString(), 1);
                return;
            }
            case 5: {
                replacePlaceholder(strings[171], new StringBuffer().append(combo).toString(), 1);
                return;
            }
            case 6: {
                replacePlaceholder(strings[172], new StringBuffer().append(combo).toString(), 1);
                return;
            }
            case 7: {
                replacePlaceholder(strings[173], new StringBuffer().append(combo).toString(), 1);
                return;
            }
            case 8: {
                replacePlaceholder(strings[174], new StringBuffer().append(combo).toString(), 1);
                break;
            }
            default:
                break;
        }
    }

    private static void updateWarningSweep() {
        if (gaugeValue < 5) {
            warningActive = false;
            warningSweepPos = 0;
            return;
        }
        if (warningActive) {
            if (clockMs - warningStepTime >= 80) {
                ++warningSweepPos;
                warningStepTime = clockMs;
                if (warningSweepPos > gaugeValue) {
                    warningSweepPos = 0;
                }
            }
            return;
        }
        warningActive = true;
        warningStepTime = clockMs;
        warningSweepPos = 0;
        warningFrameCount = 5;
    }

    private static void drawWarningSweep() {
        int frameOffset = 0;
        int y = queueRowY;
        if (boardFlipped) {
            y = boardOffsetY + (tileSize >> 1) - 1 - (tileSize >> 2);
        }
        for (int frame = warningSweepPos; frame >= 0; --frame) {
            drawIcon(frameOffset + 45, previewX + cellXPositions[frame], y, 3, 0);
            ++frameOffset;
            if (frameOffset >= warningFrameCount) {
                frameOffset = 0;
            }
        }
    }

    private static void writeQuickSave() {
        int savedChapter = 0;
        int savedMode;
        int savedLevel;
        if (adventureMode) {
            savedMode = 100;
            savedLevel = campaignStage;
            savedChapter = chapter;
        } else {
            savedMode = gameMode;
            savedLevel = levelNumber - 1;
        }
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(saveBuffer);
            saveWriter.writeInt(savedMode);
            saveWriter.writeInt(savedLevel);
            saveWriter.writeInt(savedChapter);
            byte[] data = saveBuffer.toByteArray();
            saveBuffer = null;
            saveWriter = null;
            writeRecord("quicksave", data);
        }
        catch (Exception exception) {
        }
    }

    private static boolean selectionHasKind(int kind) {
        for (int i = 0; i < selectionCount; ++i) {
            if (board[selection[i]].kind == kind) {
                return true;
            }
        }
        return false;
    }

    private static void startLevel(boolean keepCursor) {
        if (scoreResetPending) {
            currentScore = 0;
            scoreResetPending = false;
        }
        comboLength = 0;
        playTime = clockMs;
        if (gameMode == 3) {
            tilesTurnedSinceRow = 0;
        } else {
            resetTimer();
        }
        if (gameMode == 4) {
            flipInterval = 17000;
            lastFlipTime = clockMs;
        }
        int level = levelNumber - 1;
        if (gameMode == 3) {
            turnLimit = levelTable(3)[level * 8];
        } else {
            intervalMs = levelTable(gameMode)[level * 8] * 1000;
        }
        emptyRowCount = 8 - levelStartRows(gameMode, levelNumber - 1);
        pairsLeft = levelPairCount(gameMode, levelNumber - 1);
        pointsPerPair = levelTable(gameMode)[level * 8 + 6];
        if (gameMode == 2) {
            pointsPerSecond = levelCardPoints(gameMode, levelNumber - 1);
        } else {
            perCellBonus = levelCardPoints(gameMode, levelNumber - 1);
        }
        cursorCol = 0;
        cursorRow = 0;
        if (gameMode == 2) {
            int emptyCount = emptyRowCount * 7;
            int[] placed = new int[56];
            initTileBag(2);
            for (int i = 0; i < 56; ++i) {
                if (i < emptyCount) {
                    initTile(board[i], 0, 1, 0, 0);
                } else if (placed[i] == 0) {
                    int kind = randomElement(gemBag);
                    initTile(board[i], kind, 33, clockMs, 0);
                    placed[i] = 1;
                    // place the matching partner at a free cell further on
                    int range = 56 - i - 3;
                    int offset;
                    do {
                        offset = nextRandom() % range + 1;
                    } while (placed[offset + i] != 0);
                    initTile(board[offset + i], kind, 33, clockMs, 0);
                    placed[offset + i] = 1;
                }
            }
            boardFlipped = false;
            resetAchievementTracking();
        } else {
            int emptyCount = 56 - levelStartRows(gameMode, levelNumber - 1) * 7;
            for (int i = 0; i < emptyCount; ++i) {
                initTile(board[i], 0, 1, 0, 0);
            }
            initTileBag(gameMode);
            for (int i = emptyCount; i < 56; ++i) {
                int kind = randomElement(gemBag);
                boolean special = false;
                if (specialBag.length > 0 && itemPool.length > 0 && nextRandom() % 10 == 0) {
                    special = true;
                }
                int type;
                if (special && i < 49) {
                    kind = randomElement(itemPool);
                    type = 101;
                } else if (special) {
                    kind = randomElement(specialBag);
                    type = 101;
                } else {
                    type = 33;
                }
                if (gameMode == 3) {
                    if (kind == 104) {
                        kind = 101;
                    } else if (kind == 105) {
                        kind = 102;
                    } else if (kind == 106) {
                        kind = 103;
                    } else if (kind == 107) {
                        kind = 103;
                    }
                }
                initTile(board[i], kind, type, clockMs, 0);
            }
            fillIncomingRow();
            boardFlipped = false;
            resetAchievementTracking();
            chainActive = false;
            chainLength = 0;
            chainTime = 0;
        }
        if (!keepCursor) {
            resetCursorToStart();
            resetFlags();
        }
    }

    private static void resetFlags() {
        resetItems();
        chainActive = false;
        chainLength = 0;
        chainTime = 0;
    }

    private static void submitHighScore(boolean finished) {
        int score;
        if (adventureMode) {
            score = getCampaignScore();
        } else {
            score = currentScore;
        }
        int category = 0;
        switch (gameMode) {
            case 1: {
                category = 0;
                break;
            }
            case 2: {
                category = 1;
                break;
            }
            case 3: {
                category = 2;
                break;
            }
            case 4: {
                category = 3;
                break;
            }
            default:
                break;
        }
        if (adventureMode) {
            category = 4;
        }
        if (recordTable != category || recordValues == null) {
            loadRecords(category);
        }
        int rank = -1;
        for (int i = 0; i < 10; ++i) {
            if (score > recordValues[i]) {
                rank = i;
                break;
            }
        }
        if (rank > -1) {
            String defaultName = loadPlayerName();
            nameEntryActive = true;
            String name = inputString(strings[131], defaultName, 125, 8);
            nameEntryActive = false;
            if (name.equals("")) {
                name = loadPlayerName();
            }
            try {
                saveBuffer = new ByteArrayOutputStream();
                saveWriter = new DataOutputStream(saveBuffer);
                saveWriter.writeUTF(name);
                byte[] data = saveBuffer.toByteArray();
                saveBuffer = null;
                saveWriter = null;
                writeRecord("defaultname", data);
            }
            catch (Exception exception) {
            }
            insertRecord(category, name, score, 0, 0, null);
        }
    }

    private static boolean isBoardRevealed() {
        int length = board.length;
        for (int i = 0; i < length; ++i) {
            if (board[i].state != 31 && board[i].state != 101 && board[i].state != 1) {
                return false;
            }
        }
        return true;
    }

    private static void fillIncomingRow() {
        for (int i = 0; i < 7; ++i) {
            int kind = randomElement(gemBag);
            boolean special = false;
            if (specialBag.length > 0 && itemPool.length > 0 && nextRandom() % 10 == 0) {
                special = true;
            }
            int type;
            if (special) {
                kind = randomElement(specialBag);
                type = 101;
            } else {
                type = 33;
            }
            if (gameMode == 3) {
                if (kind == 104) {
                    kind = 101;
                } else if (kind == 105) {
                    kind = 102;
                } else if (kind == 106) {
                    kind = 103;
                } else if (kind == 107) {
                    kind = 103;
                }
            }
            initTile(incomingCells[i], kind, type, clockMs, 0);
        }
    }

    private static void updateCursorBounce() {
        int value = interpolateCurve(clockMs - cursorBounceStart, cursorBounceCurve);
        cursorPulse = 4 * (value >> 8);
        if (value == 0) {
            cursorBounceStart = clockMs;
        }
    }

    private static void resetCursorToStart() {
        cursorCol = 3;
        cursorRow = 0;
    }

    private static void moveCursorTo(int index) {
        cursorCol = index % 7;
        cursorRow = index / 7;
    }

    private static void moveDown() {
        int index = moveCursor(cursorRow * 7 + cursorCol, 3);
        cursorCol = index % 7;
        cursorRow = index / 7;
    }

    private static void moveUp() {
        int index = moveCursor(cursorRow * 7 + cursorCol, 4);
        cursorCol = index % 7;
        cursorRow = index / 7;
    }

    private static void snapCursorToTile() {
        int index = cursorRow * 7 + cursorCol;
        if (isBoardEmpty() || board[index].state != 1) {
            return;
        }
        int rows = 8 - cursorRow;
        int target = -1;
        for (int i = 0; i < rows; ++i) {
            // look left from the cursor column, then right of it
            for (int col = cursorCol; col >= 0 && (target = findFreeNeighbor((cursorRow + i) * 7 + col)) == -1; --col) {
            }
            if (target != -1) {
                break;
            }
            for (int col = cursorCol + 1; col < 7 && (target = findFreeNeighbor((cursorRow + i) * 7 + col)) == -1; ++col) {
            }
            if (target != -1) {
                break;
            }
        }
        if (target != -1) {
            cursorCol = target % 7;
            cursorRow = target / 7;
        }
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return random.nextInt() & Integer.MAX_VALUE;
    }

    private static void startChapterStage(int chapterIndex, int stage) {
        returnMenu = 1;
        campaignStages = readIntArray(0, 102, 384, null);
        gameMode = campaignStageMode(chapterIndex, stage);
        levelNumber = campaignStageLevel(chapterIndex, stage);
        scoreResetPending = true;
        adventureMode = true;
        chapter = chapterIndex;
        campaignStage = stage;
        leavingMenu = true;
    }

    private static void startQuickPlayLevel(int mode, int level) {
        returnToModeMenu(mode);
        scoreResetPending = true;
        adventureMode = false;
        gameMode = mode;
        levelNumber = level + 1;
        if (levelNumber == 1) {
            savedValues[mode + 18] = 0;
        }
        leavingMenu = true;
    }

    private static void loadGameAssets() {
        tablePrimary = readIntArray(0, 486, 384, null);
        levelTableMode2 = readIntArray(0, 870, 384, null);
        levelTableMode3 = readIntArray(0, 1254, 384, null);
        levelTableMode4 = readIntArray(0, 1638, 384, null);
        bonusUnlocked = false;
        cellXPositions = new int[56];
        cellYPositions = new int[56];
        for (int i = 0; i < 56; ++i) {
            cellXPositions[i] = (tileSize >> 1) + i % 7 * tileSize;
            cellYPositions[i] = (tileSize >> 1) + i / 7 * tileSize;
        }
        loadImageGroup(2);
        loadStrings(3);
        tileDrawOrder = new int[56];
        if (adventureMode) {
            loadImageGroup(3 + chapter);
        }
        restartRequested = false;
        if (gameMode == 0) {
            gameMode = 1;
        }
        board = new Tile[56];
        for (int i = 0; i < 56; ++i) {
            board[i] = new Tile();
        }
        incomingCells = new Tile[7];
        for (int i = 0; i < 7; ++i) {
            incomingCells[i] = new Tile();
        }
        pressedTile = -1;
        poolsBuilt = false;
        enterState(1);
        selection = new int[56];
        selectionCount = 0;
        animationTable = readIntArray(0, 2078, 344, null);
        animStarts = new int[40];
        // each -1 marks a section start; the marker slot gets the length of the previous section
        int previous = -1;
        int sections = 0;
        int i;
        for (i = 0; i < animationTable.length; ++i) {
            if (animationTable[i] == -1) {
                if (previous != -1) {
                    animationTable[previous] = i - previous - 2;
                }
                animStarts[sections] = i;
                ++sections;
                previous = i;
            }
        }
        animationTable[previous] = i - previous - 2;
        bounceCurve = readIntArray(0, 2022, 28, null);
        cursorBounceCurve = readIntArray(0, 2050, 28, null);
        columnFillStates = new int[7];
        messageAnimating = false;
        redrawPending = true;
        startLevel(false);
        dataTable[300] = 2;
        dataTable[384] = 2;
        quitRequested = false;
        dataTable[284] = 2;
    }

    private static void unloadGameAssets() {
        if (adventureMode) {
            unloadImageGroup(3 + chapter);
        }
        if (adventureMode) {
            campaignStages = null;
        }
        tablePrimary = null;
        levelTableMode2 = null;
        levelTableMode3 = null;
        levelTableMode4 = null;
        clearStrings(3);
        unloadImageGroup(2);
        tileDrawOrder = null;
        cellXPositions = null;
        cellYPositions = null;
        for (int i = 0; i < 56; ++i) {
            board[i] = null;
        }
        for (int i = 0; i < 7; ++i) {
            incomingCells[i] = null;
        }
        board = null;
        incomingCells = null;
        dataTable[300] = 0;
        dataTable[384] = 0;
        releaseLevelData();
        dataTable[284] = 0;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    private static void layoutText(int drawFont, int measureFont, String text, int width, int height, boolean save, boolean centered) {
        topLine = 0;
        lineCount = 0;
        scrollPos = 0;
        startScroll(0, 0);
        int lastRefresh = (int) System.currentTimeMillis();
        layoutReady = false;
        if (save) {
            savedDrawFont = drawFont;
            savedMeasureFont = measureFont;
            savedTextWidth = width;
            savedTextHeight = height;
            savedText = text;
            savedCentered = centered;
        }
        currentDrawFont = drawFont;
        laidOutText = null;
        laidOutText = text;
        visibleHeight = height;
        wordRecordCount = 0;
        scrollLineCount = 0;
        maxLineWidth = 0;
        int wordPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int charHeight = getFontHeight(measureFont);
        int spaceWidth = getStringWidth(measureFont, " ");
        int lineHeight = 0;
        // 0 = left, 1 = right, 2 = centre
        int align = centered ? 2 : 0;
        lineOffsets[0] = 0;
        int lineIndex = 1;
        int cursorX = 0;
        int rightEdge = width;
        int iconPos = 0;
        int wrapLeft = 0;
        int wrapRight = width;
        int floatBottom = -1;
        int iconCenterStart = 0;
        int iconAlignStart = 0;
        int wordWidth = 0;
        int wordCenterStart = 0;
        int alignChanged = 0;
        int wordAlignStart = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int length = text.length();
        while (pos < length) {
            if ((!gameInProgress || !inGame && gameInProgress) && (int) (System.currentTimeMillis() - lastRefresh) > 250) {
                drawSuppressed = true;
                repaintLoading();
                lastRefresh = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            int lineBreak = 0;
            int hardBreak = 0;
            switch (ch) {
                case '\n':
                    if (lineY < floatBottom - lineHeight) {
                        lineY = floatBottom - lineHeight;
                    }
                    floatBottom = -1;
                    lineBreak = 1;
                    hardBreak = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        // tag followed by a decimal code and ':'
                        int tagStart = pos - 1;
                        int code = 0;
                        for (; text.charAt(pos) != ':'; pos++) {
                            code = code * 10 + (text.charAt(pos) - 48);
                        }
                        pos++;
                        if (ch != '\u0019' && ch != '\u001c') {
                            if (ch == '\u001b') {
                                wordRecords[wordPos++] = (short) -(code + 1 + 16383);
                                break;
                            }
                            wordRecords[wordPos++] = (short) -(code + 1);
                            spaceWidth = getStringWidth(measureFont = fontForCode(code), " ");
                            charHeight = getFontHeight(measureFont);
                            if (cursorX == lineStartX) {
                                lineHeight = charHeight;
                            }
                            break;
                        }
                        int packedSize = inlineIconSize(code);
                        int iconWidth = packedSize >> 16 & 0xFFFF;
                        int iconHeight = packedSize & 0xFFFF;
                        if (ch == '\u0019') {
                            // inline icon
                            itemX = cursorX;
                            if ((cursorX += iconWidth) > rightEdge && width >= iconWidth) {
                                pos = tagStart;
                                lineBreak = 1;
                                break;
                            }
                            iconRecords[iconPos++] = (short) code;
                            iconRecords[iconPos++] = (short) itemX;
                            iconRecords[iconPos++] = (short) lineY;
                            iconRecords[iconPos++] = (short) iconHeight;
                            if (lineHeight < iconHeight) {
                                lineHeight = iconHeight;
                            }
                            lineEndX = cursorX;
                            if (pos == length) {
                                lineBreak = 1;
                            }
                            break;
                        }
                        // floating icon, only at the start of a line
                        if (cursorX == 0) {
                            switch (align) {
                                case 0:
                                    itemX = 0;
                                    wrapLeft = iconWidth;
                                    cursorX = iconWidth;
                                    break;
                                case 1:
                                    {
                                        int left = width - iconWidth;
                                        itemX = left;
                                        wrapRight = left;
                                        rightEdge = left;
                                        break;
                                    }
                                case 2:
                                    itemX = (width - iconWidth) / 2;
                                    lineHeight = iconHeight;
                                    lineBreak = 1;
                                    hardBreak = 1;
                                    for (int offset = charHeight; offset < iconHeight; offset += charHeight) {
                                        lineOffsets[lineIndex] = (short) (lineY + offset);
                                        lineIndex++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            lineStartX = cursorX;
                            floatBottom = lineY + iconHeight + 2;
                            iconRecords[iconPos++] = (short) code;
                            iconRecords[iconPos++] = (short) itemX;
                            iconRecords[iconPos++] = (short) lineY;
                            iconRecords[iconPos++] = (short) iconHeight;
                            iconCenterStart = iconPos;
                            iconAlignStart = iconPos;
                            break;
                        }
                        lineBreak = 1;
                        hardBreak = 1;
                        pos = tagStart;
                        break;
                    }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = 1;
                    nextAlign = ch - 20;
                    if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    break;
                case ' ':
                    if (cursorX > lineStartX) {
                        cursorX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;
                default:
                    {
                        pos--;
                        int wordStart = pos;
                        int lastFit = -1;
                        int available = rightEdge - cursorX;
                        int breakAfter = 0;
                        int wrapWidth = wrapRight - wrapLeft;
                        for (; pos <= length; pos++) {
                            int next;
                            if ((next = pos == length ? -1 : text.charAt(pos)) == 32 || next == 10 || next == 9
                                    || next >= 19 && next <= 28 || next == -1) {
                                int measured;
                                if ((measured = getStringWidth(measureFont, text.substring(wordStart, pos))) > available) {
                                    if (lastFit >= 0) {
                                        pos = lastFit;
                                        if (next == 32 && measured - wordWidth < wrapWidth) {
                                            breakAfter = 1;
                                        }
                                        break;
                                    }
                                    if (available < wrapWidth && measured < wrapWidth) {
                                        pos = wordStart;
                                        lineBreak = 1;
                                        break;
                                    }
                                    // word wider than the line: split it where it stops fitting
                                    pos = wordStart + 1;
                                    int partWidth;
                                    int fitWidth = partWidth = getStringWidth(measureFont, text.substring(wordStart, pos));
                                    for (; partWidth < available; partWidth = getStringWidth(measureFont, text.substring(wordStart, pos))) {
                                        pos++;
                                        fitWidth = partWidth;
                                    }
                                    wordWidth = fitWidth;
                                    if (wordStart == --pos) {
                                        if (partWidth < wrapWidth) {
                                            lineBreak = 1;
                                            break;
                                        }
                                        pos++;
                                        wordWidth = getStringWidth(measureFont, text.substring(wordStart, pos));
                                    }
                                    break;
                                }
                                lastFit = pos;
                                wordWidth = measured;
                                if (next != 32) {
                                    for (; text.charAt(pos - 1) == ' '; pos--) {}
                                    int trimmedWidth = 0;
                                    if (pos > wordStart) {
                                        trimmedWidth = getStringWidth(measureFont, text.substring(wordStart, pos));
                                    }
                                    wordWidth = trimmedWidth;
                                    break;
                                }
                            }
                        }
                        if (lineBreak == 0) {
                            itemX = cursorX;
                            lineEndX = cursorX += wordWidth;
                            wordRecords[wordPos++] = (short) wordStart;
                            wordRecords[wordPos++] = (short) (pos - wordStart);
                            wordRecords[wordPos++] = (short) itemX;
                            wordRecords[wordPos++] = (short) lineY;
                            wordRecords[wordPos++] = (short) wordWidth;
                            wordRecords[wordPos++] = (short) charHeight;
                            if (breakAfter != 0) {
                                lineBreak = 1;
                            }
                            if (lineHeight < charHeight) {
                                lineHeight = charHeight;
                            }
                        }
                        break;
                    }
            }
            if (pos == length) {
                lineBreak = 1;
            }
            if (alignChanged != 0 || lineBreak != 0) {
                if (maxLineWidth < cursorX) {
                    maxLineWidth = cursorX;
                }
                if (align != 0) {
                    // shift the finished segment for right or centre alignment
                    int shift = rightEdge - lineEndX;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (wordAlignStart < wordPos) {
                        if (wordRecords[wordAlignStart] >= 0) {
                            wordRecords[wordAlignStart + 2] += shift;
                            wordAlignStart += 6;
                            continue;
                        }
                        wordAlignStart++;
                    }
                    for (; iconAlignStart < iconPos; iconAlignStart += 4) {
                        iconRecords[iconAlignStart + 1] += shift;
                    }
                    if (align == 1) {
                        maxLineWidth = rightEdge;
                        cursorX = lineStartX;
                        rightEdge = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                } else {
                    wordAlignStart = wordPos;
                    iconAlignStart = iconPos;
                }
                lineStartX = cursorX;
                alignChanged = 0;
                align = nextAlign;
            }
            if (lineBreak != 0) {
                // centre every item of the line vertically
                while (wordCenterStart < wordPos) {
                    if (wordRecords[wordCenterStart] >= 0) {
                        wordRecords[wordCenterStart + 3] += (lineHeight - wordRecords[wordCenterStart + 5]) / 2;
                        wordCenterStart += 6;
                        continue;
                    }
                    wordCenterStart++;
                }
                for (; iconCenterStart < iconPos; iconCenterStart += 4) {
                    iconRecords[iconCenterStart + 2] += (lineHeight - iconRecords[iconCenterStart + 3]) / 2;
                }
                lineY += lineHeight;
                lineHeight = charHeight;
                if (lineY > floatBottom) {
                    cursorX = 0;
                    rightEdge = width;
                    wrapLeft = 0;
                    wrapRight = width;
                } else {
                    cursorX = wrapLeft;
                    rightEdge = wrapRight;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                lineOffsets[lineIndex] = (short) lineY;
                lineIndex++;
            }
        }
        while (lineY <= floatBottom) {
            lineY += charHeight;
            lineOffsets[lineIndex] = (short) lineY;
            lineIndex++;
        }
        textHeight = lineY;
        wordRecordCount = wordPos;
        iconRecordCount = iconPos;
        lineCount = lineIndex;
        // first line from which the rest of the text fits in the visible height
        while (lineIndex > 1) {
            lineIndex--;
            if (lineOffsets[lineCount - 1] - lineOffsets[lineIndex - 1] > height) {
                lineIndex++;
                break;
            }
        }
        scrollLineCount = lineIndex;
        layoutReady = true;
        drawSuppressed = false;
    }

    private static void drawTextBlock(int font, int x, int y, int scroll) {
        if (!layoutReady) {
            return;
        }
        int savedColor = graphics.getColor();
        int baseFont = font;
        int idx = 0;
        int oldClipX = clipX;
        int oldClipY = clipY;
        int oldClipWidth = clipWidth;
        int oldClipHeight = clipHeight;
        int clipRight = oldClipX + oldClipWidth;
        int clipBottom = oldClipY + oldClipHeight;
        int top = y - 1;
        int bottom = top + panelHeight - (textOriginY - boxY << 1) + 2;
        int newClipX = oldClipX < 0 ? 0 : oldClipX;
        int newClipY = top > oldClipY ? top : oldClipY;
        setClip(newClipX, newClipY, (240 < clipRight ? 240 : clipRight) - newClipX, (bottom < clipBottom ? bottom : clipBottom) - newClipY);
        while (idx < wordRecordCount) {
            if (wordRecords[idx] >= 0) {
                int rowY;
                if ((rowY = wordRecords[idx + 3] - scroll) > -wordRecords[idx + 5] && rowY <= visibleHeight) {
                    short start = wordRecords[idx];
                    drawText(font, laidOutText.substring(start, start + wordRecords[idx + 1]), x + wordRecords[idx + 2], rowY + y, 20);
                } else if (rowY >= 0) {
                    break;
                }
                idx += 6;
                continue;
            }
            int code;
            if ((code = -wordRecords[idx] - 1) < 16383) {
                font = code == 0 ? baseFont : fontForCode(code);
            } else {
                code -= 16383;
                int newColor;
                if (code == 0) {
                    newColor = savedColor;
                } else {
                    newColor = code == 6 ? 16501760
                            : code == 5 ? 15376410 : code == 3 ? 16685824 : code == 2 ? 16501760 : 16777215;
                }
                graphics.setColor(newColor);
            }
            idx++;
        }
        for (int k = 0; k < iconRecordCount; k += 4) {
            int rowY;
            if ((rowY = iconRecords[k + 2] - scroll) >= -iconRecords[k + 3] && rowY < visibleHeight) {
                int drawX = x + iconRecords[k + 1];
                short iconId = iconRecords[k];
                int drawY = rowY + y;
                switch (iconId) {
                    case 31:
                        drawIcon(1, drawX, drawY, 20, 0);
                        break;
                    case 32:
                        drawIcon(2, drawX, drawY, 20, 0);
                        break;
                    case 33:
                        drawIcon(3, drawX, drawY, 20, 0);
                        break;
                    case 34:
                        drawIcon(4, drawX, drawY, 20, 0);
                        break;
                    case 35:
                        drawIcon(5, drawX, drawY, 20, 0);
                        break;
                    case 36:
                        drawIcon(7, drawX, drawY, 20, 0);
                        break;
                    case 37:
                        drawIcon(6, drawX, drawY, 20, 0);
                        break;
                    case 38:
                        drawIcon(0, drawX, drawY, 20, 0);
                        break;
                    case 39:
                        drawIcon(9, drawX, drawY, 20, 0);
                        break;
                    case 40:
                        drawIcon(10, drawX, drawY, 20, 0);
                        break;
                    case 41:
                        drawIcon(11, drawX, drawY, 20, 0);
                        break;
                    case 42:
                        drawIcon(12, drawX, drawY, 20, 0);
                        break;
                    case 43:
                        drawIcon(13, drawX, drawY, 20, 0);
                        break;
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                        {
                            // separator line across the box
                            int lineColor = 0;
                            if (adventureMode) {
                                switch (chapter) {
                                    case 0:
                                        lineColor = 4522025;
                                        break;
                                    case 1:
                                        lineColor = 2891008;
                                        break;
                                    case 2:
                                        lineColor = 2031617;
                                        break;
                                    case 3:
                                        lineColor = 73728;
                                        break;
                                    case 4:
                                        lineColor = 75047;
                                        break;
                                    case 5:
                                        lineColor = 1967104;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (gameMode) {
                                    case 1:
                                        lineColor = 75047;
                                        break;
                                    case 2:
                                        lineColor = 2891008;
                                        break;
                                    case 3:
                                        lineColor = 73728;
                                        break;
                                    case 4:
                                        lineColor = 75047;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            graphics.setColor(lineColor);
                            graphics.fillRect(boxX, drawY + (getFontHeight(513) >> 1) - 4, panelWidth, 4);
                            break;
                        }
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                        drawText(0, new StringBuffer().append(iconId - 99).append('.').toString(), drawX, drawY, 20);
                        break;
                    case 200:
                        drawIcon(34, drawX, drawY, 20, 0);
                        drawIcon(34, drawX + 1 + 19, drawY, 20, 0);
                        drawIcon(34, drawX + 2 + 38, drawY, 20, 0);
                        break;
                    default:
                        break;
                }
            } else if (rowY >= 0) {
                break;
            }
        }
        setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        graphics.setColor(savedColor);
    }

    private static void setupTextBox(int style, String text, int x, int y, int width, int height, int foreground, int background, int alignFlags, boolean save) {
        layoutText(-1, 0, text, width - 2, height, save, true);
        if ((linesPerPage = height / getFontHeight(0)) < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        for (int line = 1; line < lineCount; line++) {
            if (lineOffsets[line] - lineOffsets[topLine] >= visibleHeight) {
                topLine = line - 1;
                pageCount++;
            }
        }
        maxScrollLine = scrollLineCount - 1;
        boxX = x;
        boxY = y;
        panelWidth = width;
        panelHeight = height;
        textOriginX = boxX;
        textOriginY = boxY;
        int totalHeight;
        if ((totalHeight = textHeight) < panelHeight) {
            textOriginY += panelHeight - totalHeight >> 1;
        }
        if (alignFlags != 0) {
            if (pageCount == 1) {
                int spareHeight = height - totalHeight;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    boxY += spareHeight >> 1;
                    panelHeight -= spareHeight;
                } else if ((alignFlags & 4) != 0) {
                    boxY = textOriginY = boxY + panelHeight - totalHeight;
                    panelHeight = totalHeight;
                } else if ((alignFlags & 8) != 0) {
                    textOriginY = boxY;
                    panelHeight = totalHeight;
                }
            }
            int spareWidth = width - maxLineWidth;
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                boxX += spareWidth >> 1;
                panelWidth -= spareWidth;
            } else if ((alignFlags & 1) != 0) {
                boxX += spareWidth >> 1;
                panelWidth -= spareWidth >> 1;
            } else if ((alignFlags & 2) != 0) {
                panelWidth -= spareWidth >> 1;
            }
        }
        textBlockFont = 0;
        topLine = 0;
        if (save) {
            savedBoxX = boxX;
            savedBoxY = boxY;
            savedPanelWidth = panelWidth;
            savedPanelHeight = panelHeight;
            savedAnchorX = textOriginX;
            savedViewY = textOriginY;
        }
    }

    private static boolean scrollTextByLine(int direction) {
        // snap to the current line first when resting between lines
        if (direction == 4 && (scrollPos & 0x3ff) != 0 && !isScrollAnimating()) {
            startScroll(250, -(scrollPos - (lineOffsets[topLine] << 10)));
            return true;
        }
        if (direction == 2 && ++topLine > maxScrollLine) {
            topLine = maxScrollLine;
            return false;
        }
        if (direction == 4 && --topLine < 0) {
            topLine = 0;
            return false;
        }
        startScroll(250, (lineOffsets[topLine] << 10) - scrollPos);
        return true;
    }

    private static void panBy(int newViewX, int newViewY) {
        int dx = newViewX - textOriginX;
        int dy = newViewY - textOriginY;
        textOriginX = newViewX;
        textOriginY = newViewY;
        boxX += dx;
        boxY += dy;
    }

    private static String inputString(String title, String initialText, int style, int flags) {
        inputTitle = title;
        charTable = readChunk(0, 0, 51, null);
        charStarts = readChunk(0, 51, 11, null);
        maxInputLength = 8;
        if (initialText == null) {
            inputText = "";
        } else {
            inputText = initialText;
        }
        tapCycle = 0;
        textEntryActive = true;
        inputDone = false;
        lastTapKey = -1;
        lastTapTime = currentTime;
        boolean savedInGame = inGame;
        inGame = false;
        resetKeys();
        needsRepaint = true;
        while (!inputDone && gameThread != null) {
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    break;
                }
            }
            updateTiming();
            processKeys();
            if (gameThread == null) {
                break;
            }
            instance.requestRepaint();
            do {
                keyEventSeen = false;
                try {
                    Thread.yield();
                } catch (Exception e) {}
            } while (!frameReady || keyEventSeen);
            needsRepaint = false;
        }
        charTable = null;
        charStarts = null;
        textEntryActive = false;
        inGame = savedInGame;
        return inputText;
    }

    private static int firstPendingMessage() {
        for (int slot = 0; slot < 57; slot++) {
            if (pendingMessages[slot] == 1) {
                return slot;
            }
        }
        return -1;
    }
}
