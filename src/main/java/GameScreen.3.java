import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	private static int[] pngTable;

	private static int readPos;

	private static int readLength;

	private static byte[] chunkPlte = "PLTE".getBytes();

	private static byte[] chunkTrns = "tRNS".getBytes();

	private static byte[] chunkIend = "IEND".getBytes();

	private static byte[] chunkIdat = "IDAT".getBytes();

	private static boolean pngFlag = false;

	private static byte[] readBuffer = new byte[4096];

	private static byte[] imageBuffer = new byte[14601];

	private static int imagePos;

	private static int imageLength;

	private static byte[] workBuffer = new byte[14601];

	private static Image[] imgStore = new Image[73];

	private static int[] holderStore = new int[73];

	private static Font smallFont = Font.getFont(0, 0, 8);

	private static Font mediumFont = Font.getFont(64, 1, 0);

	private static Font largeFont = Font.getFont(64, 1, 16);

	private static int screenIndexOfLastGoToAction = -1;

	private static int holderIndexOfLastGoToAction = -1;

	private static int holderIndexOfLastKey2Action;

	private static int clipX;

	private static int clipY;

	private static int clipWidth;

	private static int clipHeight;

	private static int currentTime;

	private static int frameStep;

	private static int cursorPos;

	private static int cursorIndex2;

	private static int timerBase;

	private static int cursorCol2;

	private static byte[] itemFlags;

	private static byte[] keyTable;

	private static short[] dataTable;

	private static int[] highScores;

	private static boolean dirty;

	private static boolean clockEnabled;

	private static boolean drawSuppressed;

	private static int frameCount2;

	private static DataInputStream dataInput;

	private static String[] strings = new String[181];

	private static boolean[] boolTable = new boolean[90];

	private static boolean keyInput;

	private static boolean frameReady;

	private static boolean compact;

	private static boolean inGame;

	private static boolean dirtyFlag;

	public static boolean hidden;

	private static boolean needsRepaint;

	private static GameMidlet midlet;

	public static Thread gameThread;

	private static GameScreen instance;

	private static int bonus;

	private static Object lock = new Object();

	private static boolean idleFlag;

	private static boolean closingFlag;

	private static boolean confirmPending;

	private static boolean animating2;

	private static boolean confirmReady;

	private static boolean dataLoaded;

	private static int comboCount;

	private static String dialogText;

	private static int menuIndex;

	private static int eventCode;

	private static int selectedItem;

	private static int currentScroll;

	private static int jumps;

	private static int hintIndex;

	private static int scrollRow;

	private static int editValue;

	private static boolean finished2;

	private static Slot[] slots;

	private static int cameraOffset;

	private static int selectionDepth;

	private static int repeatCount;

	private static int hudY;

	private static int spriteCount;

	private static Sprite sprites[];

	private static int[] deckOrder;

	private static int comboCount2;

	private static boolean spriteDragging;

	private static boolean spriteHover;

	private static boolean locked;

	private static int abandonCount;

	private static int acceptCount;

	private static int cameraY;

	private static int dragStartX;

	private static int colBonus;

	private static int ammo;

	private static int boundsLeft;

	private static int boundsTop;

	private static int boundsWidth;

	private static int boundsHeight;

	private static boolean spriteSelected;

	private static int bonusCount;

	private static int clearCount;

	private static int scrollPos;

	private static int endTick;

	private static int achievementFlag;

	private static int cursorLast;

	private static int entryFlag;

	private static int cursorSaved;

	private static String unused;

	private static short[] frameOffsets = new short[80];

	private static int autoMoveTimer;

	private static int boxX;

	private static int dialogX;

	private static int boxW;

	private static int animStep;

	private static String currentTitle;

	private static boolean centered;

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

	private static int pageIndex;

	private static String title;

	private static boolean helpVisible;

	private static int[] achievementFlags;

	private static int[] sortTargets;

	private static byte[] byteTable;

	private static int[] colorCache;

	private static int bonusPoints;

	private static int bonusTimer;

	private static int actionTimer;

	private static boolean bonusActive;

	private static int[] hueTable;

	private static boolean quickLoaded;

	private static int colorBase;

	private static int colorStep;

	private static int baseX;

	private static int colorShadow;

	private static int colorHighlight;

	private static int colorCurrent;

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

	private static int bestScore;

	private static int maxIndex;

	private static int lives;

	private static int levelIndex;

	private static int playerY;

	private static boolean isPaused;

	private static boolean blocked;

	private static int[] pathPoints;

	private static int cameraZoom;

	private static int difficulty;

	private static boolean pauseMenuOpen;

	private static boolean pendingSave;

	private static int fadeLevel2;

	private static int cellSize2;

	private static int gridRows;

	private static int headerHeight;

	private static int gridLeft;

	private static int centerX;

	private static int bestX;

	private static int countX;

	private static int hudX;

	private static int columnBase;

	private static int hudWidth;

	private static int hudHeight;

	private static int hudSpacing;

	private static int rowHeight;

	private static int rowGap;

	private static int boardOffsetX;

	private static int boardOffsetY;

	private static int[] randomTable;

	private static boolean confirmDialog;

	private static boolean musicRunning;

	public final void run() {
		dirty = false;
		clearCount = -1;
		frameReady = true;
		cursorLast = 0;
		startScroll(0, 0);
		scrollPos = 0;
		achievementFlag = 0;
		endTick = 0;
		unused = null;

		try {
			openResource("i", 0L);
			keyTable = new byte[27];
			readFully(0, 27, keyTable);
			dataTable = new short[414];

			for(int i = 0; i < 414; ++i) {
				dataTable[i] = dataInput.readShort();
			}

			highScores = new int[58];

			for(int i = 0; i < 58; ++i) {
				highScores[i] = dataInput.readInt();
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
			deckOrder = new int[10];
			spriteCount = 0;
			comboCount2 = -1;
			abandonCount = -1;
			spriteHover = false;
			spriteDragging = false;
			finished2 = false;
			slots = new Slot[10];
			cameraOffset = 0;
			setFlags(true);
			confirmPending = true;
			jumps = -1;
			confirmReady = false;
			dataLoaded = false;
			selectedItem = -1;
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
			sortTargets = new int[56];
			gridRows = 56;
			headerHeight = 71;
			rowHeight = 8 + 7 * cellSize2;
			rowGap = 8 * cellSize2;
			boardOffsetX = 120 - (rowHeight >> 1) - 1;
			boardOffsetY = gridRows + 1;
			gridLeft = gridRows - 1 - scaleValue(0);
			scaleValue(0);
			centerX = 120;
			bestX = centerX + 90;
			countX = centerX + 90;
			hudHeight = 180;
			hudSpacing = 299 - headerHeight - 74;
			hudX = boardOffsetY + rowGap + (cellSize2 >> 2);
			columnBase = boardOffsetX;
			hudWidth = boardOffsetY + rowGap + (cellSize2 >> 2);
			loadStrings(0);
			dirty = true;
			setPaletteIndex(0);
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
						if(isKeyDown(131085) && !isMoving() && (pageIndex > 0 || scrollPos > 0)) {
							addScroll(-frameStep * 48);
						}

						if(isKeyDown(131087) && !isMoving() && pageIndex < autoMoveTimer - 1) {
							addScroll(frameStep * 48);
						}
					}

					if(helpVisible) {
						needsRepaint = true;
					} else {
						if(locked) {
							int hit = -1;
							selectIndex(-1);
							if((hit = findSpriteAt(hit)) != -1) {
								selectIndex(hit);
							}
						}

						if(spriteSelected && comboCount2 != -1 && !sprites[comboCount2].readOffset) {
							int index = comboCount2;
							int left = getSpriteX(index) + acceptCount;
							int top = getSpriteY(index) + cameraY;
							int width = sprites[index].inflateBuffer;
							int height = sprites[index].outputBuffer;
							int shiftX = 0;
							int shiftY = 0;
							if(left + width + bonusCount > boundsLeft + boundsWidth) {
								shiftX = boundsLeft + boundsWidth - left - width - bonusCount;
							}

							if(top + height + bonusCount > boundsTop + boundsHeight) {
								shiftY = boundsTop + boundsHeight - top - height - bonusCount;
							}

							if(left - bonusCount < boundsLeft) {
								shiftX = boundsLeft - left + bonusCount;
							}

							if(top - bonusCount < boundsTop) {
								shiftY = boundsTop - top + bonusCount;
							}

							int targetX = acceptCount + shiftX;
							int targetY = cameraY + shiftY;
							int rawX = targetX;
							int clampedX = clampX(targetX);
							int clampedY = clampY(targetY);
							if(clampedX != acceptCount || clampedY != cameraY) {
								dragStartX = getScrollX();
								colBonus = getScrollY();
								acceptCount = clampedX;
								cameraY = clampedY;
								ammo = currentTime;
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
								setGameState(3);
								startLevel(false);
								musicRunning = false;
							} else {
								tick();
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
							layoutText(boxX, dialogX, currentTitle, boxW, animStep, false, centered);
							viewX2 = animFrames;
							viewY = hintTimer;
							panelWidth = hoverY;
							panelHeight = pendingClicks;
							anchorX = savedAnchorX;
							anchorY = savedAnchorY;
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

	public static void stop() {
		gameThread = null;
		saveOptions();
	}

	private static void exitMidlet() {
		GameMidlet app = midlet;
		app.destroyApp(false);
	}

	private static void resetScreen() {
		if(confirmPending) {
			loadStrings(1);
		} else {
			closingFlag = false;
			menuIndex = -1;
			if(compact) {
				if(hintIndex == -1) {
					openScreen(2);
				} else {
					openScreen(hintIndex);
					hintIndex = -1;
				}
			} else {
				setPaletteIndex(1);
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

					int itemCount = 26;
					int itemId = 14;
					int start = 0;
					int firstIndex = findIndex(0, 26);
					short base = dataTable[247];
					short listId = dataTable[136 + (base + 4 + firstIndex)];
					int insertValue = 14;
					int insertIndex = findIndex(0, listId);
					int value = insertValue;
					short listBase = dataTable[0 + 247];

					// shift the list entries up by one and insert the value at its place
					for(int i = dataTable[136 + (listBase + 2)] - 1; i > insertIndex; --i) {
						dataTable[136 + (listBase + i + 3)] = dataTable[136 + (listBase + i + 2)];
					}

					dataTable[136 + (listBase + insertIndex + 3)] = (short)value;
					if(!dataLoaded) {
						quickLoaded = false;
						bonusPoints = -1;
						pendingSave = true;
						loadGame();
						bestScore = 0;
						animFrom = 0;
						cursorIndex = 0;
						animOffset = 0;
						animDir = 0;
						gotoFlag = false;
						animState = -1;
						animStep2 = 0;
						lives = byteTable[0];
						playerY = 0;
						levelIndex = 0;
						maxIndex = bestScore;
						bonusTimer = 0;
						bonusActive = false;
						actionTimer = 0;
						achievementFlags = new int[57];

						for(int i = 0; i < 57; ++i) {
							achievementFlags[i] = 0;
						}

						pathPoints = readIntArray(0, 62, 40, (int[])null);
						dataLoaded = true;
					}
				}

				openScreen(0);
				if(jumps != -1) {
					openScreen(jumps);
					jumps = -1;
				}
			}
		}
	}

	private static void resetLoading() {
		clearBuffers(1);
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

			renderPage();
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
			setupBox(0, message, 39, getContentY(), 162, 244 - getContentY(), 0, 0, 15, false);
			setCursor(-1, false);
			editValue = 0;
			return false;
		} else {
			return true;
		}
	}

	private static void handleMenuAction(int action, int event) {
		int kind = dataTable[action * 4 + 270];
		int target = dataTable[action * 4 + 1 + 270];
		if(event == 1 && action == 14) {
			openOptions();
		}

		if(kind == 1 && event == 1) {
			openScreen(target);
		}

		if(kind == 4 && event == 1) {
			itemFlags[target] = (byte)(1 - itemFlags[target]);
			saveOptions();
			if(target == 0 && itemFlags[0] != 0) {
				vibrate(300);
			}
		}

		if(kind == 2 && event == 1 && confirmAction(action)) {
			int id = action;
			if(action == 9) {
				closingFlag = true;
			}

			if(id == 5) {
				exitMidlet();
			}

			if(id == 11) {
				resetBoard();
			}

			if(id == 12) {
				handleMenuAction(comboCount, 1);
				animating2 = false;
				setCursor(entryFlag, false);
			}

			if(id == 13) {
				animating2 = false;
				setCursor(entryFlag, false);
			}

			if(id == 7) {
				int savedClearCount = clearCount;

				for(int i = 0; i < 5; ++i) {
					resetScores(i);
				}

				clearCount = savedClearCount;
				deleteRecord("savegame");
				deleteRecord("defaultname");
				resetSave();
				saveGame();
				lives = 0;
				playerY = 0;
			}
		}

		if(kind == 3 && event == 1 && confirmAction(action)) {
			handleKey2(action);
		}

	}
}
