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
   private static int[] frameBuffer;
   private static int pixelCount;
   private static int frameTick;
   private static int pngLength;
   private static byte[] ihdrType = "IHDR".getBytes();
   private static byte[] paletteChunkType = "PLTE".getBytes();
   private static byte[] transparencyChunkType = "tRNS".getBytes();
   private static byte[] iendTag = "IEND".getBytes();
   private static byte[] dataChunkType = "IDAT".getBytes();
   private static short tileGrid[][];
   private static boolean assetsLoaded = false;
   private static byte[] readBuffer = new byte[4096];
   private static byte[] dataBuffer = new byte[14601];
   private static int bufferLength;
   private static boolean animating;
   private static int bufferOffset;
   private static int iconIndexForCode;
   private static byte[] scratchBuffer = new byte[14601];
   private static int spriteSelected;

   private static Image[] images = new Image[73];
   private static int[] findItemIndex = new int[73];
   private static int adjustedY;

   private static Font smallFont = Font.getFont(0, 0, 8);
   private static Font largeFont = Font.getFont(64, 1, 0);
   private static Font boldFont = Font.getFont(64, 1, 16);

   private static Font smallFont2 = Font.getFont(0, 0, 8);

   private static int lastScreen = -1;
   private static int lastKey2 = -1;

   private static Graphics pendingGraphics = null;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;

   private static int coinCount;
   private static int cursorTarget;
   private static int frameStep;
   private static int clockMs;
   private static int currentTime;
   private static int cursorCol2;
   private static boolean isGameOver;
   private static boolean busy;
   private static int blinkTime;

   private static int cursorPos;
   private static int cursorIndex2;
   private static int averageStep;
   private static int[] pendingInputs = new int[4];
   private static boolean confirmPending;

   private static byte[] itemFlags;
   private static byte[] keyTable;
   private static short[] dataTable;
   private static int[] highScores;

   private static DataInputStream dataStream;

   private static String[] strings = new String[181];

   private static int[] keyQueue = new int[20];
   private static boolean[] boolTable = new boolean[90];
   private static boolean[] keyQueuePressed = new boolean[20];
   private static int animPhase = 0;
   private static boolean keyInput;
   private static Graphics graphics;
   private static boolean dirty2 = false;
   private static boolean frameReady;

   private static ByteArrayOutputStream saveBuffer;
   private static DataOutputStream saveWriter;

   private static ByteArrayInputStream loadStream;
   private static DataInputStream saveReader;

   private static boolean inGame;
   private static boolean dirtyFlag;
   public static boolean hidden;

   private static GameMidlet midlet;
   public static Thread gameThread;
   private static GameScreen instance;

   private static int bonus;
   private static Object lock = new Object();
   private static boolean idleFlag;
   private static boolean closingFlag;
   private static boolean confirmReady;
   private static boolean animating2;
   private static boolean dataLoaded;
   private static int comboCount;
   private static String dialogText;

   private static int[] counts = new int[5];
   private static int[] foundationCounts = new int[5];
   private static int[] digitCounts = new int[9];

   private static int screenIndex;
   private static int eventCode;
   private static int fadeLevel;
   private static int gameLevel;
   private static int keyCount;
   private static int currentScroll;
   private static int jumps;
   private static int hintIndex;
   private static int scrollRow;
   private static int editValue;

   private static Slot[] slots;

   private static int cellSize;
   private static int repeatCount;
   private static int hudY;

   private static int viewX;
   private static int boardY;

   private static int spriteCount;
   private static Sprite[] sprites;
   private static boolean locked;
   private static boolean isRendering;
   private static int abandonCount;
   private static int acceptCount;
   private static int dragStartX;
   private static int colBonus;
   private static int boundsLeft;
   private static int boundsBottom;
   private static String[] recordNames;
   private static int scrollPos;
   private static boolean needsLayout;
   private static int cursorLast;
   private static int entryFlag;
   private static int cursorSaved;

   private static int autoMoveTimer;
   private static int iconHeight;
   private static int boxX;

   private static int dialogX;
   private static int boxW;
   private static int animStep;
   private static int animFrames;
   private static int hintTimer;
   private static int hoverY;
   private static int pendingClicks;
   private static int savedAnchorX;
   private static int savedAnchorY;
   private static int viewY;
   private static int panelWidth;
   private static int panelHeight;

   private static int anchorX;

   private static int contentWidth;
   private static int pendingScroll;
   private static int pageIndex;

   private static int day;
   private static int month;
   private static int year;
   private static String title;

   private static boolean helpVisible;
   private static int baseSize;

   private static int lastCharIndex;
   private static int lastCharTime;
   private static int charCycle;
   private static byte[] charStarts;
   private static byte[] charTable;

   private static boolean finished;
   private static int[] cardBuffer;
   private static int[] columnHeights;
   private static int[] angleTable;

   private static boolean hasNext;

   private static boolean hasSelection;
   private static int levelStartTime;
   private static int stageIndex;
   private static int stageProgress;
   private static int[] bonusFlags;
   private static int[] cellYPositions;

   private static Tile[] incomingCells;
   private static int baseScore;
   private static boolean darkTheme;
   private static int lastScore;
   private static int bonusSub;
   private static int actionType;
   private static int actionCount;
   private static int activeRows;
   private static int[] bagA;
   private static int[] bagB;

   private static boolean centeredLayout;

   private static int lastMatchType;

   private static int gameState;
   private static int displayScore;
   private static byte[] byteTable;

   private static int[] colorCache;
   private static int bonusPoints;
   private static int bonusTimer;
   private static int actionTimer;
   private static boolean newRecord;
   private static boolean bonusActive;

   private static int[] hueTable;
   private static boolean quickLoaded;
   private static int colorBase;
   private static int colorStep;
   private static int baseX;
   private static int colorShadow;
   private static int colorHighlight;
   private static int colorCurrent;
   private static int scoreLimit;
   private static int cursorIndex;
   private static int animOffset;
   private static int animDir;
   private static boolean gotoFlag;
   private static int animState;

   private static int[] curveA;
   private static int[] curveB;
   private static int[] curveC;
   private static int[] widthTable;
   private static int[] heightTable;
   private static int[] alphaTable;
   private static int[] greenTable;
   private static int animTarget;
   private static int maxIndex;
   private static int levelIndex;
   private static int lastRefresh;
   private static int dayCounter;
   private static boolean canScrollUp;
   private static boolean canScrollDown;
   private static boolean isPaused;
   private static boolean blocked;
   private static int slideTimer;
   private static int[] pathPoints;
   private static int drawW;
   private static int drawH;
   private static int baseW;
   private static int baseH;

   private static int centerX2;
   private static int centerY;
   private static boolean comboPending;
   private static int bonusType;
   private static int bonusValue;
   private static int cameraZoom;
   private static int difficulty;
   private static boolean pauseMenuOpen;
   private static int moveStartTime;
   private static int intervalTicks;
   private static int elapsed;
   private static int animationCount;
   private static int[] tablePrimary;
   private static int[] tableSecondary;
   private static int[] tableThird;
   private static int[] tableFourth;
   private static int[] cellData;
   private static int[] cellFlags;
   private static int bonusTotal;
   private static int levelTimer;
   private static boolean hasScore;
   private static int choiceCounter;
   private static int choiceTimer;
   private static int cascadeTimer;
   private static int lastTime;
   private static int baseScore2;
   private static int perCellBonus;
   private static int pointsPerCard3;
   private static int spriteFrame;
   private static int spriteTime;
   private static boolean spriteAnimating;
   private static int spriteSpan;
   private static int cycleCount;
   private static int cycleLimit;
   private static int hintDuration;

   private static int cursorRow;
   private static int lastRedrawTime;
   private static int sequenceIndex;

   private static Random random;

    private static int frameIndex;
    private static boolean dirty;
    private static boolean drawSuppressed;
    private static int frameCount2;
    private static boolean needsRepaint;
    private static boolean navigationEnabled;
    private static int selectionDepth;
    private static boolean handled;
    private static int comboCount2;
    private static boolean sceneLocked;
    private static String result;
    private static String inputTitle;
    private static boolean inputDone;
    private static int messageId;
    private static Tile[] board;
    private static boolean redrawPending;
    private static boolean gameOver;
    private static boolean levelCleared;
    private static int cursorCol;
    private static boolean cursorIdle;
    private static int cellSize2;
    private static int barHeight;
    private static int centerX;
    private static int boardOffsetX;
    private static int boardOffsetY;
	private static boolean clockEnabled;
	private static boolean compact;
	private static int cameraOffset;
	private static int[] drawOrder;
	private static boolean horizontalNavigation;
	private static int cameraY;
	private static int scrollStartTime;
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
	private static String currentTitle;
	private static boolean savedCentered;
	private static int boxY;
	private static int[] achievements;
	private static int[] fallTargets;
	private static int selectedLevel;
	private static int animStage;
	private static int curveValue;
	private static int lives;
	private static int chosenOption;
	private static boolean pendingSave;
	private static int fadeLevel2;
	private static int gridLeft;
	private static int bestX;
	private static int countX;
	private static int hudX;
	private static int columnBase;
	private static int hudWidth;
	private static int hudHeight;
	private static int hudSpacing;
	private static int rowHeight;
	private static int rowGap;
	private static int[] randomTable;
	private static boolean confirmDialog;
	private static boolean musicRunning;
	private static int               textStyle;
	private static int               hiddenLeft;
	private static int               hiddenRight;
	private static int               hiddenBelow;
	private static int               hiddenAbove;
	private static boolean           updatingFlag;
	private static short[]           lineOffsets = new short[250];
	private static int               pageCount;
    private static int boundsRight;
    private static boolean verticalList;
    private static boolean sceneDirty;
    private static boolean transitioning;
    private static int byteCount;
    private static int startTime;
    private static int[] recordValues;
    private static int scrollOrigin;
    private static int scrollDuration;
    private static int scrollDistance;
    private static int scrollVelocity;
    private static int chapter;
    private static int scoreTickTime;
    private static boolean topRowOccupied;
    private static boolean shaking;
    private static int[] enemyFlags;
    private static int fontHeight;
    private static int textWidth;
    private static int lineCount;
    private static int cursorX;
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
    private static int selectCount;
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
    private static int lastShiftTime;
    private static int[] dragBuffer;
    private static final String SAVE_NAME_NAME = "defaultname";
    private static final String SAVE_NAME_SAVEGAME = "savegame";
    private static final String SAVE_NAME_QUICK = "quicksave";
    private static byte currentLevel;
    private static boolean layoutReady;
    private static int level;
    private static int itemStartTime;
    private static int itemDuration;
    private static boolean levelChanged;
    private static boolean poolsBuilt;
    private static int textY;
    private static int panelY;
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
      if( frameBuffer == null ) {
         frameBuffer = new int[ 256 ];
         for( int n = 0; n < 256; n++ ) {
            int crc = n;
            for( int bit = 0; bit < 8; bit++ ) {
               if( ( crc & 1 ) != 0 ) {
                  crc = 0xedb88320 ^ ( crc >>> 1 );
               } else {
                  crc >>>= 1;
               }
            }
            frameBuffer[ n ] = crc;
         }
      }
      for( int idx = 0; idx < length; idx++ ) {
         pixelCount = frameBuffer[ ( pixelCount ^ data[ idx ] ) & 0xff ] ^ ( pixelCount >>> 8 );
      }
   }

   // big-endian int into readBuffer
   private static void putInt( int offset, int value ) {
      readBuffer[ offset ] = ( byte ) ( value >> 24 );
      readBuffer[ offset + 1 ] = ( byte ) ( value >>> 16 );
      readBuffer[ offset + 2 ] = ( byte ) ( value >>> 8 );
      readBuffer[ offset + 3 ] = ( byte ) value;
   }

   private static void appendBytes( byte[] data, int length ) {
      for( int i = 0; i < length; i++ ) {
         dataBuffer[ frameTick++ ] = data[ i ];
      }
   }

   private static void appendInt( int value ) {
      dataBuffer[ frameTick++ ] = ( byte ) ( value >> 24 );
      dataBuffer[ frameTick++ ] = ( byte ) ( value >>> 16 );
      dataBuffer[ frameTick++ ] = ( byte ) ( value >>> 8 );
      dataBuffer[ frameTick++ ] = ( byte ) value;
   }

   // PNG chunk: length, type, readBuffer payload, CRC
   private static void writeChunk( byte[] type, int length ) {
      pixelCount = 0xffffffff;
      appendInt( length );
      appendBytes( type, 4 );
      appendBytes( readBuffer, length );
      updateCrc( type, 4 );
      updateCrc( readBuffer, length );
      appendInt( ~pixelCount );
   }

   // builds an indexed-colour PNG in dataBuffer from the pixels at srcPos;
   // when animating (transposed), width and height are swapped
   private static int encodePng( int srcPos ) {
      frameTick = 0;
      appendBytes( new byte[] { -119,   80,   78,   71,   13,   10,   26,   10 }, 8 );

      int width = animating ? iconIndexForCode : bufferOffset;
      int height = animating ? bufferOffset : iconIndexForCode;
      int paletteIndex = bufferLength;

      putInt( 0, width );
      putInt( 4, height );
      readBuffer[ 8 ] = 8;
      readBuffer[ 9 ] = 3;
      readBuffer[ 10 ] = 0;
      readBuffer[ 11 ] = 0;
      readBuffer[ 12 ] = 0;
      writeChunk( ihdrType, 13 );

      // palette entries stored as RGB565
      for( int idx = 1; idx < tileGrid[ paletteIndex ].length; idx++ ) {
         short entry;
         int red = ( entry = tileGrid[ paletteIndex ][ idx ] ) >> 11 & 0x1f;
         readBuffer[ idx * 3 ] = ( byte ) ( ( red << 3 ) + ( red >> 2 ) );
         int green = entry >> 5 & 0x3f;
         readBuffer[ idx * 3 + 1 ] = ( byte ) ( ( green << 2 ) + ( green >> 4 ) );
         int blue = entry & 0x1f;
         readBuffer[ idx * 3 + 2 ] = ( byte ) ( ( blue << 3 ) + ( blue >> 2 ) );
      }
      writeChunk( paletteChunkType, tileGrid[ paletteIndex ].length * 3 + 3 );

      writeChunk( transparencyChunkType, 1 );

      adjustedY = srcPos - spriteSelected;

      // zlib header
      readBuffer[ 0 ] = 120;
      readBuffer[ 1 ] = -38;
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
               value = dataBuffer[ srcPos ];
               srcPos++;
            }
            byteCount++;
            readBuffer[ p + 5 ] = ( byte ) value;
            if( value < 0 ) {
               value += 256;
            }

            int sumA = adlerA + value;
            int sumB = adlerB + sumA;
            adlerA = sumA % 0xfff1;
            adlerB = sumB % 0xfff1;
         }
         if( remaining == 0 ) {
            readBuffer[ 0 ] = 1; // last chunk
         } else {
            readBuffer[ 0 ] = 0; // not last chunk
         }
         readBuffer[ 1 ] = ( byte ) blockLen;
         readBuffer[ 2 ] = ( byte ) ( blockLen >>> 8 );
         readBuffer[ 3 ] = ( byte ) ( 0xffff - blockLen );
         readBuffer[ 4 ] = ( byte ) ( 0xffff - blockLen >>> 8 );
         writeChunk( dataChunkType, blockLen + 5 );
      } while( remaining > 0 );
      putInt( 0, ( adlerB << 16 ) + adlerA );
      writeChunk( dataChunkType, 4 );

      writeChunk( iendTag, 0 );

      pngLength = frameTick;
      return srcPos;
   }

   private static Image decodeImage( byte[] data, int offset, int length ) {
      return Image.createImage( data, 0, length );
   }

   private static void copyFrame( boolean horizontal, boolean vertical ) {
      animating = false;
      int step = 1;
      int skip = 0;
      int dst = spriteSelected + adjustedY;
      int src = adjustedY;
      if( horizontal ) {
         step = -1;
         dst += bufferOffset - 1;
         if( !vertical )
            skip = bufferOffset << 1;
      }
      if( vertical ) {
         dst += bufferOffset * ( iconIndexForCode - 1 );
         if( !horizontal )
            skip = -bufferOffset << 1;
      }
      for( int row = 0; row < iconIndexForCode; row++ ) {
         for( int col = 0; col < bufferOffset; col++ ) {
            dataBuffer[ dst ] = scratchBuffer[ src ];
            dst += step;
            src++;
         }
         dst += skip;
      }
   }

   private static void copyFrameRotated( boolean horizontal, boolean vertical ) {
      animating = true;
      int dstStep = iconIndexForCode;
      int rowSkip = -bufferOffset * iconIndexForCode + 1;
      int dst = spriteSelected + adjustedY;
      int src = adjustedY;
      if( horizontal && vertical ) {
         dstStep = -iconIndexForCode;
         rowSkip = iconIndexForCode * bufferOffset - 1;
         dst += bufferOffset * iconIndexForCode - 1;
      } else if( horizontal ) {
         rowSkip = -iconIndexForCode * bufferOffset - 1;
         dst += iconIndexForCode - 1;
      } else if( vertical ) {
         rowSkip = iconIndexForCode * bufferOffset + 1;
         dstStep = -iconIndexForCode;
         dst += iconIndexForCode * ( bufferOffset - 1 );
      }
      for( int row = 0; row < iconIndexForCode; row++ ) {
         for( int col = 0; col < bufferOffset; col++ ) {
            dataBuffer[ dst ] = scratchBuffer[ src ];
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
            if( ( code = findItemIndex[ index ] ) == 15 ) {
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

   private static void loadTable( int group ) {
      int start = dataTable[ group + 35 ];
      if( !assetsLoaded ) {
         try {
            openResource( "p", 0L );

            int count;
            if( ( count = dataStream.readByte() ) < 0 )
               count += 256;
            tileGrid = new short[count][];
            for( int row = 0; row < count; row++ ) {
               int len;
               if( ( len = dataStream.readByte() ) < 0 )
                  len += 256;
               tileGrid[ row ] = new short[len];
               for( int col = 1; col < len; col++ )
                  tileGrid[ row ][ col ] = dataStream.readShort();
            }
            assetsLoaded = true;
         } catch( Exception ex ) {
         }
      }
      if( images[ start ] != null )
         return;
      try {
         openResource( new StringBuffer( "g" ).append( group ).toString(), 0L );
         while( start < dataTable[ 35 + ( group + 1 ) ] ) {
            updateFrame( 2, start );
            start = loadFrameGroup( start );
         }
         closeResource();
      } catch( Exception ex ) {
      }
   }

   private static void unloadTable( int group ) {
      for( int idx = dataTable[ group + 35 ]; idx < dataTable[ 35 + ( group + 1 ) ]; idx++ )
         images[ idx ] = null;
   }

   private static int loadFrameGroup( int index ) {
      try {
         bufferOffset = dataStream.readUnsignedShort();
         iconIndexForCode = dataStream.readUnsignedShort();
         int byteCount;
         // palette id 255 takes four bytes per pixel
         byteCount = ( ( bufferLength = dataStream.readUnsignedByte() ) == 255 ? bufferOffset << 2 : bufferOffset ) *  iconIndexForCode;
         int rawOffset;
         readFully( rawOffset = 14601 - byteCount - 1, byteCount, dataBuffer );
         animating = false;
         spriteSelected = rawOffset;
         for( int px = 0; px < byteCount; px++ ) {
            scratchBuffer[ px ] = dataBuffer[ px + rawOffset ];
         }
         encodePng( spriteSelected );

         images[ index ] = decodeImage( dataBuffer, 0, pngLength );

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
                  if( pos >= adjustedY ) {
                     // original pixels restored, now apply the transform
                     switch( code ) {
                           // rotations
                           case 1:
                              copyFrameRotated( true, false );
                              break;
                           case 6:
                              copyFrameRotated( false, false );
                              break;
                           case 7:
                              copyFrameRotated( true, true );
                              break;
                           case 3:
                              copyFrameRotated( false, true );
                              break;

                           // flips
                           case 4:
                              copyFrame( true, false );
                              break;
                           case 2:
                              copyFrame( true, true );
                              break;
                           case 5:
                              copyFrame( false, true );
                              break;
                     }
                     encodePng( spriteSelected );
                     images[ index + 1 ] = decodeImage( dataBuffer, 0, pngLength );
                     findItemIndex[ index ] = transforms[ idx ];
                     index++;
                     idx++;
                     break;
                  }
                  dataBuffer[ pos + spriteSelected ] = scratchBuffer[ pos ];
                  pos++;
               }
            }
            findItemIndex[ index ] = 15;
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
      if( pendingGraphics != graphics || lastKey2 != coinCount || lastScreen != fontIndex ) {
         pendingGraphics = graphics;
         lastKey2 = coinCount;
         lastScreen = fontIndex;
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

   private static void initState() {
      coinCount = 0;
      cursorTarget = 0;
      frameStep = 0;
      clockMs = 0;
      isGameOver = false;
      currentTime = ( int ) System.currentTimeMillis() - cursorCol2;
      for( int i = 0; i < 4; i++ ) {
         pendingInputs[ i ] = 0;
      }
      busy = true;
      blinkTime = 0;
   }

    public final void hideNotify() {
        if (confirmPending && !animating2) {
            instance.keyPressed(dataTable[17] - 30);
        }

        if (inGame) {
            inGame = false;
            resetScreen();
        }

        hidden = true;
    }

    public final void showNotify() {
        resetKeys();
        needsRepaint = true;
        if (confirmPending && !animating2) {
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
            updateFrame(4, (int) offset);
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
        if (itemFlags[0] != 0) {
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
            openResource("l", highScores[id]);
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
        animPhase = 0;
        for (int i = 0; i < 90; ++i) {
            boolTable[i] = false;
        }

    }

    public final void keyPressed(int keyCode) {
        bonus = (int) System.currentTimeMillis();
        synchronized (lock) {
            lock.notifyAll();
            if (keyCode + 30 >= 90 | keyCode < -30) {
                return;
            }

            keyInput = true;
            if (animPhase >= 19) {
                resetKeys();
            }

            // Key codes are queued shifted by 30 so negative codes fit the table
            keyQueue[animPhase] = keyCode + 30;
            keyQueuePressed[animPhase] = true;
            ++animPhase;
        }
    }

    public final void keyReleased(int keyCode) {
        synchronized (lock) {
            if (keyCode + 30 >= 90 | keyCode < -30) {
                return;
            }

            keyInput = true;
            if (animPhase >= 19) {
                resetKeys();
            }

            keyQueue[animPhase] = keyCode + 30;
            keyQueuePressed[animPhase] = false;
            ++animPhase;
        }
    }

    private static void processKeys() {
        for (int i = 0;; ++i) {
            // the queue is emptied under the lock that keys are queued under: a key queued meanwhile is not lost
            synchronized (lock) {
                if (i >= animPhase) {
                    animPhase = 0;
                    break;
                }
            }
            int key = keyQueue[i];
            if (keyQueuePressed[i]) {
                boolTable[key] = true;
                if (helpVisible) {
                    if (matchKey(key, 25)) {
                        lastCharIndex = -1;
                    } else {
                        // Multi-tap text entry on the digit keys
                        int digit = key - 78;
                        int digitIndex = digit >= 0 && digit <= 9 ? digit : -1;
                        if (digitIndex != -1) {
                            if (lastCharIndex == digitIndex && currentTime - lastCharTime < 1000) {
                                ++charCycle;
                                if (charCycle == charStarts[digitIndex + 1] - charStarts[digitIndex]) {
                                    charCycle = 0;
                                }

                                if (result.length() > 0) {
                                    result = result.substring(0, result.length() - 1);
                                }

                                result = result + (char) charTable[charStarts[digitIndex] + charCycle];
                            } else if (lastCharIndex != digitIndex || currentTime - lastCharTime >= 1000) {
                                charCycle = 0;
                                if (result.length() == baseSize) {
                                    result = result.substring(0, result.length() - 1);
                                }

                                result = result + (char) charTable[charStarts[digitIndex] + charCycle];
                            }

                            lastCharTime = currentTime;
                            lastCharIndex = digitIndex;
                        } else if (matchKey(key, 196625)) {
                            inputDone = true;
                        } else if (matchKey(key, 9)) {
                            if (result.length() > 0) {
                                result = result.substring(0, result.length() - 1);
                                charCycle = 0;
                                busy = true;
                            }

                            lastCharTime = currentTime;
                            lastCharIndex = -1;
                        }
                    }
                } else {
                    if (cursorLast != 0) {
                        if (cursorLast == 0) {
                            continue;
                        }

                        boolean consumed = false;
                        if ((cursorLast & 1) == 1) {
                            if (matchKey(key, 131085)) {
                                handleKey(4);
                                consumed = true;
                            } else if (matchKey(key, 131087)) {
                                handleKey(2);
                                consumed = true;
                            }
                        }

                        if (consumed) {
                            continue;
                        }
                    }

                    handled = false;
                    if (!locked) {
                        selectionDepth = key;
                        repeatCount = 0;
                        hudY = currentTime;
                        handleNavigation(key);
                    }

                    if (!handled) {
                        if (!inGame) {
                            handleInput(key);
                        } else if (matchKey(key, 9) && messageId != 55) {
                            redrawPending = true;
                            inGame = false;
                            resetScreen();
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
            } else if (boolTable[key]) {
                boolTable[key] = false;
                if (!helpVisible) {
                    handled = false;
                }

                if (!locked && (!sceneLocked && spriteCount > 0)) {
                    if (navigationEnabled && comboCount2 != -1) {
                        if (matchKey(key, 196616)) {
                            useItem(comboCount2, 0, 1);
                        } else if (comboCount2 != -1 && sprites[comboCount2].kind == 1) {
                            if (matchKey(key, 131076)) {
                                useItem(comboCount2, 1, 1);
                            } else if (matchKey(key, 131078)) {
                                useItem(comboCount2, 2, 1);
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
                if ((code = dataTable[(mask & '\uffff') + i]) < 90 && boolTable[code]) {
                    return true;
                }
            }

            return false;
        } else {
            if (mask < 90) {
                return boolTable[mask];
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
        dirty2 = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        lastScreen = -1;

        if (!dirty2) {
            return;
        }

        dirty2 = false;
        graphics = g;
        isRendering = false;
        if (dirtyFlag) {
            if (drawSuppressed) {
                String dots = strings[19];

                for (int i = 0; i < 1 + frameCount2 % 3; ++i) {
                    dots = dots + '.';
                }

                ++frameCount2;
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
        } else if (helpVisible) {
            drawBlank();
            int upperWidth = getStringWidth(0, "WWWWWWWW");
            int lowerWidth = getStringWidth(0, "wwwwwwww");
            int maxWidth = upperWidth > lowerWidth ? upperWidth : lowerWidth;
            int h = getFontHeight(0);
            int inputX = 120 - (maxWidth >> 1);
            int inputY = 149 - (h >> 1);
            drawSelection(120, 149, maxWidth, h);
            graphics.setColor(16501760);
            drawText(512, inputTitle, 120, 9, 17);
            graphics.setColor(16777215);
            drawText(0, result + (busy ? "_" : ""), inputX, inputY, 20);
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
                    if (hasNext) {
                        updateSelection();
                    }

                    drawButtons(5, 6);
                    break;

                case 3:
                    drawTiles();
                    break;

                case 4:
                    drawTiles();
                    if (hasNext) {
                        updateSelection();
                    }

                    drawButtons(5, 6);
                    break;

                case 5: {
                    drawTiles();
                    if (actionType == 1 | actionType == 4) {
                        drawQueue();
                    } else if (actionType == 3) {
                        int preview = 0;
                        if (cycleCount != 0) {
                            preview = cycleCount >> 1;
                        }

                        drawPreview(preview);
                    }

                    if (actionType != 2) {
                        drawSprites();
                    }

                    drawBackdrop();
                    if (bonusTotal > 1 && !comboPending) {
                        String bonusText = strings[127];
                        bonusText = bonusText + bonusTotal;
                        graphics.setColor(16777215);
                        drawText(0, bonusText, centerX, 299 - barHeight + (barHeight >> 1) - (getFontHeight(0) >> 1), 17);
                    }

                    if (comboPending) {
                        int icon = 0;
                        switch (bonusType) {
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

                        String comboText = "x" + bonusValue;
                        int iconWidth = getFrameWidth(icon);
                        int comboWidth = getStringWidth(0, comboText) + iconWidth + (iconWidth >> 1);
                        drawIcon(icon, centerX - (comboWidth >> 1), 299 - barHeight + (barHeight >> 1), 6, 0);
                        drawText(0, comboText, centerX - (comboWidth >> 1) + iconWidth + (iconWidth >> 1), 299 - barHeight + (barHeight >> 1) - (getFontHeight(0) >> 1), 17);
                    }

                    if (!gameOver && !levelCleared) {
                        int index = cursorRow * 7 + cursorCol;
                        int offset = 0;
                        int yIndex = index;
                        if (centeredLayout) {
                            // Mirrored row order
                            offset = 10;
                            yIndex = index + 55 - index * 2;
                        }

                        drawIcon(43, bonusFlags[index] + boardOffsetX, cellYPositions[yIndex] + boardOffsetY + offset + board[index].offsetY, 3, 0);
                        if (cursorIdle) {
                            int idx = cursorRow * 7 + cursorCol;
                            int markerOffset = 0;
                            int markerYIndex = idx;
                            if (centeredLayout) {
                                markerOffset = 10;
                                markerYIndex = idx + 55 - idx * 2;
                            }

                            int baseX = bonusFlags[idx] + boardOffsetX;
                            int baseY = cellYPositions[markerYIndex] + boardOffsetY + markerOffset;
                            drawIcon(44, baseX - (cellSize2 >> 1) + sequenceIndex, baseY, 3, 0);
                            drawIcon(44, baseX + (cellSize2 >> 1) - sequenceIndex, baseY, 3, 2);
                            drawIcon(44, baseX, baseY - (cellSize2 >> 1) + sequenceIndex, 3, 1);
                            drawIcon(44, baseX, baseY + (cellSize2 >> 1) - sequenceIndex, 3, 7);
                        }
                    }

                    if (actionType == 2) {
                        drawButtons(-1, 6);
                    } else {
                        drawButtons(38, 6);
                    }
                    break;
                }
                case 6:
                    if (actionType == 1 | actionType == 4) {
                        drawQueue();
                    } else if (actionType == 3) {
                        int preview = 0;
                        if (cycleCount != 0) {
                            preview = cycleCount >> 1;
                        }

                        drawPreview(preview);
                    }

                    drawTiles();
                    drawBackdrop();
                    drawButtons(-1, 6);
                    break;
                case 7:
                    if (actionType == 1 | actionType == 4) {
                        drawQueue();
                    } else if (actionType == 3) {
                        int preview = 0;
                        if (cycleCount != 0) {
                            preview = cycleCount >> 1;
                        }

                        drawPreview(preview);
                    }

                    drawTiles();
                    drawBackdrop();
                    if (hasNext) {
                        updateSelection();
                    }

                    drawButtons(5, 6);
                    break;
                case 8:
                    if (actionType == 1 | actionType == 4) {
                        drawQueue();
                    } else if (actionType == 3) {
                        int preview = 0;
                        if (cycleCount != 0) {
                            preview = cycleCount >> 1;
                        }

                        drawPreview(preview);
                    }

                    drawTiles();
                    drawBackdrop();
                    drawButtons(-1, 6);
                    break;
                case 9:
                    if (actionType == 1 | actionType == 4) {
                        drawQueue();
                    } else if (actionType == 3) {
                        int preview = 0;
                        if (cycleCount != 0) {
                            preview = cycleCount >> 1;
                        }

                        drawPreview(preview);
                    }

                    drawTiles();
                    drawBackdrop();
                    if (hasNext) {
                        updateSelection();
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

    private static void pauseAndRepaint() {
        if (!frameReady) {
            return;
        } else {
            needsRepaint = false;
            dirtyFlag = true;
            instance.requestRepaint();

            // Wait until paint has finished the frame
            do {
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            } while (!frameReady);

            dirtyFlag = false;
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
        ++coinCount;
        cursorIndex2 = currentTime;
        int elapsed = (cursorPos = (int) System.currentTimeMillis() - cursorCol2) - cursorIndex2;
        int idx;
        for (idx = 0; idx < 3; ++idx) {
            pendingInputs[idx] = pendingInputs[idx + 1];
        }

        pendingInputs[3] = cursorPos;
        if (cursorTarget < 4) {
            ++cursorTarget;
        }

        // Average step over the last few samples
        if (cursorTarget > 1) {
            averageStep = (cursorPos - pendingInputs[4 - cursorTarget]) / (cursorTarget - 1);
        } else {
            averageStep = 0;
        }

        frameStep = currentTime;
        frameStep = (currentTime = (currentTime += averageStep) + (cursorPos - currentTime >> 2)) - frameStep;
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
            busy = !busy;
            blinkTime = currentTime;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", itemFlags);
    }

    private static void updateFrame(int stage, int progress) {
        if (!dirty) {
            return;
        }

        updateTiming();
        if (currentTime - lastRefresh > 500) {
            pauseAndRepaint();
            lastRefresh = currentTime;
            ++dayCounter;
        }
    }

	public final void run() {
		dirty = false;
		recordTable = -1;
		frameReady = true;
		cursorLast = 0;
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

			highScores = new int[58];

			for(int i = 0; i < 58; ++i) {
				highScores[i] = dataStream.readInt();
			}

			closeResource();
		} catch (IOException e) {
			;
		}

		if(!dirty) {
			cursorCol2 = (int)System.currentTimeMillis();
			currentTime = 0;
			cursorPos = 0;
			cursorIndex2 = 0;
			initState();
			itemFlags = readRecord("ropt");
			if(itemFlags == null || itemFlags.length != 3) {
				itemFlags = new byte[3];

				for(int i = 0; i < 3; ++i) {
					itemFlags[i] = 0;
				}

				itemFlags[0] = 1;
			}

			sprites = new Sprite[10];
			drawOrder = new int[10];
			spriteCount = 0;
			comboCount2 = -1;
			abandonCount = -1;
			horizontalNavigation = false;
			sceneLocked = false;
			navigationEnabled = false;
			slots = new Slot[10];
			cameraOffset = 0;
			processPending(true);
			confirmPending = true;
			jumps = -1;
			confirmReady = false;
			dataLoaded = false;
			fadeLevel = -1;
			hintIndex = -1;
			animating2 = false;
			byteTable = new byte[58];
			colorCache = new int[79];
			curveA = new int[3];
			curveA[0] = '\u0096';
			curveA[1] = -455;
			curveA[2] = 0;
			curveB = new int[4];
			curveB[0] = 50;
			curveB[1] = 25;
			curveB[2] = -25;
			curveB[3] = 0;
			curveC = new int[3];
			curveC[0] = '\u0096';
			curveC[1] = 0;
			curveC[2] = 455;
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

			if(!animating2) {
				setScoreLimit(0);
			}

			colorBase = 7773184;
			colorStep = 0;
			baseX = -1973248;
			colorShadow = -3138560;
			colorHighlight = -3587072;
			colorCurrent = colorBase;
			setScoreLimit(0);
			blocked = false;
			isPaused = false;
			cameraZoom = 15360;
			pauseMenuOpen = false;
			fadeLevel2 = 0;
			cellSize2 = 20;
			fallTargets = new int[56];
			cellSize = 56;
			barHeight = 71;
			rowHeight = 8 + 7 * cellSize2;
			rowGap = 8 * cellSize2;
			boardOffsetX = 120 - (rowHeight >> 1) - 1;
			boardOffsetY = cellSize + 1;
			gridLeft = cellSize - 1 - getFontHeight(0);
			getFontHeight(0);
			centerX = 120;
			bestX = centerX + 90;
			countX = centerX + 90;
			hudHeight = 180;
			hudSpacing = 299 - barHeight - 74;
			hudX = boardOffsetY + rowGap + (cellSize2 >> 2);
			columnBase = boardOffsetX;
			hudWidth = boardOffsetY + rowGap + (cellSize2 >> 2);
			loadStrings(0);
			dirty = true;
			loadTable(0);
			clockEnabled = true;
		}

		compact = false;
		inGame = false;
		dirtyFlag = false;
		needsRepaint = false;
		helpVisible = false;
		drawSuppressed = false;
		hidden = false;
		resetScreen();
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

					if(cursorLast != 0 && (cursorLast & 1) != 0) {
						if(isKeyDown(131085) && !isScrollAnimating() && (pageIndex > 0 || scrollPos > 0)) {
							addScroll(-frameStep * 48);
						}

						if(isKeyDown(131087) && !isScrollAnimating() && pageIndex < autoMoveTimer - 1) {
							addScroll(frameStep * 48);
						}
					}

					if(helpVisible) {
						needsRepaint = true;
					} else {
						if(locked) {
							int hit = -1;
							setFocus(-1);
							if((hit = findSpriteAt(hit)) != -1) {
								setFocus(hit);
							}
						}

						if(scrolling && comboCount2 != -1 && !sprites[comboCount2].fixed) {
							int index = comboCount2;
							int left = spriteScreenX(index) + acceptCount;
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

							int targetX = acceptCount + shiftX;
							int targetY = cameraY + shiftY;
							int clampedX = clampX(targetX);
							int clampedY = clampY(targetY);
							if(clampedX != acceptCount || clampedY != cameraY) {
								dragStartX = getScrollX();
								colBonus = getScrollY();
								acceptCount = clampedX;
								cameraY = clampedY;
								scrollStartTime = currentTime;
							}
						}

						if(!isKeyDown(selectionDepth)) {
							selectionDepth = 0;
						} else {
							// key repeat: first after 400 ms, then every 100 ms
							for(int elapsed = currentTime - hudY; elapsed > 400 && repeatCount < 1 || elapsed > 100 && repeatCount >= 1; elapsed = currentTime - hudY) {
								pressKey(selectionDepth);
								if(repeatCount < 1) {
									hudY += 400;
								} else {
									hudY += 100;
								}

								++repeatCount;
							}
						}
					}

					if(inGame) {
						boolean stillRunning;
						if(confirmDialog) {
							stillRunning = false;
						} else {
							if(musicRunning) {
								state(3);
								startLevel(false);
								musicRunning = false;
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
							initState();
							compact = false;
							inGame = false;
							needsRepaint = false;
							resetScreen();
							resetKeys();
						}
					} else if(!tickLoading()) {
						if(gameThread == null) {
							return;
						}

						needsRepaint = false;
						inGame = true;
						if(!compact) {
							resetLoading();
							initState();
							compact = true;
							loadGameAssets();
						} else if(currentTitle != null) {
							layoutText(savedDrawFont, dialogX, currentTitle, boxW, animStep, false, savedCentered);
							boxX = animFrames;
							boxY = hintTimer;
							panelWidth = hoverY;
							panelHeight = pendingClicks;
							anchorX = savedAnchorX;
							viewY = savedAnchorY;
							cursorLast = cursorSaved;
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
							keyInput = false;

							try {
								Thread.yield();
							} catch (Exception e) {
								;
							}
						} while(!frameReady || keyInput);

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
					if(bonus + 10000 < (int)System.currentTimeMillis()) {
						timedOut = true;
					}

					if(idle & timedOut) {
						synchronized(lock) {
							try {
								lock.wait(10000L);
							} catch (Exception e) {
								bonus = (int)System.currentTimeMillis();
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

	private static void resetScreen() {
		if(confirmPending) {
			loadStrings(1);
		} else {
			closingFlag = false;
			screenIndex = -1;
			if(compact) {
				if(hintIndex == -1) {
					initSprites(2);
				} else {
					initSprites(hintIndex);
					hintIndex = -1;
				}
			} else {
				loadTable(1);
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

					int firstIndex = findIndex(0, 26);
					short base = dataTable[247];
					short nextItem = dataTable[136 + (base + 4 + firstIndex)];
					int insertValue = 14;
					int insertIndex = findIndex(0, nextItem);
					short listBase = dataTable[0 + 247];

					// shift the list entries up by one and insert the value at its place
					for(int i = dataTable[136 + (listBase + 2)] - 1; i > insertIndex; --i) {
						dataTable[136 + (listBase + i + 3)] = dataTable[136 + (listBase + i + 2)];
					}

					dataTable[136 + (listBase + insertIndex + 3)] = (short)insertValue;
					if(!dataLoaded) {
						quickLoaded = false;
						bonusPoints = -1;
						pendingSave = true;
						loadGame();
						curveValue = 0;
						selectedLevel = 0;
						cursorIndex = 0;
						animOffset = 0;
						animDir = 0;
						gotoFlag = false;
						animState = -1;
						animStage = 0;
						lives = byteTable[0];
						levelIndex = 0;
						chosenOption = 0;
						maxIndex = curveValue;
						bonusTimer = 0;
						bonusActive = false;
						actionTimer = 0;
						achievements = new int[57];

						for(int i = 0; i < 57; ++i) {
							achievements[i] = 0;
						}

						pathPoints = readIntArray(0, 62, 40, null);
						dataLoaded = true;
					}
				}

				initSprites(0);
				if(jumps != -1) {
					initSprites(jumps);
					jumps = -1;
				}
			}
		}
	}

	private static void resetLoading() {
		unloadTable(1);
		clearStrings(2);
		dialogText = null;
	}

	private static boolean tickLoading() {
		if(confirmPending) {
			if(!confirmReady && !animating2) {
				instance.keyPressed(dataTable[17] - 30);
				confirmReady = true;
			}

			needsRepaint = true;
			return true;
		} else if(closingFlag) {
			return false;
		} else {
			while(currentScroll > eventCode) {
				--currentScroll;
			}

			while(currentScroll + scrollRow <= eventCode) {
				++currentScroll;
			}

			updateCurve();
			needsRepaint = true;
			return true;
		}
	}

	private static boolean confirmAction(int id) {
		int value = dataTable[id * 4 + 1 + 270];
		if(!animating2 && value == 1) {
			animating2 = true;
			comboCount = id;
			entryFlag = cursorLast;
			dialogText = id == 22?strings[80]:(id == 28?strings[77]:null);
			if(dialogText == null) {
				value = dataTable[4 * id + 3 + 270];
				dialogText = replacePlaceholder(strings[4], strings[value], 1);
			}

			String message = "\u0016" + dialogText;
			setupTextBox(0, message, 39, getContentY(), 162, 244 - getContentY(), 0, 0, 15, false);
			setCursor(-1, false);
			editValue = 0;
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
			initSprites(target);
		}

		if(kind == 4 && event == 1) {
			itemFlags[target] = (byte)(1 - itemFlags[target]);
			saveOptions();
			if(target == 0 && itemFlags[0] != 0) {
				vibrate(300);
			}
		}

		if(kind == 2 && event == 1 && confirmAction(action)) {
			if(action == 9) {
				closingFlag = true;
			}

			if(action == 5) {
				exitMidlet();
			}

			if(action == 11) {
				popMenu();
			}

			if(action == 12) {
				performAction(comboCount, 1);
				animating2 = false;
				setCursor(entryFlag, false);
			}

			if(action == 13) {
				animating2 = false;
				setCursor(entryFlag, false);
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
				lives = 0;
				levelIndex = 0;
			}
		}

		if(kind == 3 && event == 1 && confirmAction(action)) {
			handleKey2(action);
		}

	}

	private static void handleInput(int key) {
		
		if (closingFlag)
			return;

		if (animating2) {
			if (matchKey(key, 196625))
				performAction(12, 1);

			if (matchKey(key, 9))
				performAction(13, 1);

			if (matchKey(key, 131085)) {
				--editValue;
				if (editValue < 0)
					editValue = 0;
			}

			if (matchKey(key, 131087)) {
				++editValue;
				if (editValue >= pageCount - 1)
					editValue = pageCount - 1;
			}
			return;
		}
		if (confirmPending) {
			if (confirmReady && (matchKey(key, 262166))) {
				confirmPending = false;
				clearStrings(1);
				resetScreen();
				resetKeys();
			}
			return;
		}

		boolean previousKey;
		int id;

		switch (gameLevel) {
		case 1:
			if (counts[screenIndex] != 6)
				break;
			id = counts[screenIndex];

			if (matchKey(key, 131087)) {

				if (pageIndex < autoMoveTimer - 1) {
					handleKey(2);
				}
			} else if (matchKey(key, 131085)) {

				if (pageIndex > 0 || scrollPos > 0) {
					handleKey(4);
				}
			} else if (matchKey(key, 9)) {
				popMenu();
			} else if (matchKey(key, 196625)) {
				id = counts[screenIndex];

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
				busy = true;
				blinkTime = currentTime;
				eventCode += direction;
				if (eventCode < 0) {
					eventCode = fadeLevel - 1;
				}
				if (eventCode >= fadeLevel) {
					eventCode = 0;
				}
				int itemOffset = digitCounts[eventCode] << 2;
				short itemState = dataTable[270 + (itemOffset + 2)];
				if (itemState == 0) {
					direction = 0;
				}
			}
			id = digitCounts[eventCode];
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

			id = counts[screenIndex];

			previousKey = matchKey(key, 131076);
			boolean nextKey = matchKey(key, 131078);

			switch (id) {
			case 19:

				if ((matchKey(key, 8) || matchKey(key, 131083))) {
					if (byteTable[0] >= selectedLevel) {
						lives = selectedLevel;
						initSprites(20);
					}
				}

			case 12:

				if (stepSelection(previousKey, nextKey)) {
					lives = cursorIndex;
				}

				if (matchKey(key, 9)) {
					popMenu();
				}
				break;

			case 20: // level select

				if ((matchKey(key, 8) || matchKey(key, 131083))) {
					if (indexOfFlag() != -1) {
						clearMessageStates();
						setCursor(0, true);
					} else {
						clearStage();
						startRandomLevel(lives, levelIndex);
					}
				}
				if (matchKey(key, 9)) {
					if (indexOfFlag() == -1) {
						levelIndex = 0;
						gotoFlag = true;
						popMenu();
					}
				}
				if (matchKey(key, 131078)) {
					if (indexOfFlag() == -1 && isUnlocked(cursorIndex, levelIndex)) {
						levelIndex++;
						if (levelIndex > 7) {
							levelIndex = 7;
						}
					}
				}
				if (matchKey(key, 131076)) {
					if (indexOfFlag() == -1) {
						levelIndex--;
						if (levelIndex < 0) {
							levelIndex = 0;
						}
					}
				}
				if (matchKey(key, 131072)) {
					if (indexOfFlag() == -1 && levelIndex > 3) {
						levelIndex -= 4;
					}
				}
				if (matchKey(key, 131074)) {
					if (indexOfFlag() == -1 && isUnlocked(cursorIndex, levelIndex + 3)) {
						if (levelIndex < 4) {
							levelIndex += 4;
						}
					}
				}
				break;
			case 21:

				if (stepSelection(previousKey, nextKey)) {
					chosenOption = cursorIndex;
					drawLevelInfo();
				}
				if (matchKey(key, 9)) {
					popMenu();
				}
				break;
			}
			if (matchKey(key, 131085) || matchKey(key, 131087)) {
				busy = true;
				blinkTime = currentTime;
			}
			return;
		}
		if (matchKey(key, 9)) {
			if (screenIndex == 0) {
				if (compact) {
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
		int screenId = counts[screenIndex];
		short screenRecord = dataTable[screenId + 247]; // menu record of the current screen
		gameLevel = dataTable[136 + (screenRecord + 0)]; // type
		keyCount = dataTable[136 + (screenRecord + 1)]; // title
		fadeLevel = 0;
		currentScroll = 0;
		setCursor(0, false);
		int height = getFontHeight(0);
		if (gameLevel == 5) {
			height = getFontHeight(0) + 3;
		}
		scrollRow = (244 - getContentY()) / height;
		while (currentScroll > eventCode) {
			currentScroll--;
		}
		while (currentScroll + scrollRow <= eventCode) {
			currentScroll++;
		}
		if (gameLevel == 5) {
			scrollRow = (244 - getContentY()) / (getFontHeight(0) + 3);
		} else {
			scrollRow = (244 - getContentY()) / getFontHeight(0);
		}

		int enabledIndex;

		switch (gameLevel) {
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

					digitCounts[fadeLevel] = itemId;
					
					if (enabledIndex == -1) {
						if (dataTable[270 + ((itemId << 2) + 2)] == 0) {
							enabledIndex = fadeLevel;
						}
					}
					fadeLevel++;
				}
			}
			if (dataTable[270 + ((digitCounts[eventCode] << 2) + 2)] != 0) {
				if (enabledIndex > -1) {
					eventCode = enabledIndex;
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
						String[] replacements = { colorCache[14] + "", colorCache[15] + "", colorCache[16] + "",
								colorCache[17] + "" };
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
			fadeLevel++;
			break;
		}
		processState(screenId);
		measureMenu();
	}

	private static void initSprites(int screenId) {
		if (screenIndex >= 0) {
			foundationCounts[screenIndex] = eventCode;
		}
		screenIndex++;
		counts[screenIndex] = screenId;
		eventCode = 0;
		refreshMenu();
	}

	private static void popMenu() {
		screenIndex--;
		eventCode = foundationCounts[screenIndex];
		refreshMenu();
	}

	private static int findIndex(int screenId, int item) {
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
		switch(gameLevel) {
		case 5:
		case 0:
			lineHeight = getFontHeight(0);
			if (gameLevel == 5) {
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
	private static void drawProgress(int first, int visible, int total) {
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
		drawText(512, strings[keyCount], 120, 9, Graphics.TOP | Graphics.HCENTER);
	}

	private static void renderScreen() {
		setClip(0, 0, 240, 299);
		if (animating2) {
			drawBackground();
			int textId = viewY;
			graphics.setColor(0xFFFFFF);
			drawTextBlock(0, anchorX, textId, scrollPos >> 10);
			boolean moreAbove = false;
			if ((pageIndex > 0) || (scrollPos > 0)) {
				moreAbove = true;
			}
			boolean moreBelow = false;
			if (pageIndex < autoMoveTimer - 1) {
				moreBelow = true;
			}
			updateArrows(moreAbove, moreBelow);
			drawButtons(2, 3);
			return;
		}
		if (confirmPending) {
			fillGradient(0, 0, 240, 299, 0x0CCBDF, 0x637C);
			drawButtons(67, -1);
			return;
		}

		idleFlag = true;
		drawBackground();
		int y = getContentY();
		drawTitle();

		int selectLabel = -1;

		int backLabel;

		if (screenIndex > 0) {
			backLabel = 6;
		} else if (compact) {
			backLabel = 9;
		} else {
			backLabel = 8;
		}

		switch (gameLevel) {
		case 0:
			for (int i = currentScroll; i < fadeLevel && i - currentScroll < scrollRow; i++) {
				final int itemOffset = digitCounts[i] << 2;
				short type = dataTable[itemOffset + 270];
				short action = dataTable[270 + (itemOffset + 1)];
				short state = dataTable[270 + (itemOffset + 2)];
				short textId = dataTable[270 + (itemOffset + 3)];
				String label = strings[textId];
				
				int color = 0xFFFFFF;
				if (type == 4) {
					label = label + " : ";
					if (itemFlags[action] == 1) {
						label = label + strings[10];
					} else {
						label = label + strings[11];
					}
				}
				if (state == 1) {
					color = 0x555555;
				} else if (i == eventCode) {
					color = 0xFF0000;
					if (type == 4) {
						selectLabel = 7;
					} else if (type == 5) {
						selectLabel = 10 + (itemFlags[action] != 0 ? 1 : 0);
					} else {
						selectLabel = 5;
					}
				}
				textStyle = 0;
				graphics.setColor(color);
				drawText(0, label, 120, y, Graphics.TOP | Graphics.HCENTER);
				y += getFontHeight(0);
			}

			if (fadeLevel > scrollRow) {
				drawProgress(currentScroll, scrollRow, fadeLevel);
			}
			drawButtons(selectLabel, backLabel);
			return;
		case 1: { // info/hint text screen
			graphics.setColor(0xFFFFFF);
			drawTextBlock(0, 39, boxY, scrollPos >> 10);

			if (needsLayout) {
				drawProgress(scrollPos, 244 - getContentY() << 10, (lineOffsets[autoMoveTimer - 1] << 10) + (244 - getContentY() << 10));
				needsLayout = false;
			}
			boolean moreAbove = false;
			if ((pageIndex > 0) || (scrollPos > 0)) {
				moreAbove = true;
			}
			boolean moreBelow = false;
			if (pageIndex < autoMoveTimer - 1) {
				moreBelow = true;
			}
			updateArrows(moreAbove, moreBelow);

			drawButtons(-1, backLabel);
			return;
		}
		case 2: {
			final int screenId = counts[screenIndex];
			switch (screenId) {
			case 12:
				drawCustomScreen();
				drawButtons(-1, 6);
				return;
			case 19:
				drawCustomScreen();
				if (screenId == 19) {
					if (byteTable[0] < selectedLevel) {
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
				if (indexOfFlag() == -1) {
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
			for (int ix = currentScroll; ix < fadeLevel && ix - currentScroll < scrollRow; ix++) {
				int itemOffset = digitCounts[ix] << 2;
				short itemType = dataTable[itemOffset + 270];

				short state;
				if ((state = dataTable[270 + (itemOffset + 2)]) != 1 && ix == eventCode) {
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
					if (itemFlags[dataTable[270 + ((item << 2) + 1)]] == 1) {
						label += strings[10];
					} else {
						label += strings[11];
					}
				}

				int textW = getStringWidth(0, label);
				if (dataTable[270 + (item << 2)] == 5) {}
				textW += 36;

				if (item == digitCounts[eventCode]) {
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

				if (item == digitCounts[eventCode]) {
					int savedX = clipX;
					int savedY = clipY;
					int savedW = clipWidth;
					int savedH = clipHeight;
					setClip(0, 0, 240, 299);
					setUpdateClip();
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

			if (fadeLevel > scrollRow) {
				drawProgress(currentScroll, scrollRow, fadeLevel);
			}
			drawButtons(selectLabel, backLabel);
			return;
		}
		default:
			break;
		}
	}
	
	private static void useItem(int index, int button, int mode) {
		while (true) {
			if (index == -1) {
				return;
			}
			switch(mode) {
			case 2:
				useItem(index, button, 0);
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

	private static void clearSprite(int index) {
		if (sprites[index].selectable) { 
			setFocus(index);
			return;
		}
	}
	
	private static void processPending(boolean paint) {
		int i;
		if (!updatingFlag) {
			updatingFlag = true;
			if (spriteCount > 0) {
				if (abandonCount != -1) {
					onSpriteEvent(abandonCount, 9, false);
					abandonCount = -1;
				}
				if ((comboCount2 == -1)) {
					if ((i = findSpriteIndex(0)) != -1) {
						clearSprite(i);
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
        int focused = comboCount2;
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
            boolean hadFocus = comboCount2 != -1;
            if (updatingFlag && comboCount2 == -1) {
                setFocus(0);
            }
            if (!updatingFlag) {
                processPending(true);
                if (comboCount2 == -1) {
                    clearSprite(0);
                }
            }
            boolean activated = false;
            if (hadFocus) {
                if (matchKey(keys, 196616)) {
                    useItem(comboCount2, 0, 0);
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
                        if (comboCount2 != -1) {
                            curX = spriteLayoutX(comboCount2);
                            curY = spriteLayoutY(comboCount2);
                            curWidth = sprites[comboCount2].width;
                            curHeight = sprites[comboCount2].height;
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
                                if (screenY + sprites[i].height > boardY && screenY < boundsBottom) {
                                    if (screenX < boundsLeft && screenX > viewX) {
                                        int distance;
                                        if ((distance = screenX - viewX) > hiddenLeft) {
                                            hiddenLeft = distance;
                                        }
                                    } else {
                                        int distance;
                                        if (screenX > boundsLeft + boundsWidth && screenX < boundsRight
                                                && (distance = boundsRight - screenX) > hiddenRight) {
                                            hiddenRight = distance;
                                        }
                                    }
                                }
                                if (screenX + width > viewX && screenX < boundsRight) {
                                    if (screenY < boundsTop && screenY > boardY) {
                                        int distance;
                                        if ((distance = screenY - boardY) > hiddenAbove) {
                                            hiddenAbove = distance;
                                        }
                                    } else {
                                        int distance;
                                        if (screenY > boundsTop + boundsHeight && screenY < boundsBottom
                                                && (distance = boundsBottom - screenY) > hiddenBelow) {
                                            hiddenBelow = distance;
                                        }
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < spriteCount; i++) {
                            if (i != comboCount2 && sprites[i].enabled) {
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
        viewX = Integer.MAX_VALUE;
        boardY = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[i];
            int screenX = spriteScreenX(i);
            int screenY = spriteScreenY(i);
            int right = screenX + sprite.width;
            int bottom = screenY + sprite.height;
            if (screenX < viewX) {
                viewX = screenX;
            }
            if (screenY < boardY) {
                boardY = screenY;
            }
            if (right > boundsRight) {
                boundsRight = right;
            }
            if (bottom > boundsBottom) {
                boundsBottom = bottom;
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

    private static void enableElement(int id, boolean flag) {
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

    private static void clearStage() {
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
        comboCount2 = -1;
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
        scrollStartTime = 0;
        colBonus = 0;
        dragStartX = 0;
        cameraY = 0;
        acceptCount = 0;
        scrolling = false;
        locked = false;
        selectionDepth = 0;
        viewX = Integer.MAX_VALUE;
        boardY = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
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
            if (screenX < viewX) {
                viewX = screenX;
            }
            if (screenY < boardY) {
                boardY = screenY;
            }
            if (right > boundsRight) {
                boundsRight = right;
            }
            if (bottom > boundsBottom) {
                boundsBottom = bottom;
            }
        }
        int index = ++spriteCount - 1;
        onSpriteEvent(index, 6, false);
        raiseInOrder(0);
    }

    /** Screen x of a sprite; the high flag bits of the reference shift it by a multiple of the content width. */
    private static int spriteScreenX(int reference) {
        int span = boundsRight - viewX;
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
        int span = boundsBottom - boardY;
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
        if (comboCount2 != index) {
            int previous = comboCount2;
            onSpriteEvent(previous, 5, false);
            comboCount2 = index;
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
                        clearStage();
                        performAction(12, 1);
                    } else if (id == 268435457) {
                        clearStage();
                        performAction(13, 1);
                    } else if (id == 268435458) {
                        clearStage();
                        performAction(11, 1);
                    }
                    switch (id) {
                        case 0:
                            switch (counts[screenIndex]) {
                                case 20:
                                    if (levelIndex > 0) {
                                        levelIndex--;
                                    }
                                    return;
                                case 21:
                                    if (stepSelection(true, false)) {
                                        chosenOption = cursorIndex;
                                        drawLevelInfo();
                                    }
                                    return;
                                default:
                                    stepSelection(true, false);
                                    return;
                            }
                        case 1:
                            switch (counts[screenIndex]) {
                                case 20:
                                    if (levelIndex < 7) {
                                        levelIndex++;
                                    }
                                    return;
                                case 21:
                                    if (stepSelection(false, true)) {
                                        chosenOption = cursorIndex;
                                        drawLevelInfo();
                                    }
                                    return;
                                default:
                                    stepSelection(false, true);
                                    return;
                            }
                        case 2:
                            if (counts[screenIndex] == 19 && byteTable[0] >= selectedLevel) {
                                lives = selectedLevel;
                                initSprites(20);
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
                            if (!isUnlocked(lives, id - 4) && id != 3 || indexOfFlag() != -1) {
                                break;
                            }
                            levelIndex = id - 3;
                            clearStage();
                            startRandomLevel(lives, levelIndex);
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
                        switch (counts[screenIndex]) {
                            case 12: // '\f'
                                showPrevious = true;
                            break;

                            case 21: // '\025'
                                showPrevious = true;
                            break;
                            case 19:
                                if(cursorIndex>0){
                                    showPrevious = true;
                                }
                                break;
                            case 20:
                                if(indexOfFlag() == -1 && levelIndex >0){
                                    showPrevious=true;
                                }
                                break;
                        }
                        if (showPrevious) {
                            int frame = 20;
                            if (spriteState != 6 && (spriteState == 2 || spriteState == 4) && animState == 2 && animStage == 2) {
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
                        switch (counts[screenIndex]) {
                            case 12: // '\f'
                                showNext = true;
                            break;
                            case 21: // '\025'
                                showNext = true;
                            break;

                            case 19: // '\023'
                                maxIndex=5;
                                // fall through
                            default:
                                if (cursorIndex < maxIndex){
                                    showNext = true;
                                }
                            break;

                            case 20: // '\024'
                                if(indexOfFlag() == -1) {
                                    if (levelIndex < 7) {
                                        showNext = true;
                                    }
                                }
                            break;
                        }
                        if (showNext) {
                            int frame = 20;
                            if (spriteState != 6 && (spriteState == 2 || spriteState == 4) && animState == 2 && animStage == 2) {
                                frame = 19;
                            }
                            if (isKeyDown(0x20006)) {
                                frame = 19;
                            }
                            drawIcon(frame, x, y, 20, 6);
                        }
                        break;

                    case 2: // '\002'
                        switch (counts[screenIndex]) {
                        case 12:
                            if (animState != -1) {
                                setCursor(-1, true);
                                panBy(x, y);
                                drawTextBlock(pendingScroll, anchorX, viewY, scrollPos >> 10);
                                boolean showDown = false;
                                boolean showUp = false;

                                if (pageIndex > 0 || scrollPos > 0) {
                                    showUp = true;
                                    canScrollUp = true;
                                } else {
                                    canScrollUp = false;
                                }
                                if (pageIndex < autoMoveTimer - 1) {
                                    showDown = true;
                                    canScrollDown = true;
                                } else {
                                    canScrollDown = false;
                                }
                                drawArrows(showUp, showDown);
                            }
                        break;

                        case 19:
                            if (animState != -1) {
                                if (byteTable[0] < selectedLevel) {
                                    String str = strings[92];
                                    graphics.setColor(0xfe9b00);
                                    drawText(513, str, x + (width >> 1), y + (height >> 1) + (getFontHeight(513) >> 1), Graphics.BOTTOM | Graphics.HCENTER);
                                } else {
                                    String str = strings[25 + selectedLevel];
                                    graphics.setColor(0xfe9b00);
                                    drawText(513, str, x + (width >> 1), y + (height >> 1) - (getFontHeight(513) >> 1), Graphics.BOTTOM | Graphics.HCENTER);
                                }
                            }
                        break;

                        case 20:
                            if (checkAchievement(selectedLevel + 14)) {
                                drawMessage(1 + selectedLevel);
                                achievements[selectedLevel + 1] = 1;
                                messageId = 1 + selectedLevel;
                            }
                            String str = strings[25 + selectedLevel];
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
                        if(isUnlocked(lives, levelIndex) || spriteId-3 == 0 || isUnlocked(lives, spriteId-3-1)){
                            drawStageCaption(x, y, width, height);
                        }
                        if (indexOfFlag() != -1) {
                            advanceStepper();
                            updateSelection();
                        }
                    break;

                    case 11: // '\013'
                        advanceStepper();
                    break;

                    case 12: // '\f'
                        if (counts[screenIndex] == 21) {
                            String str;
                            if (colorCache[selectedLevel] >= getMaxValue(selectedLevel))
                                str = strings[94 + selectedLevel];
                            else
                                str = strings[93];

                            maxIndex = 13;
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
                            drawTextBlock(pendingScroll, anchorX, viewY, scrollPos >> 10);

                            if (pageIndex > 0 || scrollPos > 0) {
                                showUp = true;
                                canScrollUp = true;
                            } else {
                                canScrollUp = false;
                            }
                            if (pageIndex < autoMoveTimer - 1) {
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
        return interpolatePan(dragStartX, acceptCount, currentTime - scrollStartTime, 400);
    }

    private static int getScrollY()
    {
        return interpolatePan(colBonus, cameraY, currentTime - scrollStartTime, 400);
    }

    private static int clampX(int offset)
    {
        if(!horizontalNavigation)
            return acceptCount;
        int contentWidth = boundsRight - viewX;
        boolean gapAtLeft = false;
        gapAtLeft = viewX - margin + offset > boundsLeft;
        boolean gapAtRight = false;
        gapAtRight = boundsRight + margin + offset < boundsLeft + boundsWidth;
        if(contentWidth < boundsWidth)
        {
            if(gapAtLeft && !gapAtRight)
                offset = boundsLeft + boundsWidth - margin - boundsRight - 1;
            if(!gapAtLeft && gapAtRight || !gapAtLeft)
                offset = boundsLeft + margin - viewX + 1;
        } else
        {
            if(gapAtLeft && !gapAtRight)
                offset = boundsLeft + margin - viewX;
            if(!gapAtLeft && gapAtRight)
                offset = boundsLeft + boundsWidth - margin - boundsRight;
        }
        return offset;
    }

    private static int clampY(int offset)
    {
        int contentHeight = boundsBottom - boardY;
        boolean gapAtTop = false;
        gapAtTop = boardY - margin + offset > boundsTop;
        boolean gapAtBottom = false;
        gapAtBottom = boundsBottom + margin + offset < boundsTop + boundsHeight;
        if(contentHeight < boundsHeight)
        {
            if(gapAtTop && !gapAtBottom)
                offset = boundsTop + boundsHeight - margin - boundsBottom - 1;
            if(!gapAtTop && gapAtBottom || !gapAtTop)
                offset = boundsTop + margin - boardY + 1;
        } else
        {
            if(gapAtTop && !gapAtBottom)
                offset = boundsTop + margin - boardY;
            if(!gapAtTop && gapAtBottom)
                offset = boundsTop + boundsHeight - margin - boundsBottom;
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
        if (scrollPos > lineOffsets[autoMoveTimer - 1] << 10) {
            scrollPos = lineOffsets[autoMoveTimer - 1] << 10;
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
            needsLayout = true;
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
            needsLayout = true;
        } else {
            scrollPos = scrollOrigin + scrollDistance;
        }
        clampScroll();
        for (int line = 0; line < autoMoveTimer; line++) {
            if (lineOffsets[line] <= scrollPos >> 10 && lineOffsets[line + 1] > scrollPos >> 10) {
                pageIndex = line;
                return;
            }
        }
    }

    private static void setCursor(int cursor, boolean save) {
        if (save) {
            cursorSaved = cursor;
        }
        cursorLast = cursor;
    }

    private static void drawMessage(int id) {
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
            if (darkTheme) {
                int stageNumber = bonusSub + 1;
                int bestScore;
                if ((bestScore = colorCache[30 + (chapter << 3) + bonusSub]) > 0) {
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

                switch (actionType) {
                    case 1:
                        {
                            String[] args = {
                                    chapterName,
                                    new StringBuffer().append(stageNumber).toString(),
                                    new StringBuffer().append(getSpriteY(1, actionCount - 1)).toString(),};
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
                                    new StringBuffer().append(getSpriteY(3, actionCount - 1)).toString(),};
                            text = formatString(strings[163], args);
                            break;
                        }
                    case 4:
                        {
                            String[] args = {
                                    chapterName,
                                    new StringBuffer().append(stageNumber).toString(),
                                    new StringBuffer().append(getSpriteY(4, actionCount - 1)).toString(),};
                            text = formatString(strings[164], args);
                            break;
                        }
                }
            } else {
                int levelNumber = actionCount;
                switch (actionType) {
                    case 1:
                        {
                            String[] args = {
                                    new StringBuffer().append(levelNumber).toString(),
                                    new StringBuffer().append(getSpriteY(1, actionCount - 1)).toString(),};
                            text = formatString(strings[157], args);
                            break;
                        }
                    case 2:
                        {
                            String[] args = {new StringBuffer().append(levelNumber).toString(),};
                            text = formatString(strings[158], args);
                            break;
                        }
                    case 3:
                        {
                            String[] args = {
                                    new StringBuffer().append(levelNumber).toString(),
                                    new StringBuffer().append(getSpriteY(3, actionCount - 1)).toString(),};
                            text = formatString(strings[159], args);
                            break;
                        }
                    case 4:
                        {
                            String[] args = {
                                    new StringBuffer().append(levelNumber).toString(),
                                    new StringBuffer().append(getSpriteY(4, actionCount - 1)).toString(),};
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
            if (darkTheme) {
                String bestText = "";
                if (hasScore) {
                    bestText = replacePlaceholder(strings[166], new StringBuffer().append(colorCache[30 + (chapter << 3) + bonusSub])
                            .toString(), 1);
                }
                String[] args = {new StringBuffer().append(getCoinTotal()).toString(), bestText};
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
        achievements[id] = 2;
        isPaused = true;
        blocked = false;
    }

    private static void clearMessageStates() {
        for (int id = 0; id < 57; id++) {
            achievements[id] = 0;
        }
    }

    private static void selectCurve() {
        final int tableStart = cardBuffer[stageIndex];
        // animation table: [frameCount, frameDuration, frames...]
        if ((clockMs - levelStartTime) / columnHeights[tableStart + 1] > columnHeights[tableStart] - 1) {
            stageProgress++;
        }
    }

    private static void initSprite(final Tile tile, final int kind, final int type, final int start, final int timeB) {
        tile.kind = kind;
        tile.selectable = true;
        tile.type = type;
        tile.startTime = start;
        tile.timerA = 0;
        tile.timerB = 0;
        tile.queuedState = 0;
        tile.queueDelay = 0;
        tile.queueStart = 0;
        tile.frameIndex = 0;
        tile.frameTime = 0;
        tile.savedState = 0;
        tile.iconIndex = 0;
        tile.offsetX = 0;
        tile.offsetY = 0;
        tile.posB = 0;
        tile.posC = 0;
        tile.shakeX = 0;
        tile.shakeY = 0;
    }

    private static void copyTile(final Tile from, final Tile to) {
        to.kind = from.kind;
        to.selectable = from.selectable;
        to.type = from.type;
        to.startTime = from.startTime;
        to.timerA = from.timerA;
        to.timerB = from.timerB;
        to.queuedState = from.queuedState;
        to.queueDelay = from.queueDelay;
        to.queueStart = from.queueStart;
        to.frameIndex = from.frameIndex;
        to.frameTime = from.frameTime;
        to.savedState = from.savedState;
        to.iconIndex = from.iconIndex;
        to.offsetX = from.offsetX;
        to.offsetY = from.offsetY;
        to.posB = from.posB;
        to.posC = from.posC;
        to.shakeX = from.shakeX;
        to.shakeY = from.shakeY;
    }

    private static void setTileState(int index, int type) {
        board[index].type = type;
        board[index].startTime = clockMs;
    }

    private static void startShake(int index, int kind) {
        board[index].timerA = 500;
        board[index].timerB = clockMs;
    }

    private static void addSpriteOffset(int index, int delta) {
        board[index].offsetY += delta;
        board[index].posC += delta;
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

    private static void updateTileFrame(int index) {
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

    private static int imageForValue(int kind) {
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
        int tableStart = cardBuffer[animation];
        int frame;
        if ((frame = (clockMs - board[index].startTime) / columnHeights[tableStart + 1]) > columnHeights[
                tableStart] - 1) {
            frame = columnHeights[tableStart] - 1;
        }
        if (columnHeights[tableStart] == 0) {
            frame = 0;
        } else {
            board[index].iconIndex = columnHeights[tableStart + 2 + frame];
        }
        return frame;
    }

    private static boolean isAnimationDone(int index) {
        if (board[index].type != 21 && board[index].type != 22 && board[index].type != 5 && board[index].type == 102) {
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

    private static void state(int state) {
        gameState = state;
        switch (gameState) {
            case 1:
                resetState();
                clearMessageStates();
                initMenuLayout();
                initSoundState();
                initEffects();
                initPlayer();
                return;

            case 2:
                if ((messageId = indexOfFlag()) > 0) {
                    drawMessage(messageId);
                }
                return;

            case 3:
                resetState();
                clearMessageStates();
                initMenuLayout();
                initSoundState();
                initEffects();
                initPlayer();
                return;

            case 4:
                if ((messageId = indexOfFlag()) > 0) {
                    drawMessage(messageId);
                }
                return;

            case 5:
                comboPending = false;

                setCursor(0, true);

                for (int j = 0; j < 56; j++) {
                    if (board[j].type == 101 && board[j].kind > 200 && board[j].kind <= 205) {
                        setTileState(j, 102);
                    }
                }
                levelTimer = clockMs;

                displayScore = baseScore;
                scoreTickTime = 0;

                gameOver = false;
                levelCleared = false;

                topRowOccupied = false;
                shaking = false;

                clearSelection();

                cursorIdle = true;
                lastRedrawTime = clockMs;
                sequenceIndex = 0;
                return;

            case 6:
                resetBonusCells();

                clampCamera();

                achievements[52] = 1;

                cascadeTimer = clockMs;
                lastTime = clockMs;

                gameOver = false;

                if (actionType != 2) {
                    for (int j = 0; j < enemyFlags.length; j++) {
                        enemyFlags[j] = 0;
                    }
                }
                return;

            case 7:
                if ((messageId = indexOfFlag()) > 0) {
                    drawMessage(messageId);
                }
                return;

            case 8:
                resetBonusCells();

                clampCamera();

                lastTime = clockMs;
                return;

            case 9:

                achievements[55] = 1;
                if ((messageId = indexOfFlag()) > 0) {
                    drawMessage(messageId);
                }
                return;
        }
    }

    private static void updateGame() {
        switch (gameState) {
            case 1:
                updateTiles();
                updateCells();
                if (computeTileMask()) {
                    state(2);
                }
                return;
            case 2:
                if (messageId > 0) {
                    advanceStepper();
                    hasNext = true;
                    if (hasSelection) {
                        selectCurve();
                    }
                    break;
                }
                state(5);
                return;
            case 3:
                updateTiles();
                updateCells();
                if (computeTileMask()) {
                    state(4);
                }
                return;
            case 4:
                if (messageId > 0) {
                    advanceStepper();
                    hasNext = true;
                    if (hasSelection) {
                        selectCurve();
                    }
                    break;
                }
                state(5);
                return;
            case 5:
                if (actionType != 2) {
                    if (gameOver && clockMs - gameOverTime > 1000) {
                        saveRecord();
                        break;
                    }
                    if (levelCleared && clockMs - clearTime > 1000) {
                        state(8);
                        break;
                    }
                    if (redrawPending) {
                        redrawPending = false;
                        redrawPending = false;
                    }
                    moveStartTime += frameStep <= 300 ? frameStep : 300;
                    if (lastScore <= 0 && !gameOver) {
                        if (!isRecordActive()) {
                            movesExhausted = true;
                        }
                        gameOver = true;
                        gameOverTime = clockMs;
                    }
                    boolean allCleared = true;
                    for (int idx = 0; idx < 56; idx++) {
                        if (board[idx].type != 1) {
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
                            if (board[idx].type != 1 && board[idx].kind > 0 && board[idx].kind <= 8) {
                                int value = board[idx].kind;
                                if (specialSeen) {
                                    finished = false;
                                    break;
                                }
                                for (int other = idx + 1; other < 56; other++) {
                                    if (board[other].type != 1 && board[other].kind == value) {
                                        finished = false;
                                        break scan;
                                    }
                                    if ((board[other].type == 101 || board[other].type == 102)
                                            && (board[other].kind == 101 || board[other].kind == 102)) {
                                        finished = false;
                                        break scan;
                                    }
                                }
                            } else if ((board[idx].type == 101 || board[idx].type == 102)
                                    && (board[idx].kind == 101 || board[idx].kind == 102)) {
                                specialSeen = true;
                            }
                        }
                        if (finished) {
                            if (actionType == 3) {
                                cycleCount = 0;
                            } else {
                                advanceTurn();
                            }
                            advanceBoard();
                        }
                    } else {
                        boardCleared = true;
                        if (actionType == 3) {
                            cycleCount = 0;
                        } else {
                            advanceTurn();
                        }
                        advanceBoard();
                    }
                    if (!chainActive && activeEffect != 104 && !levelCleared
                            && (actionType != 3 && checkRecordExpiry() || actionType == 3 && cycleCount >> 1 >= cycleLimit + 1)) {
                        if (isRecordActive()) {
                            if (actionType == 3) {
                                cycleCount = 0;
                            }
                            advanceBoard();
                        } else if (chainActive) {
                            updateRecord();
                        } else {
                            levelCleared = true;
                            clearTime = clockMs;
                        }
                    }
                    if (actionType == 4) {
                        boolean shiftDue;
                        if (moveStartTime - lastShiftTime >= hintDuration) {
                            lastShiftTime = moveStartTime;
                            shiftDue = true;
                        } else {
                            shiftDue = false;
                        }
                        if (shiftDue) {
                            if (centeredLayout) {
                                centeredLayout = false;
                            } else {
                                centeredLayout = true;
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
                                    if (board[idx].type != 5) {
                                        if (board[idx].type == 1) {
                                            gaps++;
                                        } else {
                                            if (board[idx].type != 4) {
                                                board[idx].savedState = board[idx].type;
                                            }
                                            setTileState(idx, 4);
                                            addSpriteOffset(idx, -(gaps * 20 + gaps));
                                            fallTargets[idx] = (7 - placed) * 7 + col;
                                            placed++;
                                        }
                                    }
                                }
                                if (itemFlags[2] == 1 && col == cursorCol) {
                                    cursorRow = 7 - (cursorRow - gaps);
                                }
                            }
                            for (int col = 0; col < 7; col++) {
                                for (int row = 0; row < 8; row++) {
                                    int idx = row * 7 + col;
                                    if (board[idx].type != 5 && board[idx].type != 1 && idx != fallTargets[idx]) {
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
                        if (canExecuteTask(specialKind)) {
                            executeTask(specialKind);
                        }
                    } else if (chainActive) {
                        if (clockMs - choiceCounter <= 1000 && advanceChain()) {
                            if (selectionCount > choiceTimer) {
                                confirmRecord();
                            }
                            if (lastScore - countPairs() <= 0) {
                                updateRecord();
                            }
                        } else {
                            updateRecord();
                        }
                    } else if (activeEffect != 106 && activeEffect != 107 && selectionCount >= 2) {
                        if (selectionMatches() && !chainActive && lastScore > 1 && activeEffect != 105) {
                            confirmRecord();
                        } else if (selectionMatches() && !chainActive) {
                            updateRecord();
                        } else {
                            bonusTotal = 0;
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
                    fillSelectionArrays();
                    checkSlotTimers();
                    updateVisualEffects();
                    dropTiles();
                    if (actionType != 3 && activeEffect != 104 && !gameOver && !levelCleared && !chainActive) {
                        checkTiles(1);
                    }
                    updateCells();
                    updateTiles();
                    gravitateTile();
                    updateShake();
                    if (moveStartTime - choiceCounter > 1000) {
                        comboPending = false;
                    }
                    return;
                }
                if (gameOver && clockMs - gameOverTime > 1000) {
                    saveRecord();
                } else {
                    if (!levelCleared || clockMs - clearTime <= 1000) {
                        if (redrawPending) {
                            redrawPending = false;
                            redrawPending = false;
                        }
                        moveStartTime += frameStep <= 300 ? frameStep : 300;
                        if (isBoardEmpty() && !gameOver) {
                            gameOver = true;
                            gameOverTime = clockMs;
                        }
                        if (!timeWarning && intervalTicks - (moveStartTime - elapsed) <= 10000) {
                            timeWarning = true;
                        }
                        if (checkRecordExpiry() && !levelCleared) {
                            levelCleared = true;
                            clearTime = clockMs;
                        }
                        int specialKind;
                        if ((specialKind = selectedSpecialKind()) != 0) {
                            if (canExecuteTask(specialKind)) {
                                executeTask(specialKind);
                            }
                        } else if (selectionCount >= 2) {
                            if (selectionMatches()) {
                                clearMatchedPair();
                            } else {
                                bonusTotal = 0;
                                rejectSelection(2);
                            }
                        }
                        fillSelectionArrays();
                        checkSlotTimers();
                        updateVisualEffects();
                        if (!gameOver && !levelCleared) {
                            checkTiles(2);
                        }
                        updateCells();
                        updateTiles();
                        gravitateTile();
                        break;
                    }
                    state(8);
                }
                return;
            case 6:
                if (gameOver && displayScore == baseScore && clockMs - gameOverTime > 1000) {
                    saveGame();
                    deleteRecord("quicksave");
                    state(7);
                    return;
                }
                if (actionType != 2) {
                    spawnCascadeTiles();
                    prepareShuffleCells();
                }
                updateCells();
                updateTiles();
                gravitateTile();
                if (actionType == 2 && !gameOver) {
                    gameOver = true;
                    gameOverTime = clockMs;
                    checkAchievements();
                    showResults(true);
                    break;
                }
                if (actionType != 2 && tryClearColumn() && !gameOver) {
                    gameOver = true;
                    gameOverTime = clockMs;
                    checkAchievements();
                    showResults(true);
                }
                return;
            case 7:
                if (messageId > 0) {
                    advanceStepper();
                    hasNext = true;
                    if (hasSelection) {
                        selectCurve();
                    }
                }
                return;
            case 8:
                updateCells();
                updateTiles();
                gravitateTile();
                prepareShuffleCells();
                if (actionType == 2 || isBoardCleared2()) {
                    checkAchievements();
                    showResults(false);
                    saveGame();
                    deleteRecord("quicksave");
                    achievements[54] = 1;
                    state(9);
                    if (darkTheme) {
                        bonusPoints = 1;
                        clearMessageStates();
                    }
                }
                return;
            case 9:
                if (messageId > 0) {
                    advanceStepper();
                    hasNext = true;
                    if (hasSelection) {
                        selectCurve();
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void releaseLevelData() {
        bagA = null;
        bagB = null;
        itemPool = null;
        confirmDialog = true;
        enemyFlags = null;
        cardBuffer = null;
        columnHeights = null;
        angleTable = null;
        dragBuffer = null;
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
                        if (isPaused) {
                            blocked = true;
                            return;
                        }
                        achievements[messageId] = 0;
                        if ((messageId = indexOfFlag()) > 0) {
                            drawMessage(messageId);
                        }
                        break;
                    }
                    state(5);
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
                        if (isPaused) {
                            blocked = true;
                            return;
                        }
                        achievements[messageId] = 0;
                        if ((messageId = indexOfFlag()) > 0) {
                            drawMessage(messageId);
                        }
                        break;
                    }
                    state(5);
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
                            if (actionType == 4 && centeredLayout) {
                                moveUp();
                                break;
                            }
                            moveDown();
                            break outer;
                        case 5:
                            cursorIdle = false;
                            if (actionType == 4 && centeredLayout) {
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
                                    markTile(tile);
                                }
                                if (actionType == 3 && tile != -1 && board[tile].kind > 0 && board[tile].kind <= 8
                                        && activeEffect != 106 && activeEffect != 107) {
                                    cycleCount++;
                                }
                                break outer;
                            }
                        case 7:
                            {
                                cursorIdle = false;
                                int tile;
                                if ((tile = getCursorTile()) == lastMatchType) {
                                    if (tile >= 0 && tile < 56 && board[tile].type != 1) {
                                        selectTile(tile);
                                        markTile(tile);
                                    }
                                    if (actionType == 3 && tile != -1 && board[tile].kind > 0 && board[tile].kind <= 8
                                            && activeEffect != 106 && activeEffect != 107) {
                                        cycleCount++;
                                    }
                                    break outer;
                                }
                                break;
                            }
                        case 9:
                            if (actionType != 2) {
                                if (isRecordActive()) {
                                    advanceBoard();
                                    if (actionType == 3) {
                                        cycleCount = 0;
                                        break;
                                    }
                                    advanceTurn();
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
                        if (actionType == 4 && messageId == 55) {
                            nextScreen();
                            break;
                        }
                        dismiss = true;
                        break;
                    default:
                        break;
                }
                if (dismiss) {
                    if (messageId > 0) {
                        if (isPaused) {
                            blocked = true;
                            return;
                        }
                        achievements[messageId] = 0;
                        if ((messageId = indexOfFlag()) > 0) {
                            drawMessage(messageId);
                        }
                    }
                    if (messageId < 0) {
                        if (darkTheme && bonusSub == 7) {
                            if (bonusUnlocked) {
                                leaveGame(true);
                            }
                            confirmDialog = true;
                            break;
                        }
                        if (darkTheme) {
                            bonusSub++;
                            actionType = getCellX(chapter, bonusSub);
                            actionCount = getCellY(chapter, bonusSub);
                        }
                        nextScreen();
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
                            baseScore = colorCache[18 + actionType];
                            nextScreen();
                            break;
                        }
                        dismiss = true;
                        break;
                    default:
                        break;
                }
                if (dismiss) {
                    if (messageId > 0) {
                        if (isPaused) {
                            blocked = true;
                            return;
                        }
                        achievements[messageId] = 0;
                        if ((messageId = indexOfFlag()) > 0) {
                            drawMessage(messageId);
                        }
                    }
                    if (messageId < 0) {
                        leaveGame(true);
                        releaseLevelData();
                        if (darkTheme) {
                            confirmDialog = true;
                        }
                    }
                }
                if (key == 10 && messageId == 55) {
                    leaveGame(true);
                    releaseLevelData();
                }
                break;
            default:
                break;
        }
    }

    private static void gravitateTile() {
        if (displayScore == baseScore) {
            return;
        }
        int steps = (clockMs - scoreTickTime) / 10;
        int amount = steps * 10;
        if (steps > 0) {
            if (displayScore + amount > baseScore) {
                displayScore = baseScore;
            } else {
                displayScore += amount;
            }
            scoreTickTime = clockMs;
        }
    }

    private static int updateCounter(int scoreType, int count) {
        int points = 0;
        switch (scoreType) {
            case 1:
                points = 0 + baseScore2 * count;
                break;
            case 2:
                points = 0 + perCellBonus * count;
                break;
            case 3:
                points = 0 + pointsPerCard3 * count;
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
        baseScore += points;
        scoreTickTime = clockMs;
        return points;
    }

    private static void resetMode() {
        boardCleared = false;
        movesExhausted = false;
        achievement3Met = false;
        achievement5Met = false;
        achievement6Met = false;
        achievement7Met = false;
        achievement11Met = false;
        achievement12Met = false;
        selectCount = 0;
        achievement4Count = 0;
        achievement8Count = 0;
        achievement9Count = 0;
        achievement10Count = 0;
    }

    private static void checkAchievements() {
        for (int i = 0; i < 13; i++) {
            switch (i) {
                case 0:
                    if (boardCleared && checkPrereq(i, 1)) {
                        achievements[13] = 1;
                    }
                    break;
                case 1:
                    if (checkPrereq(i, selectCount)) {
                        achievements[14] = 1;
                    }
                    break;
                case 2:
                    if (movesExhausted && checkPrereq(i, 1)) {
                        achievements[15] = 1;
                    }
                    break;
                case 3:
                    if (achievement3Met && checkPrereq(i, 1)) {
                        achievements[16] = 1;
                    }
                    break;
                case 4:
                    if (checkPrereq(i, achievement4Count)) {
                        achievements[17] = 1;
                    }
                    break;
                case 5:
                    if (achievement5Met && checkPrereq(i, 1)) {
                        achievements[18] = 1;
                    }
                    break;
                case 6:
                    if (achievement6Met && checkPrereq(i, 1)) {
                        achievements[19] = 1;
                    }
                    break;
                case 7:
                    if (achievement7Met && checkPrereq(i, 1)) {
                        achievements[20] = 1;
                    }
                    break;
                case 8:
                    if (checkPrereq(i, achievement8Count)) {
                        achievements[21] = 1;
                    }
                    break;
                case 9:
                    if (checkPrereq(i, achievement9Count)) {
                        achievements[22] = 1;
                    }
                    break;
                case 10:
                    if (checkPrereq(i, achievement10Count)) {
                        achievements[23] = 1;
                    }
                    break;
                case 11:
                    if (achievement11Met && checkPrereq(i, 1)) {
                        bonusUnlocked = true;
                        achievements[24] = 1;
                    }
                    break;
                case 12:
                    if (achievement12Met && checkPrereq(i, 1)) {
                        achievements[25] = 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void updateCurve() {
        updateScreenLayout();
        curveValue = 0;
        switch (animStage) {
            case 0:
                curveValue = interpolateCurve(animOffset, curveC);
                return;
            case 1:
                curveValue = interpolateCurve(animOffset, curveA);
                return;
            case 2:
                curveValue = interpolateCurve(animOffset, curveB);
                break;
            default:
                break;
        }
    }

    private static void setScoreLimit(int value) {
        scoreLimit = value;
    }

    // table[0] is the segment length, table[1..] the points; result is linearly interpolated in 16.16 fixed point
    private static int interpolateCurve(int x, int[] table) {
        int step = 65536 / table[0];
        if (x < 0) {
            animState = -1;
            return table[1];
        }
        if (x >= (table.length - 2) * table[0]) {
            animState = 2;
            return table[table.length - 1];
        }
        animState = 0;
        int seg = (x * step >> 16) + 1;
        int inner = (x - (seg - 1) * table[0]) * step;
        return table[seg] + ((table[seg + 1] - table[seg]) * inner >> 16);
    }

    private static void setUpdateClip() {
        switch (counts[screenIndex]) {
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
        animOffset = 0;
        animDir = direction;
        animTarget = target;
        animState = 0;
        animStage = 0;
    }

    private static void enterScreen(int page) {
        switch (counts[screenIndex]) {
            case 12:
                clearStage();
                defineElement(2, "", 5, 3, 0, 0, 0, 0);
                showElement(2, true);
                defineElement(0, "", 5, 3, 0, 0, 0, 0);
                enableElement(0, true);
                defineElement(1, "", 5, 3, 0, 0, 0, 0);
                enableElement(1, true);
                animOffset = -300;
                animState = -1;
                animStage = 1;
                gotoFlag = false;
                animDir = 1;
                selectedLevel = page;
                cursorIndex = page;
                updateScreenLayout();
                return;
            case 19:
            case 21:
                clearStage();
                if (counts[screenIndex] == 21) {
                    defineElement(2, "", 5, 3, 0, 0, 0, 0);
                } else {
                    defineElement(2, "", 5, 33, 0, 0, 0, 0);
                }
                showElement(2, true);
                defineElement(0, "", 5, 3, 0, 0, 0, 0);
                enableElement(0, true);
                defineElement(1, "", 5, 3, 0, 0, 0, 0);
                enableElement(1, true);
                defineElement(11, "", 5, 3, 0, 0, 0, 0);
                enableElement(11, true);
                defineElement(12, "", 5, 3, 0, 0, 0, 0);
                enableElement(12, true);
                if (!gotoFlag) {
                    animOffset = -300;
                    animState = -1;
                    animStage = 1;
                }
                gotoFlag = false;
                animDir = 1;
                selectedLevel = page;
                cursorIndex = page;
                return;
            case 20:
                {
                    clearStage();
                    defineElement(2, "", 5, 33, 0, 0, 0, 0);
                    int widget;
                    if ((widget = findSpriteIndex(2)) >= 0 && sprites[widget].visible) {
                        sprites[widget].visible = false;
                        onSpriteEvent(widget, 7, false);
                    }
                    defineElement(11, "", 5, 3, 0, 0, 0, 0);
                    enableElement(11, true);
                    defineElement(0, "", 5, 3, 0, 0, 0, 0);
                    enableElement(0, true);
                    defineElement(1, "", 5, 3, 0, 0, 0, 0);
                    enableElement(1, true);
                    int fontHeight = getFontHeight(513);
                    defineElement(3, "", 5, 3, 120, 316 + scaleOffset(9), 210, fontHeight);
                    break;
                }
            default:
                break;
        }
    }

    private static void drawStageCaption(int x, int y, int width, int height) {
        String[] args = {new StringBuffer().append(levelIndex + 1).toString()};
        String caption = formatString(strings[24], args);
        graphics.setColor(0xFE9B00);
        drawText(513, caption, x + (width >> 1), y + (height >> 1) + (getFontHeight(513) >> 1), 33);
        drawText(513, new StringBuffer().append(strings[84 + levelIndex % 3]).toString(), x + (width >> 1),
                y + (height >> 1) + (getFontHeight(513) << 1), 33);
    }

    private static void updateScreenLayout() {
        switch (counts[screenIndex]) {
            case 12:
                placeElement(2, 120 - animDir * (120 * curveValue >> 8),
                        0 + (panelHeight >> 1) + getContentY() + scaleOffset(9), panelWidth, panelHeight);
                placeElement(0, 20, 0 + scaleOffset(9) + 9 + 13, 20, 26);
                placeElement(1, 220, 0 + scaleOffset(9) + 9 + 13, 20, 26);
                break;
            case 19:
                {
                    int y = 482 + scaleOffset(9);
                    placeElement(0, 15, y, 20, 26);
                    placeElement(1, 225, y, 20, 26);
                    placeElement(2, 120 - animDir * (120 * curveValue >> 8), y + getFontHeight(513) / 2, 210,
                            getFontHeight(513));
                    break;
                }
            case 20:
                {
                    curveValue = 0;
                    int y = 482 + scaleOffset(9);
                    placeElement(2, 120 - animDir * (120 * curveValue >> 8), y + getFontHeight(513) / 2, 210,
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
        if (animState == 2) {
            switch (animStage) {
                case 0:
                    selectedLevel = animTarget;
                    animStage = 1;
                    animOffset = 0;
                    animState = 0;
                    if (counts[screenIndex] == 12) {
                        drawStatsPage(cursorIndex);
                    }
                    return;
                case 1:
                    animStage = 2;
                    animOffset = 0;
                    animState = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        animOffset += frameStep;
    }

    private static boolean stepSelection(boolean previous, boolean next) {
        if (animState == 2 && animStage == 2) {
            if (next) {
                int page = cursorIndex;
                maxIndex = 0;
                int target;
                switch (counts[screenIndex]) {
                    case 12:
                        target = (page + 1) % 5;
                        break;
                    case 19:
                        maxIndex = 5;
                        page++;
                        target = page > maxIndex ? maxIndex : page;
                        break;
                    case 21:
                        maxIndex = 12;
                        page++;
                        if (page <= maxIndex) {
                            target = page;
                            break;
                        }
                    default:
                        target = 0;
                        break;
                }
                if (cursorIndex != target) {
                    cursorIndex = target;
                    startPageSlide(1, target);
                    return true;
                }
            }
            if (previous) {
                int page = cursorIndex;
                int target;
                switch (counts[screenIndex]) {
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
                        maxIndex = 12;
                        target = --page < 0 ? maxIndex : page;
                        break;
                }
                if (cursorIndex != target) {
                    cursorIndex = target;
                    startPageSlide(-1, target);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static void drawLevelInfo() {
        String text;
        if (getMaxValue(chosenOption) > 1) {
            String[] args = {new StringBuffer().append(strings[107 + chosenOption]).toString(),
                    new StringBuffer().append(colorCache[chosenOption]).toString(),
                    new StringBuffer().append(getMaxValue(chosenOption)).toString()};
            text = formatString(strings[120], args);
        } else {
            text = strings[107 + chosenOption];
        }
        getFontHeight(0);
        getFontHeight(512);
        int height = 299 - getContentY() - 102;
        setupTextBox(0, new StringBuffer().append(text).toString(), 120, 102 + scaleOffset(9) - (getFontHeight(0) >> 1),
                160, height, 0, 0, 12, true);
    }

    private static void drawStatsPage(int page) {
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
        return colorCurrent / 9 >> 10;
    }

    private static void showUnlock(int index) {
        bonusPoints = 4;
        chosenOption = index;
        clearMessageStates();
    }

    private static void gotoLevel(int mode) {
        bonusPoints = 3;
        bonusTimer = mode - 1;
        clearMessageStates();
    }

    private static boolean checkAchievement(int index) {
        if (byteTable[index] == 0) {
            byteTable[index] = 1;
            saveGame();
            return true;
        } else {
            return false;
        }
    }

    private static int getMaxValue(int index) {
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

    private static boolean checkPrereq(int index, int amount) {
        if (colorCache[index] == getMaxValue(index)) {
            return false;
        }
        colorCache[index] += amount;
        if (colorCache[index] >= getMaxValue(index)) {
            colorCache[index] = getMaxValue(index);
            return true;
        }
        return false;
    }

    private static boolean isUnlocked(int chapterIndex, int stage) {
        if (chapterIndex < byteTable[0]) {
            return true;
        }
        if (byteTable[stage + 1] == 1) {
            return true;
        }
        return false;
    }

    private static int getCoinTotal() {
        int total = 0;
        for (int i = 30; i < 79; i++) {
            total += colorCache[i];
        }
        return total;
    }

    private static int getFlag(int mode) {
        int offset = 0;
        switch (mode) {
            case 1:  offset = 9;  break;
            case 2:  offset = 10; break;
            case 3:  offset = 11; break;
            case 4:  offset = 12; break;
        }
        return byteTable[offset];
    }

    private static int saveStageProgress(int mode, int stage) {
        int offset = 0;
        switch (mode) {
            case 1:  offset = 9;  break;
            case 2:  offset = 10; break;
            case 3:  offset = 11; break;
            case 4:  offset = 12; break;
        }
        return byteTable[offset] = (byte) stage;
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
            for (int i = 0; i < byteTable.length; i++) {
                saveWriter.writeByte(byteTable[i]);
            }
            for (int i = 0; i < colorCache.length; i++) {
                saveWriter.writeInt(colorCache[i]);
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
                byteTable[i] = saveReader.readByte();
            }
            for (int i = 0; i < 79; i++) {
                colorCache[i] = saveReader.readInt();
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
            byteTable[i] = 0;
        }
        for (i = 0; i < 79; i++) {
            colorCache[i] = 0;
        }
    }

    private static void handleKey2(int action) {
        int i;
        if (action == 10) {
            deleteRecord(SAVE_NAME_QUICK);
            closingFlag = true;
            if (darkTheme) {
                bonusPoints = 1;
                clearMessageStates();
            } else {
                gotoLevel(actionType);
            }
            confirmDialog = true;
        }
        if (action == 22) {
            startCategoryLevel(currentLevel + 1, 0);
            clearStage();
        }
        if (action == 23) {
            startCategoryLevel(currentLevel + 1, getFlag(currentLevel + 1));
        }
        if (action == 35) {
            musicRunning = true;
            closingFlag = true;
        }
        if (action == 28) {
            for (i = 0; i <= 8; i++) {
                byteTable[i] = 0;
            }
            for (i = 0; i < 6; i++) {
                byteTable[i + 14] = 0;
            }
            byteTable[43] = 0;
            for (i = 0; i < 8; i++) {
                colorCache[i + 22] = 0;
            }
            lives = 0;
            levelIndex = 0;
            saveGame();
            return;
        }
    }

    private static void drawBackground() {
        needsRepaint = false;
        if (!pendingSave) {
            fillGradient(0, 0, 240, 299, 0x6CACCE, 0xC5E9FC);
        } else {
            if (!compact) {
                fillGradient(0, 0, 240, 299, 0x0CCBDF, 0x637C);
                colorCurrent = scoreLimit;
            } else {
                drawBlank();
            }
        }
        if (animating2) {
            int x = boxX + (panelWidth >> 1);
            int y = boxY + (panelHeight >> 1);
            drawSelection(x, y, panelWidth, panelHeight);
        }
        switch (counts[screenIndex]) {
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
                    drawSelection(x, y, panelWidth, panelHeight);
                    break;
                }
            default:
                break;
        }
    }

    private static int getContentY() {
        if (counts[screenIndex] == 0 && !animating2) {
            return 101;
        }
        switch (counts[screenIndex]) {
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

    private static void processState(int state) {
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
        clearStage();
        switch (state) {
            case 0:
                {
                    if (animating2) {
                        return;
                    }
                    if (byteTable[13] > 0) {
                        dataTable[392] = 0;
                    } else {
                        dataTable[392] = 1;
                    }
                    if (byteTable[13] > 1) {
                        dataTable[396] = 0;
                    } else {
                        dataTable[396] = 1;
                    }
                    if (byteTable[13] > 2) {
                        dataTable[400] = 0;
                    } else {
                        dataTable[400] = 1;
                    }
                    scoreLimit = baseX;
                    switch (bonusPoints) {
                        case 1:
                            initSprites(19);
                            initSprites(20);
                            gotoFlag = true;
                            scoreLimit = colorHighlight;
                            colorCurrent = colorHighlight;
                            break;
                        case 2:
                            initSprites(19);
                            scoreLimit = colorShadow;
                            colorCurrent = colorShadow;
                            actionTimer = 0;
                            break;
                        case 3:
                            initSprites(17);
                            scoreLimit = 0;
                            colorCurrent = 0;
                            break;
                        case 4:
                            initSprites(18);
                            initSprites(21);
                            scoreLimit = 0;
                            colorCurrent = 0;
                            break;
                        default:
                            break;
                    }
                    bonusPoints = -1;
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
                                startRandomLevel(seed, level);
                            } else {
                                startCategoryLevel(mode, level);
                            }
                            clearStage();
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
                if (compact) {
                    dataTable[284] = 2;
                } else {
                    dataTable[284] = 0;
                }
                if (darkTheme) {
                    dataTable[413] = 121;
                    dataTable[313] = 122;
                    return;
                }
                dataTable[413] = 123;
                dataTable[313] = 124;
                return;
            case 7:
                scoreLimit = 0;
                break;
            case 12:
                cursorIndex = 4;
                drawStatsPage(cursorIndex);
                enterScreen(cursorIndex);
                scoreLimit = 0;
                return;
            case 13:
                currentLevel = 0;
                if (getFlag(1) == 0) {
                    handleKey2(22);
                }
                return;
            case 14:
                currentLevel = 1;
                if (getFlag(2) == 0) {
                    handleKey2(22);
                }
                return;
            case 15:
                currentLevel = 2;
                if (getFlag(3) == 0) {
                    handleKey2(22);
                }
                return;
            case 16:
                currentLevel = 3;
                if (getFlag(4) == 0) {
                    handleKey2(22);
                }
                return;
            case 17:
                eventCode = bonusTimer;
                return;
            case 19:
                enterScreen(lives);
                scoreLimit = colorShadow;
                resetKeys();
                return;
            case 20:
                actionTimer = 0;
                for (int i = 0; i < 8; i++) {
                    if (!isUnlocked(lives, i)) {
                        levelIndex = i;
                        break;
                    }
                }
                enterScreen(lives);
                scoreLimit = colorHighlight;
                return;
            case 21:
                enterScreen(chosenOption);
                scoreLimit = 0;
                resetKeys();
                drawLevelInfo();
                return;
            default:
                return;
        }
        scoreLimit = 0;
    }

    private static void drawLoading() {
        String dots = "";
        for (int i = 1; i <= dayCounter % 3; i++)
            dots = dots + '.';

        fillGradient(0, 0, 240, 299, 0x0CCBDF, 0x637C);
        graphics.setColor(0x27536A);
        drawText(0, strings[39], 120, 149, 17);
        drawText(0, dots, 120 + (getStringWidth(0, strings[39]) >> 1), 149, 20);
    }

    private static void drawBlank() {
        fillGradient(0, 0, 240, 299, 0x0CCBDF, 0x637C);
    }

    private static void fillGradient(int x, int y, int width, int height, int colorFrom, int colorTo) {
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

    private static void drawBackdrop() {
        int tileImage = 0;
        int lightColor = 0;
        int darkColor = 0;
        if (darkTheme) {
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
            switch (actionType) {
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
        setClip(0, 0, 240, cellSize);
        for (int tileX = 0; tileX < 240; tileX += tileWidth) {
            for (int tileY = 0; tileY < cellSize; tileY += tileHeight)
                drawIcon(tileImage, tileX, tileY, 20, 0);

        }

        setClip(0, 0, 240, 299);
        graphics.setColor(lightColor);
        graphics.drawLine(0, cellSize - 1, 240, cellSize - 1);
        graphics.setColor(darkColor);
        graphics.drawLine(0, cellSize, 240, cellSize);

        // tile the bottom bar
        setClip(0, 299 - barHeight, 240, 299);
        for (int tileX = 0; tileX < 240; tileX += tileWidth) {
            for (int tileY = 299 - barHeight; tileY < 299; tileY += tileHeight)
                drawIcon(tileImage, tileX, tileY, 20, 0);

        }

        setClip(0, 0, 240, 299);
        graphics.setColor(darkColor);
        graphics.drawLine(0, 299 - barHeight, 240, 299 - barHeight);
        graphics.setColor(lightColor);
        graphics.drawLine(0, 299 - barHeight + 1, 240, 299 - barHeight + 1);
        int scoreOffsetY = 0;
        if (displayScore != baseScore)
            scoreOffsetY = getFontHeight(0) - getFontHeight(0);
        String scoreText = (new StringBuffer()).append(displayScore).toString();
        int scoreWidth = getStringWidth(0, scoreText);
        int scoreX = centerX - (scoreWidth >> 1);
        graphics.setColor(0xFFFFFF);
        drawText(0, scoreText, scoreX, gridLeft + scoreOffsetY, 20);
        if (actionType == 2) {
            String countText = (new StringBuffer()).append(animationCount).toString();
            int countWidth = getStringWidth(0, countText);
            int countTextX = countX - (countWidth >> 1);
            graphics.setColor(0xFFFFFF);
            drawText(0, countText, countTextX, gridLeft, 20);
        } else {
            String lastScoreText = (new StringBuffer()).append(lastScore).toString();
            int lastScoreWidth = getStringWidth(0, lastScoreText);
            int lastScoreX = bestX - (lastScoreWidth >> 1);
            graphics.setColor(0xFFFFFF);
            drawText(0, lastScoreText, lastScoreX, gridLeft, 20);
        }
    }

    private static void showMessage(String msg) {
        hasSelection = false;
        levelStartTime = 0;
        stageIndex = -1;
        stageProgress = 0;
        int posX = 30;
        int posY = 37 + (barHeight >> 1);
        int boxHeight = hudSpacing;
        if (!compact)
        {
            posY += getFontHeight(0x200);
            boxHeight -= getFontHeight(0x200);
        }
        setupTextBox(0, msg, posX, posY, hudHeight, boxHeight, 0, 0, 0xF, true);
        slideTimer = 0;
        centerX2 = boxX + (panelWidth >> 1);
        centerY = boxY + (panelHeight >> 1);
        baseW = panelWidth;
        baseH = panelHeight;
        drawW = drawH = 0;
    }

    private static void advanceStepper() {
        int progress;
        // the curve reaches 255 once the panel is fully open
        if ((progress = interpolateCurve((slideTimer += frameStep), pathPoints)) == 0xff || blocked) {
            if (isPaused) {
                isPaused = false;
                drawW = baseW;
                drawH = baseH;
                if (stageIndex != -1) {
                    hasSelection = true;
                    levelStartTime = clockMs;
                    if (stageIndex == 39)
                        vibrate(160);
                }
            }
        } else {
            isPaused = true;
            drawW = baseW * progress >> 8;
            drawH = baseH * progress >> 8;
        }
    }

    private static void updateSelection() {
        if (drawSelection(centerX2, centerY, drawW, drawH))
        {
            drawTextBlock(pendingScroll, anchorX, viewY, scrollPos >> 10);
            setCursor(-1, true);
            boolean showUp = false;
            boolean showDown = false;
            if (pageIndex > 0 || scrollPos > 0) {
                showUp = true;
                canScrollUp = true;
            } else {
                canScrollUp = false;
            }
            if (pageIndex < autoMoveTimer - 1) {
                showDown = true;
                canScrollDown = true;
            } else {
                canScrollDown = false;
            }
            drawArrows(showUp, showDown);
        }
    }

    private static boolean drawSelection(int cx, int cy, int width, int height) {
        boolean isAnimationComplete = false;
        int x = (cx - (width >> 1)) - 23; //23 = padding
        int y = (cy - (height >> 1)) - 23;
        width += 46;
        height += 46;
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xffff00);
        graphics.drawRect(x, y, width, height);
        if (drawW >= baseW && drawH >= baseH)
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
    private static int tileColor(int type) {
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
        elapsed = moveStartTime;
        animationCount = 0;
    }

    private static void advanceTurn() {
        elapsed = moveStartTime;
        animationCount = 0;
    }

    private static void checkTiles(int mode) {
        int millis;
        switch (mode) {
        case 1:
            millis = moveStartTime - elapsed;
            animationCount = millis / (intervalTicks / 8);
            if (animationCount >= 7)
                animationCount = 7;
            break;

        case 2:
            // remaining seconds, rounded
            millis = intervalTicks - (moveStartTime - elapsed);
            int seconds = millis / 1000;
            if (millis % 1000 > 500)
                seconds++;
            animationCount = seconds;
            break;
        }
    }

    private static void drawQueue() {
        int iconY = hudWidth;
        if (centeredLayout)
            iconY = (boardOffsetY + (cellSize2 >> 1) - 1) - (cellSize2 >> 2);
        for (int i = 0; i < animationCount; i++) {
            int imgIdx = imageForValue(incomingCells[i].kind);
            drawIcon(imgIdx, columnBase + bonusFlags[i], iconY, 3, 0);
        }

    }

    private static boolean checkRecordExpiry() {
        int passed = moveStartTime - elapsed;
        if (passed >= intervalTicks) {
            elapsed = moveStartTime;
            return true;
        } else {
            return false;
        }
    }

    private static void drawPreview(int imgCount) {
        animationCount = 0;
        if (imgCount > 7)
            imgCount = 7;
        for (int i = 0; i < imgCount; i++) {
            animationCount = i;
            int x = columnBase + bonusFlags[i];
            int imgIdx = imageForValue(incomingCells[i].kind);
            drawIcon(imgIdx, x, hudX, 3, 0);
        }

        if (animationCount > 0)
            animationCount++;
    }

    private static int[] pickTable(int type) {
        switch (type) {
        case 1:
            return tablePrimary;

        case 2:
            return tableSecondary;

        case 3:
            return tableThird;

        case 4:
            return tableFourth;
        }
        return tablePrimary;
    }

    // each table entry holds 8 ints
    private static int getSpriteX(int type, int idx) {
        return pickTable(type)[idx * 8 + 1];
    }

    private static int getSpriteY(int type, int idx) {
        return pickTable(type)[idx * 8 + 2];
    }

    private static int specialItemCount(int type, int idx) {
        return pickTable(type)[idx * 8 + 4];
    }

    private static int bonusItemCount(int type, int idx) {
        return pickTable(type)[idx * 8 + 5];
    }

    private static int getSpriteFrame(int type, int idx) {
        return pickTable(type)[idx * 8 + 7];
    }

    private static int getCellX(int row, int col) {
        return cellData[((row << 3) + col) << 1];
    }

    private static int getCellY(int row, int col) {
        return cellData[(((row << 3) + col) << 1) + 1];
    }

    // lets tiles fall into empty cells below them
    private static void dropTiles() {
        for (int col = 0; col < 7; col++)
            for (int row = 7; row > 0; row--)
                if (board[row * 7 + col].type == 1 && board[(row - 1) * 7 + col].type != 1) {
                    for (int dstRow = row; dstRow > 0; dstRow--) {
                        int idx = dstRow * 7 + col;
                        int aboveIdx = (dstRow - 1) * 7 + col;
                        if (board[idx].type == 1 && board[aboveIdx].type != 1 && board[aboveIdx].type != 22 && board[aboveIdx].type != 21) {
                            Tile emptyTile = board[idx];
                            board[idx] = board[aboveIdx];
                            board[aboveIdx] = emptyTile;
                            if (board[idx].type != 4)
                                board[idx].savedState = board[idx].type;
                            if (board[idx].type == 31 || board[idx].type == 33 || board[idx].type == 101 || board[idx].type == 102 || board[idx].type == 4)
                                setTileState(idx, 4);
                            else
                                queueState(idx, 4, 0);
                            addSpriteOffset(idx, -21);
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
        if (left > -1 && left >= row * 7 && left <= row * 7 + 6 && board[left].type != 1)
            return left;
        if (right < 56 && right >= row * 7 && right <= row * 7 + 6 && right < 56 && board[right].type != 1)
            return right;
        if (below <= col + 49) {
            if (below < 56 && board[below].type != 1)
                return below;
            if (left > -1 && belowLeft >= 7 * (row + 1) && belowLeft <= 7 * (row + 1) + 6 && board[belowLeft].type != 1)
                return belowLeft;
            if (right < 56 && belowRight >= 7 * (row + 1) && belowRight <= 7 * (row + 1) + 6 && board[belowRight].type != 1)
                return belowRight;
        }
        return -1;
    }

    private static void updateTiles() {
        int count = board.length;
        for (int idx = 0; idx < count; idx++)
            switch (board[idx].type) {
            case 103:
                animateTile(idx, 24);
                break;

            case 21:{
                int animId = 0;
                if (board[idx].kind >= 1 && board[idx].kind <= 8)
                    animId = 1 + (board[idx].kind - 1);
                else if (board[idx].kind == 501)
                    animId = 9;
                if (columnHeights[cardBuffer[animId]] > 0)
                    animateTile(idx, animId);
                break;
            }
            case 22:{
                int animId = 0;
                if (board[idx].kind >= 1 && board[idx].kind <= 8)
                    animId = 10 + (board[idx].kind - 1);
                if (columnHeights[cardBuffer[animId]] > 0)
                    animateTile(idx, animId);
                break;
            }
            case 31:
                updateTileFrame(idx);
                break;

            case 33:
                board[idx].iconIndex = 0;
                break;

            case 101:
                updateTileFrame(idx);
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
                    if (animId != -1 && columnHeights[cardBuffer[animId]] > 0)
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
                if (columnHeights[cardBuffer[animId]] > 0)
                    animateTile(idx, animId);
                break;
            }
            case 4:{
                // bounce offset from the curve, scaled by the tile's amplitude
                int bounce = interpolateCurve((clockMs - board[idx].startTime), angleTable);
                if (centeredLayout)
                    bounce = -bounce;
                board[idx].offsetY = (bounce * board[idx].posC) >> 8;
                break;
            }
            }
    }

    private static void drawTiles() {
        // draw order: plain tiles first, then type 103, then types 21 and 22 on top
        int count = 0;
        for (int idx = 0; idx < 56; idx++)
            if (board[idx].type == 1 || board[idx].type == 4 || board[idx].type == 5 || board[idx].type == 31 || board[idx].type == 33 || board[idx].type == 101 || board[idx].type == 102) {
                cellFlags[count] = idx;
                count++;
            }

        for (int idx = 0; idx < 56; idx++)
            if (board[idx].type == 103) {
                cellFlags[count] = idx;
                count++;
            }

        for (int idx = 0; idx < 56; idx++)
            if (board[idx].type == 21 || board[idx].type == 22) {
                cellFlags[count] = idx;
                count++;
            }

        for (int j = 0; j < 56; j++) {
            int idx = cellFlags[j];
            int row = idx / 7;
            int col = idx % 7;
            int drawRow = row;
            // the centered layout draws the board upside down
            if (centeredLayout) {
                drawRow = 7 - drawRow;
            }
            int drawIdx = drawRow * 7 + col;
            int x = bonusFlags[idx];
            int y = cellYPositions[drawIdx];
            int sign = 1;
            int offsetY = boardOffsetY;
            if (centeredLayout) {
                sign = -1;
                offsetY = boardOffsetY + 10;
            }
            if (board[idx].type != 1)
                drawIcon(board[idx].iconIndex, x + boardOffsetX + board[idx].offsetX + board[idx].shakeX, y + offsetY + (board[idx].offsetY + board[idx].shakeY * sign), 3, 0);
            if (board[idx].kind > 0 && board[idx].kind <= 8 && board[idx].type == 31 && findInSelection(idx) != -1)
            {
                drawIcon(42, x + boardOffsetX + board[idx].offsetX, y + offsetY + board[idx].offsetY, 3, 0);
            }
        }
    }

    private static boolean computeTileMask() {
        for (int i = 0; i < 56; i++) {
            if (board[i].type != 1 && board[i].type != 101 && board[i].type != 33) {
                return false;
            }
        }
        return true;
    }

    private static boolean isBoardEmpty() {
        for (int i = 0; i < 56; i++) {
            if (board[i].type != 1) {
                return false;
            }
        }
        return true;
    }

    // Advances tiles whose animation or queued state change has finished.
    private static void updateCells() {
        for (int tile = 0; tile < 56; tile++) {
            switch (board[tile].type) {
                case 4:
                    if (board[tile].offsetY == 0) {
                        board[tile].posC = 0;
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
                        board[tile].posB = 0;
                        board[tile].posC = 0;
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

    private static boolean isRecordActive() {
        for (int tile = 0; tile < 7; tile++) {
            if (board[tile].type != 1 && board[tile].type != 103) {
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
        } while (board[next].type == 1 && next != index);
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
        if (board[tile].type != 1 && (board[tile].queueStart == 0 || board[tile].queuedState != 103) && (board[tile].type != 101
                || board[tile].kind != 201 && board[tile].kind != 202 && board[tile].kind != 203 && board[tile].kind != 204 && board[tile].kind != 205)) {
            stateSwitch: switch (board[tile].type) {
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
                            selectCount++;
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
                        selectCount++;
                        queueState(tile, 21, 0);
                        if (activeEffect != 106 && chainActive) {
                            if (advanceChain()) {
                                board[tile].selectable = false;
                                break;
                            }
                            updateRecord();
                        } else {
                            if (activeEffect != 106 && selectionCount >= 2 && selectionMatches() && actionType != 2) {
                                confirmRecord();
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
                    selectCount++;
                    selection[selectionCount] = tile;
                    selectionCount++;
                    setTileState(tile, 21);
                    if (activeEffect != 107 && activeEffect != 106) {
                        if (chainActive) {
                            if (!advanceChain()) {
                                updateRecord();
                                break;
                            }
                            board[tile].selectable = false;
                        } else if (selectionCount >= 2 && selectionMatches() && actionType != 2) {
                            confirmRecord();
                        } else if (selectionCount >= 2 && selectionMatches() && actionType == 2) {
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
                            bonusTotal = 0;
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
                            updateRecord();
                        } else if (chainActive && board[tile].kind == 102) {
                            choiceTimer = 0;
                            chainActive = false;
                            choiceCounter = 0;
                        }
                        int specialTile;
                        if (activeEffect == 0) {
                            int pos = 0;
                            while (true) {
                                if (pos >= selectionCount) {
                                    specialTile = -1;
                                    break;
                                }
                                if (board[selection[pos]].type == 102) {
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
                                useShuffle();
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
                            elapsed += clockMs - itemStartTime;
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
        int comboTier = colorCountFor(++bonusTotal);
        updateCounter(1, bonusTotal);
        lastScore--;
        if (board[selection[0]].type != 21 && board[selection[0]].type != 22) {
            queueState(selection[0], 1, 150);
        } else {
            queueState(selection[0], 1, 0);
        }
        board[selection[0]].selectable = false;
        if (board[selection[1]].type != 21 && board[selection[1]].type != 22) {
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
        if (bonusTotal > 1) {
            showComboMessage(bonusTotal, comboTier);
        }
        dropSelection(2);
    }

    // Moves every row up by one and brings in the waiting row at the bottom.
    private static void advanceBoard() {
        for (int index = 7; index < 56; index++) {
            copyTile(board[index], board[index - 7]);
        }
        if (itemFlags[2] == 1 && cursorRow > 0) {
            cursorRow--;
        }
        for (int column = 0; column < 7; column++) {
            copyTile(incomingCells[column], board[column + 49]);
            board[column + 49].savedState = board[column + 49].type;
            setTileState(column + 49, 5);
            if (activeEffect == 105 && board[column + 49].kind > 0 && board[column + 49].kind <= 8) {
                queueState(column + 49, 21, 0);
            }
        }
        fillBonusRow();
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
                        if (board[selection[pos]].type == 31) {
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
                elapsed += 6000;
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
            if ((board[tile].type == 101 || board[tile].type == 102) && (board[tile].kind == 201 || board[tile].kind == 202 || board[tile].kind == 203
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
            if (found != 0 && (board[tile].type == 101 || board[tile].type == 102)) {
                updateCounter(scoreType, 1);
                achievement4Count++;
                setTileState(tile, 103);
            }
        }
    }

    private static int selectedSpecialKind() {
        for (int pos = 0; pos < selectionCount; pos++) {
            if (pos >= 0 && pos < 56 && selection[pos] >= 0 && (board[selection[pos]].type == 102 || board[selection[pos]].savedState == 102)) {
                return board[selection[pos]].kind;
            }
        }
        return 0;
    }

    private static boolean canExecuteTask(int kind) {
        switch (kind) {
            case 101:
                return canUseWildcard();
            case 102:
                return canUseColorBomb();
            case 103:
                return checkSpecial(103);
            case 104:
                return checkSpecial(104);
            case 105:
                return checkSpecial(105);
            case 106:
                return checkSpecial(106);
            case 107:
                {
                    boolean usable = false;
                    if (itemTile == 107) {
                        usable = true;
                    }
                    return usable;
                }
            case 108:
                return checkSpecial(108);
            default:
                return false;
        }
    }

    private static void executeTask(int kind) {
        switch (kind) {
            case 101:
                useWildcard();
                return;
            case 102:
                useColorBomb();
                return;
            case 103:
                useShuffle();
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
                    && (board[selection[1]].type == 21 || board[selection[1]].type == 22 || board[selection[1]].type == 31 || board[selection[1]].queuedState == 21)
                    || board[selection[1]].kind == 101
                    && (board[selection[0]].type == 31 || board[selection[0]].type == 21 || board[selection[0]].type == 22 || board[selection[0]].queuedState == 21)) {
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
            if (board[selection[pos]].type == 102 && board[selection[pos]].kind == 101 || board[selection[pos]].savedState == 102 && board[selection[pos]].kind == 101) {
                wildcard = selection[pos];
            }
        }
        for (int pos = 0; pos < selectionCount; pos++) {
            if (board[selection[pos]].type == 31 || board[selection[pos]].type == 21 || board[selection[pos]].queuedState == 21 || board[selection[pos]].type == 22) {
                partner = selection[pos];
            }
        }
        queueState(wildcard, 103, 0);
        startTileEffect(wildcard, 1, 2);
        queueState(partner, 103, 150);
        startTileEffect(partner, 1, 2);
        dropSelection(2);
        lastScore--;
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
            if (board[selection[pos]].kind > 0 && board[selection[pos]].kind <= 8 && board[selection[pos]].type == 33) {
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
                    if ((board[i].type != 31) && (board[i].type != 1)) {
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
    private static void useShuffle()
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
            if ((board[tile].type != 1) && (board[tile].kind != 103)) {
                setTileState(tile, 103);
            }
            if (tile != center)
            {
                if (board[tile].kind == 103)
                {
                    if ((board[tile].type == 101) && (findInSelection(tile) == -1))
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
            if ((board[tile].type != 1) && (board[tile].kind != 103)) {
                setTileState(tile, 103);
            }
            if (tile != center)
            {
                if (board[tile].kind == 103)
                {
                    if ((board[tile].type == 101) && (findInSelection(tile) == -1))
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
        elapsed += clockMs - itemStartTime;
        resetEffect();
    }

    private static void useReveal()
    {
        int pos;
        for (pos = 0; (pos < selection.length) && (board[selection[pos]].kind != 105); pos++) {}
        for (int i = 0; i < board.length; i++) {
            if ((board[i].type != 33) && (board[i].type != 22))
            {
                if (board[i].queuedState == 22)
                {
                    board[i].queuedState = 0;
                    board[i].queueStart = 0;
                    board[i].queueDelay = 0;
                    board[i].selectable = true;
                }
                else if ((board[i].type == 4) && (board[i].savedState != 101) && (board[i].savedState != 102))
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
                if (board[i].type == 31) {
                    setTileState(i, 22);
                } else if ((board[i].type != 21) && ((board[i].type != 4) || (board[i].savedState != 31))) {
                    if ((board[i].type == 5) && (board[i].kind > 0) && (board[i].kind <= 8))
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
                        bonusTotal += (same >> 1) + 1;
                    } else {
                        bonusTotal += same >> 1;
                    }
                    lastScore -= same >> 1;
                    updateCounter(1, bonusTotal);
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
                        bonusTotal += (same >> 1) + 1;
                    } else {
                        bonusTotal += same >> 1;
                    }
                    lastScore -= same >> 1;
                    updateCounter(1, bonusTotal);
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

    private static void nextScreen()
    {
        redrawPending = true;
        cursorCol = 0;
        cursorRow = 0;
        moveStartTime = clockMs;
        resetTimer();
        bonusTotal = 0;
        startLevel(true);
        resetItems();
        resetAnimations();
        fillBoard();
        state(3);
    }

    private static void resetItems() {
        resetEffect();
        clearSelection();
    }

    private static void resetAnimations() {
        topRowOccupied = false;
        shaking = false;
        spriteAnimating = false;
        spriteFrame = 0;
        comboPending = false;
    }

    // startLevel(true) has filled the board and the incoming row already
    private static void fillBoard() {
    }

    private static void saveRecord()
    {
        if (actionType == 2)
        {
            updateCounter(3, animationCount);
            displayScore = baseScore;
        }
        if ((!darkTheme) && (actionCount == 12))
        {
            saveStageProgress(actionType, 0);
            switch (actionType)
            {
            case 1: 
                achievements[26] = 1;
                achievement3Met = true;
                showUnlock(3);
                achievements[26] = 1;
                break;
            case 2: 
                achievement5Met = true;
                showUnlock(5);
                achievements[27] = 1;
                break;
            case 3: 
                achievement6Met = true;
                showUnlock(6);
                achievements[28] = 1;
                break;
            case 4: 
                achievement7Met = true;
                showUnlock(7);
                achievements[29] = 1;
                break;
            default: 
                break;
            }
            state(8);
        }
        else
        {
            int score = baseScore;
            if (actionType != 2)
            {
                int cleared = 0;
                for (int i = 0; i < 56; i++) {
                    if (board[i].type == 1) {
                        cleared++;
                    }
                }
                score += perCellBonus * cleared;
            }
            if (darkTheme)
            {
                newRecord = false;
                if (colorCache[30 + (chapter << 3) + bonusSub] < score)
                {
                    colorCache[30 + (chapter << 3) + bonusSub] = score;
                    newRecord = true;
                }
                boolean chapterDone;
                if ((byteTable[0] == chapter) && (byteTable[bonusSub + 1] != 1))
                {
                    byteTable[bonusSub + 1] = 1;
                    boolean allDone = true;
                    for (int i = 0; i < 8; i++) {
                        if (byteTable[i + 1] == 0)
                        {
                            allDone = false;
                            break;
                        }
                    }
                    if (allDone)
                    {
                        if (byteTable[0] < 5)
                        {
                            byteTable[0]++;
                            if (byteTable[13] < byteTable[0]) {
                                byteTable[13] = byteTable[0];
                            }
                            for (int i = 0; i < 8; i++) {
                                byteTable[i + 1] = 0;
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
                        showUnlock(11);
                        achievements[30] = 1;
                    }
                    else
                    {
                        bonusPoints = 2;
                        selectedLevel = lives = chapter + 1;
                        levelIndex = 0;
                        actionTimer = 0;
                        clearMessageStates();
                    }
                    achievements[53] = 1;
                }
                hasScore = newRecord;
            }
            else
            {
                saveStageProgress(actionType, actionCount);
                colorCache[18 + actionType] = score;
                actionCount++;
            }
            state(6);
        }
        if (darkTheme) {
            levelChanged = true;
        }
    }

    private static void initMenuLayout()
    {
        if ((actionType != 2) && checkAchievement(21)) {
            achievements[8] = 1;
        }
        if (checkAchievement(20)) {
            achievements[7] = 1;
        }
        if ((actionType == 1) && checkAchievement(22)) {
            achievements[9] = 1;
        }
        if ((actionType == 2) && checkAchievement(23)) {
            achievements[10] = 1;
        }
        if ((actionType == 3) && checkAchievement(24)) {
            achievements[11] = 1;
        }
        if ((actionType == 4) && checkAchievement(25)) {
            achievements[12] = 1;
        }
        if (darkTheme)
        {
            if ((chapter == 0) && checkAchievement(14)) {
                achievements[1] = 1;
            }
            if ((chapter == 1) && checkAchievement(15)) {
                achievements[2] = 1;
            }
            if ((chapter == 2) && checkAchievement(16)) {
                achievements[3] = 1;
            }
            if ((chapter == 3) && checkAchievement(17)) {
                achievements[4] = 1;
            }
            if ((chapter == 4) && checkAchievement(18)) {
                achievements[5] = 1;
            }
            if ((chapter == 5) && checkAchievement(19)) {
                achievements[6] = 1;
            }
        }
    }

    private static void initSoundState()
    {
        if (darkTheme)
        {
            switch (actionType)
            {
            case 1: 
                achievements[44] = 1;
                return;
            case 2: 
                achievements[45] = 1;
                return;
            case 3: 
                achievements[46] = 1;
                return;
            case 4: 
                achievements[47] = 1;
                break;
            default: 
                break;
            }
            return;
        }
        switch (actionType)
        {
        case 1: 
            achievements[48] = 1;
            return;
        case 2: 
            achievements[49] = 1;
            return;
        case 3: 
            achievements[50] = 1;
            return;
        case 4: 
            achievements[51] = 1;
            break;
        default: 
            break;
        }
    }

    private static void initEffects()
    {
        int count = specialItemCount(actionType, actionCount - 1);
        for (int i = 0; i < count; i++) {
            if ((actionType == 3 ? (34 != i + 31) && (35 != i + 31) && (37 != i + 31) && (36 != i + 31) : actionType != 2) && checkAchievement(i + 44)) {
                achievements[i + 31] = 1;
            }
        }
    }

    private static void initPlayer()
    {
        int count = bonusItemCount(actionType, actionCount - 1);
        for (int i = 0; i < count; i++) {
            if ((actionType != 2) && checkAchievement(i + 52)) {
                achievements[i + 39] = 1;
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
            bagA = null;
            bagB = null;
            itemPool = null;
        }
        int stageIndex = actionCount - 1;
        int gemCount = pickTable(mode)[stageIndex * 8 + 3];
        int specialCount = specialItemCount(mode, actionCount - 1);
        int bonusCount = bonusItemCount(mode, actionCount - 1);
        int gemPos = 0;
        int specialPos = 0;
        int itemPos = 0;
        bagA = new int[gemCount];
        bagB = new int[specialCount];
        itemPool = new int[specialCount + bonusCount];
        poolsBuilt = true;
        for (int i = 0; i < gemCount; i++)
        {
            bagA[gemPos] = i + 1;
            gemPos++;
        }
        for (int i = 0; i < specialCount; i++)
        {
            itemPool[itemPos] = i + 101;
            itemPos++;
            bagB[specialPos] = i + 101;
            specialPos++;
        }
        for (int i = 0; i < bonusCount; i++)
        {
            itemPool[itemPos] = i + 201;
            itemPos++;
        }
    }

    private static void clampCamera()
    {
        for (int i = 0; i < 56; i++) {
            if (board[i].type == 102) {
                setTileState(i, 101);
            }
        }
    }

    private static void showResults(boolean cleared)
    {
        int seconds = (clockMs - levelTimer) / 1000;
        colorCache[14] += seconds;
        if (cleared) {
            colorCache[15]++;
        }
        colorCache[16] += selectCount;
        colorCache[17] += achievement4Count;
    }

    private static void resetBonusCells()
    {
        for (int i = 0; i < 56; i++)
        {
            if (board[i].type != 1)
            {
                if ((board[i].kind > 0) && (board[i].kind <= 8))
                {
                    if ((board[i].type != 31) && (board[i].type != 21)) {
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
                if ((board[row * 7 + col].type == 1) && (board[(row - 1) * 7 + col].type != 1)) {
                    for (int r = row; r > 0; r--)
                    {
                        int lower = r * 7 + col;
                        int upper = (r - 1) * 7 + col;
                        if ((board[lower].type == 1) && (board[upper].type != 1))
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
            if (board[col].type != 1)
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
                if (board[col + 7].type == 1)
                {
                    for (int i = col; i < 56; i += 7)
                    {
                        board[i].timerA = 0;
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
            if (board[i].timerA == 0) {
                startShake(i, 500);
            }
            int interval = 50;
            if (mode == 1) {
                interval = 150;
            }
            if (clockMs - board[i].timerB > interval) {
                startShake(i, 500);
            }
            if (board[i].timerB == clockMs)
            {
                int amount = nextRandom() % 2;
                if (cellSize2 > 11) {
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

    private static int colorCountFor(int combo)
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

    private static void confirmRecord() {
        choiceCounter = clockMs;
        chainActive = true;
        for (int i = 0; i < selectionCount; ++i) {
            board[selection[i]].selectable = false;
        }
        choiceTimer = selectionCount;
    }

    private static void updateRecord() {
        if (selectionCount == 0) {
            return;
        }
        int kind = board[selection[0]].kind;
        int matched = 0;
        for (int i = 0; i < selectionCount; ++i) {
            if (board[selection[i]].kind != kind) continue;
            if (board[selection[i]].type == 21) {
                queueState(selection[i], 1, 0);
            } else {
                queueState(selection[i], 1, 150);
            }
            ++matched;
            board[selection[i]].selectable = false;
        }
        int pairs = matched >> 1;
        if (matched % 2 != 0) {
            bonusTotal += pairs + 1;
        } else {
            bonusTotal += pairs;
        }
        int comboTier = colorCountFor(bonusTotal);
        int points = bonusTotal;
        if (matched > 2) {
            points += pairs;
        }
        updateCounter(1, points);
        lastScore -= pairs;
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
        if (bonusTotal > 1) {
            showComboMessage(bonusTotal, comboTier);
        }
        dropSelection(matched);
        chainActive = false;
        choiceTimer = 0;
        if (matched > 2) {
            comboPending = true;
            bonusType = kind;
            bonusValue = matched;
            choiceCounter = moveStartTime;
        }
    }

    private static boolean advanceChain() {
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
            for (int i = 0; i < enemyFlags.length; ++i) {
                if (enemyFlags[i] == 0) {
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
                if (board[index].type == 1) {
                    emptyCell = index;
                    break;
                }
            }
            if (emptyCell != -1) {
                board[emptyCell].kind = 501;
                setTileState(emptyCell, 21);
            } else {
                enemyFlags[column] = 1;
            }
        }
        if (steps > 0) {
            cascadeTimer = clockMs - (timePassed - steps * 50);
        }
    }

    private static void prepareShuffleCells() {
        int elapsed = clockMs - lastTime;
        int steps = elapsed / 50;
        for (int step = 0; step < steps; ++step) {
            int found = -1;
            search:
            for (int column = 0; column < 7; ++column) {
                for (int row = 7; row >= 0; --row) {
                    int index = row * 7 + column;
                    if (board[index].type == 33) {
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
        for (int i = 0; i < enemyFlags.length; ++i) {
            if (enemyFlags[i] == 1) {
                column = i;
                break;
            }
            if (enemyFlags[i] == 2) {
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
            if (board[index].kind == 501 && board[index].type != 31) {
                return false;
            }
        }
        enemyFlags[column] = 2;
        for (int row = 7; row >= 0; --row) {
            int index = row * 7 + column;
            if (board[index].kind == 501) {
                updateCounter(2, 1);
                setTileState(index, 1);
            }
        }
        displayScore = baseScore;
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

    private static void fillSelectionArrays() {
        if (animationCount < 5) {
            spriteAnimating = false;
            spriteFrame = 0;
            return;
        }
        if (spriteAnimating) {
            if (clockMs - spriteTime >= 80) {
                ++spriteFrame;
                spriteTime = clockMs;
                if (spriteFrame > animationCount) {
                    spriteFrame = 0;
                }
            }
            return;
        }
        spriteAnimating = true;
        spriteTime = clockMs;
        spriteFrame = 0;
        spriteSpan = 5;
    }

    private static void drawSprites() {
        int frameOffset = 0;
        int y = hudWidth;
        if (centeredLayout) {
            y = boardOffsetY + (cellSize2 >> 1) - 1 - (cellSize2 >> 2);
        }
        for (int frame = spriteFrame; frame >= 0; --frame) {
            drawIcon(frameOffset + 45, columnBase + bonusFlags[frame], y, 3, 0);
            ++frameOffset;
            if (frameOffset >= spriteSpan) {
                frameOffset = 0;
            }
        }
    }

    private static void resetState() {
        int savedChapter = 0;
        int savedMode;
        int savedLevel;
        if (darkTheme) {
            savedMode = 100;
            savedLevel = bonusSub;
            savedChapter = chapter;
        } else {
            savedMode = actionType;
            savedLevel = actionCount - 1;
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

    private static boolean checkSpecial(int kind) {
        for (int i = 0; i < selectionCount; ++i) {
            if (board[selection[i]].kind == kind) {
                return true;
            }
        }
        return false;
    }

    private static void startLevel(boolean keepCursor) {
        if (levelChanged) {
            baseScore = 0;
            levelChanged = false;
        }
        bonusTotal = 0;
        moveStartTime = clockMs;
        if (actionType == 3) {
            cycleCount = 0;
        } else {
            resetTimer();
        }
        if (actionType == 4) {
            hintDuration = 17000;
            lastShiftTime = clockMs;
        }
        int level = actionCount - 1;
        if (actionType == 3) {
            cycleLimit = pickTable(3)[level * 8];
        } else {
            intervalTicks = pickTable(actionType)[level * 8] * 1000;
        }
        activeRows = 8 - getSpriteX(actionType, actionCount - 1);
        lastScore = getSpriteY(actionType, actionCount - 1);
        baseScore2 = pickTable(actionType)[level * 8 + 6];
        if (actionType == 2) {
            pointsPerCard3 = getSpriteFrame(actionType, actionCount - 1);
        } else {
            perCellBonus = getSpriteFrame(actionType, actionCount - 1);
        }
        cursorCol = 0;
        cursorRow = 0;
        if (actionType == 2) {
            int emptyCount = activeRows * 7;
            int[] placed = new int[56];
            initTileBag(2);
            for (int i = 0; i < 56; ++i) {
                if (i < emptyCount) {
                    initSprite(board[i], 0, 1, 0, 0);
                } else if (placed[i] == 0) {
                    int kind = randomElement(bagA);
                    initSprite(board[i], kind, 33, clockMs, 0);
                    placed[i] = 1;
                    // place the matching partner at a free cell further on
                    int range = 56 - i - 3;
                    int offset;
                    do {
                        offset = nextRandom() % range + 1;
                    } while (placed[offset + i] != 0);
                    initSprite(board[offset + i], kind, 33, clockMs, 0);
                    placed[offset + i] = 1;
                }
            }
            centeredLayout = false;
            resetMode();
        } else {
            int emptyCount = 56 - getSpriteX(actionType, actionCount - 1) * 7;
            for (int i = 0; i < emptyCount; ++i) {
                initSprite(board[i], 0, 1, 0, 0);
            }
            initTileBag(actionType);
            for (int i = emptyCount; i < 56; ++i) {
                int kind = randomElement(bagA);
                boolean special = false;
                if (bagB.length > 0 && itemPool.length > 0 && nextRandom() % 10 == 0) {
                    special = true;
                }
                int type;
                if (special && i < 49) {
                    kind = randomElement(itemPool);
                    type = 101;
                } else if (special) {
                    kind = randomElement(bagB);
                    type = 101;
                } else {
                    type = 33;
                }
                if (actionType == 3) {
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
                initSprite(board[i], kind, type, clockMs, 0);
            }
            fillBonusRow();
            centeredLayout = false;
            resetMode();
            chainActive = false;
            choiceTimer = 0;
            choiceCounter = 0;
        }
        if (!keepCursor) {
            resetCursorToStart();
            resetFlags();
        }
    }

    private static void resetFlags() {
        resetItems();
        chainActive = false;
        choiceTimer = 0;
        choiceCounter = 0;
    }

    private static void leaveGame(boolean finished) {
        int score;
        if (darkTheme) {
            score = getCoinTotal();
        } else {
            score = baseScore;
        }
        int category = 0;
        switch (actionType) {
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
        if (darkTheme) {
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
            bonusActive = true;
            String name = inputString(strings[131], defaultName, 125, 8);
            bonusActive = false;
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

    private static boolean isBoardCleared2() {
        int length = board.length;
        for (int i = 0; i < length; ++i) {
            if (board[i].type != 31 && board[i].type != 101 && board[i].type != 1) {
                return false;
            }
        }
        return true;
    }

    private static void fillBonusRow() {
        for (int i = 0; i < 7; ++i) {
            int kind = randomElement(bagA);
            boolean special = false;
            if (bagB.length > 0 && itemPool.length > 0 && nextRandom() % 10 == 0) {
                special = true;
            }
            int type;
            if (special) {
                kind = randomElement(bagB);
                type = 101;
            } else {
                type = 33;
            }
            if (actionType == 3) {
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
            initSprite(incomingCells[i], kind, type, clockMs, 0);
        }
    }

    private static void checkSlotTimers() {
        int value = interpolateCurve(clockMs - lastRedrawTime, dragBuffer);
        sequenceIndex = 4 * (value >> 8);
        if (value == 0) {
            lastRedrawTime = clockMs;
        }
    }

    private static void resetCursorToStart() {
        cursorCol = 3;
        cursorRow = 0;
    }

    private static void markTile(int index) {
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

    private static void updateVisualEffects() {
        int index = cursorRow * 7 + cursorCol;
        if (isBoardEmpty() || board[index].type != 1) {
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

    private static void startRandomLevel(int chapterIndex, int stage) {
        bonusPoints = 1;
        cellData = readIntArray(0, 102, 384, null);
        actionType = getCellX(chapterIndex, stage);
        actionCount = getCellY(chapterIndex, stage);
        levelChanged = true;
        darkTheme = true;
        chapter = chapterIndex;
        bonusSub = stage;
        closingFlag = true;
    }

    private static void startCategoryLevel(int mode, int level) {
        gotoLevel(mode);
        levelChanged = true;
        darkTheme = false;
        actionType = mode;
        actionCount = level + 1;
        if (actionCount == 1) {
            colorCache[mode + 18] = 0;
        }
        closingFlag = true;
    }

    private static void loadGameAssets() {
        tablePrimary = readIntArray(0, 486, 384, null);
        tableSecondary = readIntArray(0, 870, 384, null);
        tableThird = readIntArray(0, 1254, 384, null);
        tableFourth = readIntArray(0, 1638, 384, null);
        bonusUnlocked = false;
        bonusFlags = new int[56];
        cellYPositions = new int[56];
        for (int i = 0; i < 56; ++i) {
            bonusFlags[i] = (cellSize2 >> 1) + i % 7 * cellSize2;
            cellYPositions[i] = (cellSize2 >> 1) + i / 7 * cellSize2;
        }
        loadTable(2);
        loadStrings(3);
        cellFlags = new int[56];
        if (darkTheme) {
            loadTable(3 + chapter);
        }
        musicRunning = false;
        if (actionType == 0) {
            actionType = 1;
        }
        board = new Tile[56];
        for (int i = 0; i < 56; ++i) {
            board[i] = new Tile();
        }
        incomingCells = new Tile[7];
        for (int i = 0; i < 7; ++i) {
            incomingCells[i] = new Tile();
        }
        lastMatchType = -1;
        poolsBuilt = false;
        state(1);
        selection = new int[56];
        selectionCount = 0;
        columnHeights = readIntArray(0, 2078, 344, null);
        cardBuffer = new int[40];
        // each -1 marks a section start; the marker slot gets the length of the previous section
        int previous = -1;
        int sections = 0;
        int i;
        for (i = 0; i < columnHeights.length; ++i) {
            if (columnHeights[i] == -1) {
                if (previous != -1) {
                    columnHeights[previous] = i - previous - 2;
                }
                cardBuffer[sections] = i;
                ++sections;
                previous = i;
            }
        }
        columnHeights[previous] = i - previous - 2;
        angleTable = readIntArray(0, 2022, 28, null);
        dragBuffer = readIntArray(0, 2050, 28, null);
        enemyFlags = new int[7];
        hasSelection = false;
        redrawPending = true;
        startLevel(false);
        dataTable[300] = 2;
        dataTable[384] = 2;
        confirmDialog = false;
        dataTable[284] = 2;
    }

    private static void unloadGameAssets() {
        if (darkTheme) {
            unloadTable(3 + chapter);
        }
        if (darkTheme) {
            cellData = null;
        }
        tablePrimary = null;
        tableSecondary = null;
        tableThird = null;
        tableFourth = null;
        clearStrings(3);
        unloadTable(2);
        cellFlags = null;
        bonusFlags = null;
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
        pageIndex = 0;
        lineCount = 0;
        scrollPos = 0;
        startScroll(0, 0);
        int lastRefresh = (int) System.currentTimeMillis();
        layoutReady = false;
        if (save) {
            savedDrawFont = drawFont;
            dialogX = measureFont;
            boxW = width;
            animStep = height;
            currentTitle = text;
            savedCentered = centered;
        }
        currentDrawFont = drawFont;
        laidOutText = null;
        laidOutText = text;
        visibleHeight = height;
        wordRecordCount = 0;
        autoMoveTimer = 0;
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
            if ((!compact || !inGame && compact) && (int) (System.currentTimeMillis() - lastRefresh) > 250) {
                drawSuppressed = true;
                pauseAndRepaint();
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
                        int packedSize = tileColor(code);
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
        autoMoveTimer = lineIndex;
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
        int bottom = top + panelHeight - (viewY - boxY << 1) + 2;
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
                            if (darkTheme) {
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
                                switch (actionType) {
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
            if (lineOffsets[line] - lineOffsets[pageIndex] >= visibleHeight) {
                pageIndex = line - 1;
                pageCount++;
            }
        }
        maxScrollLine = autoMoveTimer - 1;
        boxX = x;
        boxY = y;
        panelWidth = width;
        panelHeight = height;
        anchorX = boxX;
        viewY = boxY;
        int totalHeight;
        if ((totalHeight = textHeight) < panelHeight) {
            viewY += panelHeight - totalHeight >> 1;
        }
        if (alignFlags != 0) {
            if (pageCount == 1) {
                int spareHeight = height - totalHeight;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    boxY += spareHeight >> 1;
                    panelHeight -= spareHeight;
                } else if ((alignFlags & 4) != 0) {
                    boxY = viewY = boxY + panelHeight - totalHeight;
                    panelHeight = totalHeight;
                } else if ((alignFlags & 8) != 0) {
                    viewY = boxY;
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
        pendingScroll = 0;
        pageIndex = 0;
        if (save) {
            animFrames = boxX;
            hintTimer = boxY;
            hoverY = panelWidth;
            pendingClicks = panelHeight;
            savedAnchorX = anchorX;
            savedAnchorY = viewY;
        }
    }

    private static boolean handleKey(int direction) {
        // snap to the current line first when resting between lines
        if (direction == 4 && (scrollPos & 0x3ff) != 0 && !isScrollAnimating()) {
            startScroll(250, -(scrollPos - (lineOffsets[pageIndex] << 10)));
            return true;
        }
        if (direction == 2 && ++pageIndex > maxScrollLine) {
            pageIndex = maxScrollLine;
            return false;
        }
        if (direction == 4 && --pageIndex < 0) {
            pageIndex = 0;
            return false;
        }
        startScroll(250, (lineOffsets[pageIndex] << 10) - scrollPos);
        return true;
    }

    private static void panBy(int newViewX, int newViewY) {
        int dx = newViewX - anchorX;
        int dy = newViewY - viewY;
        anchorX = newViewX;
        viewY = newViewY;
        boxX += dx;
        boxY += dy;
    }

    private static String inputString(String title, String initialText, int style, int flags) {
        inputTitle = title;
        charTable = readChunk(0, 0, 51, null);
        charStarts = readChunk(0, 51, 11, null);
        baseSize = 8;
        if (initialText == null) {
            result = "";
        } else {
            result = initialText;
        }
        charCycle = 0;
        helpVisible = true;
        inputDone = false;
        lastCharIndex = -1;
        lastCharTime = currentTime;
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
                keyInput = false;
                try {
                    Thread.yield();
                } catch (Exception e) {}
            } while (!frameReady || keyInput);
            needsRepaint = false;
        }
        charTable = null;
        charStarts = null;
        helpVisible = false;
        inGame = savedInGame;
        return result;
    }

    private static int indexOfFlag() {
        for (int slot = 0; slot < 57; slot++) {
            if (achievements[slot] == 1) {
                return slot;
            }
        }
        return -1;
    }
}
