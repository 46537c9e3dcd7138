import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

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

   private static int frameCount;
   private static int lastScreen = -1;
   private static int lastKey2 = -1;

   private static Graphics pendingGraphics = null;
   private static int clipX;
   private static int clipY;
   private static int scrollOffset;
   private static int checkUpdateUrl;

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
   private static int cursorTarget2;
   private static int averageStep;
   private static int[] pendingInputs = new int[4];
   private static boolean confirmPending;
   private static boolean inputLocked;
   private static boolean inputReady;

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
   private static boolean soundEnabled;

   private static boolean inGame;
   private static boolean dirtyFlag;
   public static boolean hidden;
   private static boolean busy2;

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
   private static boolean resumePending;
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
   private static boolean dirtyPending;

   private static Widget[] widgets;

   private static int cellSize;
   private static int flagO;
   private static int colCount;
   private static int bottomPad;
   private static int extraRows;
   private static int lastKey;
   private static int repeatCount;
   private static int hudY;
   private static boolean layoutDirty;

   private static int viewX;
   private static int boardX;
   private static int boardY;
   private static int cellWidth;

   private static int spriteCount;
   private static Sprite[] sprites;
   private static int[] spriteOrder;
   private static boolean dragging;
   private static int focusedSprite;
   private static boolean locked;
   private static boolean spriteHover;
   private static boolean horizontalMoveEnabled;
   private static boolean ignoreDepth;
   private static boolean hasTarget;
   private static boolean selectionMade;
   private static int spriteIndex;
   private static boolean isRendering;
   private static int abandonCount;
   private static int acceptCount;
   private static int dragStartX;
   private static int colBonus;
   private static int ammo;
   private static int boundsLeft;
   private static int aiRounds;
   private static int bombTimer;
   private static int boundsBottom;
   private static boolean isAnimating;
   private static boolean muted;
   private static int chainCount;
   private static int clearCount;
   private static int[] animFrames2;
   private static String[] recordNames;
   private static int scrollPos;
   private static int pairsOnRelease;
   private static int clearOnRelease;
   private static int endTick;
   private static int arrowState;
   private static int autoPlayFlag;
   private static int achievementFlag;
   private static boolean needsLayout;
   private static int cursorLast;
   private static int entryFlag;
   private static int cursorSaved;
   private static String currentText;

   private static short[] drawOps = new short[1500];
   private static short[] lineStarts = new short[250];
   private static short[] frameOffsets = new short[80];

   private static int cameraX;
   private static int cameraY2;
   private static int autoMoveTimer;
   private static int clickX;
   private static int clickY;
   private static int cardPhase;
   private static int iconHeight;
   private static int boxX;

   private static int pageHeight;
   private static int maxEdit;
   private static int bottomMargin;

   private static int dialogX;
   private static int boxW;
   private static int animStep;
   private static String statusText;
   private static boolean menuActive;
   private static int animFrames;
   private static int hintTimer;
   private static int hoverY;
   private static int pendingClicks;
   private static int savedAnchorX;
   private static int savedAnchorY;
   private static int viewX2;
   private static int viewY;
   private static int panelWidth;
   private static int panelHeight;

   private static int anchorX;
   private static int anchorY;

   private static int contentWidth;
   private static int pendingScroll;
   private static int pageIndex;
   private static boolean laidOut;

   private static int day;
   private static int month;
   private static int year;
   private static String statusMessage;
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

   private static int[] achievementFlags;

   private static boolean hasNext;
   private static int mapId;

   private static boolean hasSelection;
   private static int levelStartTime;
   private static int stageIndex;
   private static int stageProgress;
   private static int[] bonusFlags;
   private static int[] cellYPositions;

   private static Tile[] cells;
   private static Tile[] incomingCells;
   private static int baseScore;
   private static boolean darkTheme;
   private static int lastScore;
   private static boolean scoreChanged;
   private static int bonusLevel;
   private static int bonusSub;
   private static int actionType;
   private static int actionCount;
   private static int activeRows;
   private static int[] bagA;
   private static int[] bagB;
   private static int[] bagC;
   private static boolean bagReady;
   private static int[] cellOrder;
   private static int cellCount;

   private static boolean exitRequested;
   private static boolean centeredLayout;
   private static boolean autoPlay;

   private static int lastMatchType;
   private static int[] sortTargets;

   private static int gameState;
   private static int displayScore;
   private static int scoreTimestamp;
   private static boolean hasHint;
   private static boolean hasUndo;
   private static boolean hasRedo;
   private static boolean hasAutoMove;
   private static boolean hasShuffle;
   private static boolean hasPeek;
   private static boolean hasJoker;
   private static boolean bonusEarned;
   private static int actionCount2;
   private static int bonusB;
   private static int bonusCountC;
   private static int bonusCountD;
   private static int blueCount;
   private static byte[] byteTable;

   private static int[] colorCache;
   private static byte scaleMode;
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
   private static int animFrom;
   private static int cursorIndex;
   private static int animOffset;
   private static int animDir;
   private static boolean gotoFlag;
   private static int animState;
   private static int animStep2;

   private static int[] curveA;
   private static int[] curveB;
   private static int[] curveC;
   private static int[] widthTable;
   private static int[] heightTable;
   private static int[] alphaTable;
   private static int[] greenTable;
   private static int animTarget;
   private static int bestScore;
   private static int animSpeed;
   private static int maxIndex;
   private static int selectedSlot;
   private static int levelIndex;
   private static int playerY;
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
   private static int cardCursor;
   private static int modeStartY;
   private static int modeThreshold;
   private static int focusCard;
   private static int bonusTotal;
   private static int levelTimer;
   private static boolean hasScore;
   private static boolean isLocked;
   private static int choiceCounter;
   private static int choiceTimer;
   private static int cascadeTimer;
   private static int lastTime;
   private static int lockTime;
   private static boolean hideLeft;
   private static int pendingTime;
   private static boolean hideRight;
   private static int baseScore2;
   private static int perCellBonus;
   private static int pointsPerCard3;
   private static boolean bonusActive2;
   private static boolean bonusPending;
   private static int[] cellSlots;
   private static int spriteFrame;
   private static int spriteTime;
   private static boolean spriteAnimating;
   private static int spriteSpan;
   private static int cycleCount;
   private static int cycleLimit;
   private static int hintTime;
   private static int hintDuration;

   private static int cursorRow;
   private static int hintStart;
   private static boolean doubleDraw;
   private static int lastRedrawTime;
   private static int sequenceIndex;
   private static int[] blendTable;

   private static Random random;
   private static boolean randomReady;
   private static int effectX;
   private static int effectY;
   private static int effectTimer;
   private static int effectFrame;
   private static int effectStep;
   private static int effectCount;
   private static int flashTimer;
   private static int flashColor;
   private static int shakeTimer;
   private static int shakeAmount;
   private static int tickCount;
   private static int tickLimit;
   private static int waveTimer;
   private static int wavePhase;
   private static int fadeTimer;
   private static int fadeStep;
   private static int fadeTarget;
   private static int[] effectTable;
   private static boolean effectActive;
   private static boolean flashActive;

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
      byte[] n;
      appendBytes( n = new byte[] { ( byte ) -119,   80,   78,   71,   13,   10,   26,   10 }, 8 );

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
      readBuffer[ 1 ] = ( byte ) -38;
      writeChunk( dataChunkType, 2 );

      int adlerA = 1;
      int adlerB = 0;
      int totalBytes;
      int remaining = totalBytes = ( width + 1 ) * height;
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
         readBuffer[ 3 ] = ( byte ) ( ( char ) 0xffff - blockLen );
         readBuffer[ 4 ] = ( byte ) ( ( char ) 0xffff - blockLen >>> 8 );
         writeChunk( dataChunkType, blockLen + 5 );
      } while( remaining > 0 );
      putInt( 0, ( adlerB << 16 ) + adlerA );
      writeChunk( dataChunkType, 4 );

      writeChunk( iendTag, 0 );

      pngLength = frameTick;
      return srcPos;
   }

   private static Image decodeImage( byte[] data, int offset, int length ) {
      Image image;
      image = Image.createImage( data, 0, length );
      return image;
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

   private static int findFrameIndex( int base, int type ) {
      int index = dataTable[ base + 45 ];
      if( type != 0 ) {
         int code;
         do {
            if( ( code = findItemIndex[ index ] ) == 15 ) {
               return index;
            }
            index++;
         } while( code != type );
         return index;
      }
      return index;
   }

   private static int getFrameHeight( int frameOffset ) {
      int frameIndex = findFrameIndex( frameOffset, 0 ) ;
      return images[ frameIndex ].getHeight();
   }

   private static int getFrameWidth( int frameOffset ) {
      int index = findFrameIndex( frameOffset, 0 );
      return images[ index ].getWidth();
   }

   private static void loadImages( int group ) {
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

   private static void unloadImages( int group ) {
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
         int tempOffset;
         readFully( tempOffset = 14601 - byteCount - 1, byteCount, dataBuffer );
         animating = false;
         int count = byteCount;
         int n2 = tempOffset;
         spriteSelected = tempOffset;
         for( int px = 0; px < count; px++ ) {
            scratchBuffer[ px ] = dataBuffer[ px + n2 ];
         }
         encodePng( spriteSelected );

         images[ index ] = decodeImage( dataBuffer, 0, pngLength );

         // number of transformations
         byte flagByte;
         int transformCount;
         if( ( transformCount = ( flagByte = dataStream.readByte() ) & 0xf ) > 0 ) {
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

   private static void drawFrame( int frame, int x, int y, int anchor, int transform ) {
      int frameWidth = getFrameWidth( frame );
      int frameHeight = getFrameHeight( frame );
      if( transform == 1 || transform == 3 || transform == 6 || transform == 7 ) {
         int swap = frameWidth;
         frameWidth = frameHeight;
         frameHeight = swap;
      }
      int w = frameWidth;
      int left = x - ( ( anchor & 1 ) != 0 ? w >> 1 : ( anchor & 8 ) != 0 ? w : 0 );
      int h = frameHeight;
      int top = y - ( ( anchor & 2 ) != 0 ? h >> 1 : ( anchor & 0x20 ) != 0 ? h : 0 );

      int frameIndex = findFrameIndex( frame, transform );
      graphics.drawImage( images[ frameIndex ], left, top, 0 );
   }

   // font id in the low 7 bits of fontFlags, 0x200 adds a black shadow
   private static void drawText( int fontFlags, String text, int x, int y, int anchor ) {
      Graphics target = graphics;
      int fontId = fontFlags & 127;
      Graphics g = target;
      int font = fontId & 127;
      if( pendingGraphics != g || lastKey2 != coinCount || lastScreen != font ) {
         pendingGraphics = g;
         lastKey2 = coinCount;
         lastScreen = font;
         g.setFont( getFont( font ) );
      }
      int color = graphics.getColor();
      graphics.setColor( 0 );
      if( ( fontFlags & 512 ) != 0 ) {
         graphics.drawString( text, x - 1, y + 1, anchor );
      }
      graphics.setColor( color );
      graphics.drawString( text, x, y, anchor );
   }

   private static int textWidth( int fontId, String text ) {
      Font font;
      return ( font = getFont( fontId ) ).stringWidth( text );
   }

   private static Font getFont( int fontId ) {
      int key;
      switch( key = fontId & 127 ) {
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
      int key;
      switch( key = fontId & 127 ) {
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

   private static void setClipRect( int x, int y, int w, int h ) {
      clipX = x;
      clipY = y;
      scrollOffset = w;
      checkUpdateUrl = h;
      graphics.setClip( clipX, clipY, scrollOffset, checkUpdateUrl );
   }

   private static void resetRenderState() {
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

}
