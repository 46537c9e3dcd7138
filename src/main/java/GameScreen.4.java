import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	private static int[]             crcTable;
	private static int               pngOffset;
	private static int               pngLength;
	private static byte[]            endChunkType = "IEND".getBytes();
	private static byte[]            dataChunkType = "IDAT".getBytes();
	private static byte[]            readBuffer = new byte[4096];
	private static byte[]            dataBuffer = new byte[14601];
	private static int               dataLength;
	private static int               dataOffset;
	private static byte[]            scratchBuffer = new byte[14601];
	private static int               scratchLength;
	private static int[]             glyphOffsets = new int[73];
	private static int               glyphCount;
	private static Font              smallFont2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int               textStyle;
	private static int               pressedKey = -1;
	private static int               releasedKey = -1;
	private static Graphics          bufferGraphics = null;
	private static int               clipX;
	private static int               clipY;
	private static int               clipWidth;
	private static int               clipHeight;
	private static int               frameCounter;
	private static int               currentTime;
	private static int               lastTime;
	private static int               frameDelay;
	private static boolean           busy;
	private static int               blinkTime;
	private static int               keyState;
	private static int[]             keyCodes = new int[4];
	private static byte[]            itemFlags;
	private static short[]           dataTable;
	private static boolean           iconsEnabled;
	private static boolean           uiHidden;              // true while softkeys and arrows are not drawn
	private static String[]          strings = new String[181];
	private static int               stateCounter = 0;
	private static Graphics          graphics;
	private static boolean           paused;
	private static ByteArrayOutputStream saveBuffer;
	private static DataOutputStream  saveStream;
	private static boolean           compact;
	private static GameMidlet        midlet;
	private static boolean           needsLayout;
	private static boolean           closingFlag;
	private static boolean           confirmPending;
	private static boolean           animating2;
	private static boolean           confirmReady;
	private static int[]             counts = new int[5];            // stack of opened menu screens
	private static int[]             foundationCounts = new int[5];  // selected item of each opened menu screen
	private static int[]             digitCounts = new int[9];       // item ids of the current menu
	private static int               screenIndex;
	private static int               eventCode;
	private static int               fadeLevel;
	private static int               gameLevel;
	private static int               keyCount;
	private static int               currentScroll;
	private static int               menuTop;
	private static int               scrollRow;
	private static int               editValue;
	private static int               flagO;
	private static int               colCount;
	private static int               bottomPad;
	private static int               topPad;
	private static int               spriteCount;
	private static GameObject[]      sprites;
	private static boolean           updatingFlag;
	private static int               comboCount2;
	private static int               abandonCount;
	private static int               boundsLeft;
	private static int               boundsTop;
	private static int               boundsWidth;
	private static int               boundsHeight;
	private static int               scrollPos;
	private static boolean           scrollbarDirty;
	private static short[]           lineStarts = new short[250];
	private static int               autoMoveTimer;
	private static int               maxEdit;
	private static String            currentTitle;
	private static int               menuTextId;
	private static int               helpTextX;
	private static int               helpTextId;
	private static int               pageIndex;
	private static String            title;
	private static byte[]            byteTable;
	private static int[]             colorCache;
	private static int               animFrom;
	private static int               cursorIndex;
	private static boolean           gotoFlag;
	private static int               lives;
	private static int               hintIndex;
	private static int               levelIndex;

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
				if (editValue >= maxEdit - 1)
					editValue = maxEdit - 1;
			}
			return;
		}
		if (confirmPending) {
			if (confirmReady && (matchKey(key, 262166))) {
				confirmPending = false;
				clearStrings(1);
				clearPrompt();
				resetKeys();
			}
			return;
		}

		boolean suppress;
		int cacheRow;

		switch (gameLevel) {
		case 1:
			if (counts[screenIndex] != 6)
				break;
			cacheRow = counts[screenIndex];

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
				cacheRow = counts[screenIndex];

				if (cacheRow == 6) {
					openUpdateUrl();
				} else {
					exitGame();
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
				int cacheOffset = digitCounts[eventCode] << 2;
				short tmpCache = dataTable[270 + (cacheOffset + 2)];
				if (tmpCache == 0) {
					direction = 0;
				}
			}
			cacheRow = digitCounts[eventCode];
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
				performAction(cacheRow, act);
			}
			break;

		case 2:

			cacheRow = counts[screenIndex];

			suppress = matchKey(key, 131076);
			boolean update = matchKey(key, 131078);

			switch (cacheRow) {
			case 19:

				if ((matchKey(key, 8) || matchKey(key, 131083))) {
					if (byteTable[0] >= animFrom) {
						lives = animFrom;
						enterMenu(20);
					}
				}

			case 12:

				if (navigate(suppress, update)) {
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
						resetSelection();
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

				if (navigate(suppress, update)) {
					hintIndex = cursorIndex;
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
		int cacheRow = counts[screenIndex];
		short i = dataTable[cacheRow + 247]; // menu record of the current screen
		gameLevel = dataTable[136 + (i + 0)]; // type
		keyCount = dataTable[136 + (i + 1)]; // title
		fadeLevel = 0;
		currentScroll = 0;
		setCursor(0, false);
		int height = lineHeight(0);
		if (gameLevel == 5) {
			height = lineHeight(0) + 3;
		}
		scrollRow = (244 - getContentY()) / height;
		while (currentScroll > eventCode) {
			currentScroll--;
		}
		while (currentScroll + scrollRow <= eventCode) {
			currentScroll++;
		}
		if (gameLevel == 5) {
			scrollRow = (244 - getContentY()) / (lineHeight(0) + 3);
		} else {
			scrollRow = (244 - getContentY()) / lineHeight(0);
		}

		int enabledIndex;

		switch (gameLevel) {
		case 0:
		case 5: // menu with items
			enabledIndex = -1;
			for (int i2 = 3; i2 < dataTable[136 + (i + 2)] + 3; i2++) {
				short tmpRow;
				if ((tmpRow = dataTable[136 + (i + i2)]) != -1) {

					// items in state 2 are hidden
					if (dataTable[270 + ((tmpRow << 2) + 2)] == 2) {
						continue;
					}

					digitCounts[fadeLevel] = tmpRow;
					
					if (enabledIndex == -1) {
						if (dataTable[270 + ((tmpRow << 2) + 2)] == 0) {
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
			short t = dataTable[136 + (i + 2)];
			short arg = dataTable[136 + (i + 3)];
			
			switch (t) {
			case 1:
				text = strings[arg];
				if (cacheRow == 3) {
					text += ("\n\n" + strings[70]);
				}
				break;
			case 2:
				if (arg < 256) {
					text = serializeScores(arg);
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
			setupBox(0, text, 39, getContentY(), 162, 244 - getContentY(), 0, 0, 15, false);
			setCursor(-1, false);
			fadeLevel++;
			break;
		}
		processState(cacheRow);
		measureMenu();
	}

	private static void enterMenu(int key) {
		if (screenIndex >= 0) {
			foundationCounts[screenIndex] = eventCode;
		}
		screenIndex++;
		counts[screenIndex] = key;
		eventCode = 0;
		refreshMenu();
	}

	private static void popMenu() {
		screenIndex--;
		eventCode = foundationCounts[screenIndex];
		refreshMenu();
	}

	private static int findItemIndex(int cacheRow, int key) {
		short i = dataTable[cacheRow + 247]; // current screen record
		for (int i2 = 0; i2 < dataTable[136 + (i + 2)]; i2++) {
			if (dataTable[136 + (i + 3 + i2)] == key) {
				return i2;
			}
		}
		return -1;
	}

	private static void openUpdateUrl() {
		String url = midlet.getAppProperty("X-Mrg-GMG-URL");
		boolean tmp2;
		if (tmp2 = openUrl(url)) {
			exitGame();
		}
	}

	
	private static void measureMenu() {
		
		int k;
		int l;
		switch(gameLevel) {
		case 5:
		case 0:
			k = lineHeight(0);
			if (gameLevel == 5) {
				k = lineHeight(0) + 3;
			}
			l = getContentY();
			break;
		case 1:
			break;
		}
	}

	private static void updateArrows(boolean up, boolean down) {
		if (uiHidden) {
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
		if (!iconsEnabled) {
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
		if (uiHidden) {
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
			int textId = helpTextId;
			graphics.setColor(0xFFFFFF);
			drawTextBlock(0, helpTextX, textId, scrollPos >> 10);
			boolean k = false;
			if ((pageIndex > 0) || (scrollPos > 0)) {
				k = true;
			}
			boolean l = false;
			if (pageIndex < autoMoveTimer - 1) {
				l = true;
			}
			updateArrows(k, l);
			drawButtons(2, 3);
			return;
		}
		if (confirmPending) {
			fillGradient(0, 0, 240, 299, 0x0CCBDF, 0x637C);
			drawButtons(67, -1);
			return;
		}

		needsLayout = true;
		drawBackground();
		int y = getContentY();
		drawTitle();

		int k = -1;

		int rightButton;

		if (screenIndex > 0) {
			rightButton = 6;
		} else if (compact) {
			rightButton = 9;
		} else {
			rightButton = 8;
		}

		switch (gameLevel) {
		case 0:
			for (int i = currentScroll; i < fadeLevel && i - currentScroll < scrollRow; i++) {
				final int indx = digitCounts[i] << 2;
				short type = dataTable[indx + 270];
				short action = dataTable[270 + (indx + 1)];
				short state = dataTable[270 + (indx + 2)];
				short textId = dataTable[270 + (indx + 3)];
				String s = strings[textId];
				
				int c = 0xFFFFFF;
				if (type == 4) {
					s = s + " : ";
					if (itemFlags[action] == 1) {
						s = s + strings[10];
					} else {
						s = s + strings[11];
					}
				}
				if (state == 1) {
					c = 0x555555;
				} else if (i == eventCode) {
					c = 0xFF0000;
					if (type == 4) {
						k = 7;
					} else if (type == 5) {
						k = 10 + (itemFlags[action] != 0 ? 1 : 0);
					} else {
						k = 5;
					}
				}
				textStyle = 0;
				graphics.setColor(c);
				drawText(0, s, 120, y, Graphics.TOP | Graphics.HCENTER);
				y += lineHeight(0);
			}

			if (fadeLevel > scrollRow) {
				drawProgress(currentScroll, scrollRow, fadeLevel);
			}
			drawButtons(k, rightButton);
			return;
		case 1: { // info/hint text screen
			graphics.setColor(0xFFFFFF);
			drawTextBlock(0, 39, menuTextId, scrollPos >> 10);

			if (scrollbarDirty) {
				drawProgress(scrollPos, 244 - getContentY() << 10, (lineStarts[autoMoveTimer - 1] << 10) + (244 - getContentY() << 10));
				scrollbarDirty = false;
			}
			boolean j = false;
			if ((pageIndex > 0) || (scrollPos > 0)) {
				j = true;
			}
			boolean l = false;
			if (pageIndex < autoMoveTimer - 1) {
				l = true;
			}
			updateArrows(j, l);

			drawButtons(-1, rightButton);
			return;
		}
		case 2: {
			final int ui = counts[screenIndex];
			switch (ui) {
			case 12:
				drawCustomScreen();
				drawButtons(-1, 6);
				return;
			case 19:
				drawCustomScreen();
				if (ui == 19) {
					if (byteTable[0] < animFrom) {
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
				int indexMenu = digitCounts[ix] << 2;
				short need = dataTable[indexMenu + 270];

				short state;
				if ((state = dataTable[270 + (indexMenu + 2)]) != 1 && ix == eventCode) {
					if (need != 4 && need != 5) {
						k = 5;
					} else {
						k = 7;
					}
				}

				int item = indexMenu >> 2;
				int locY = y;
				int rememberClipX = clipX;
				int rememberClipY = clipY;
				int rememberClipW = clipWidth;
				int rememberClipH = clipHeight;

				String s = strings[dataTable[270 + ((item << 2) + 3)]];
				
				if (dataTable[270 + ((item << 2) + 2)] == 1) {
					s = strings[93];
				}
				if ((dataTable[270 + (item << 2)] == 4) || (dataTable[270 + (item << 2)] == 5)) {
					s += " : ";
				}
				if (dataTable[270 + (item << 2)] == 4) {
					if (itemFlags[dataTable[270 + ((item << 2) + 1)]] == 1) {
						s += strings[10];
					} else {
						s += strings[11];
					}
				}

				int textW = textWidth(0, s);
				if (dataTable[270 + (item << 2)] == 5) {}
				textW += 36;

				if (item == digitCounts[eventCode]) {
					int boxW = textW + 3;
					int boxX = 120 - (boxW >> 1);
					int boxH = lineHeight(0) + 3;
					
					graphics.setColor(0xFDC10E);
					graphics.fillRect(boxX, locY, boxW, boxH);
					
					graphics.setColor(0x0A3754);
					graphics.fillRect(boxX + 1, locY + 1, boxW - 2, boxH - 2);
				} else {
					int boxW = textW + 3;
					int boxX = 120 - (boxW >> 1);
					int boxH = lineHeight(0) + 3;
					
					graphics.setColor(0x1F4D6B);
					graphics.fillRect(boxX, locY, boxW, boxH);
				}

				if (item == digitCounts[eventCode]) {
					int savedX = clipX;
					int savedY = clipY;
					int savedW = clipWidth;
					int savedH = clipHeight;
					setClip(0, 0, 240, 299);
					drawCursor();
					setClip(savedX, savedY, savedW, savedH);
				}

				if (dataTable[270 + ((item << 2) + 2)] != 1) {
					graphics.setColor(0xFFFFFF);
					drawText(0, s, 120, locY + (lineHeight(0) + 6 >> 1) - (lineHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.setColor(0x777777);
					drawText(0, strings[93], 120, locY + (lineHeight(0) + 6 >> 1) - (lineHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
				}

				setClip(rememberClipX, rememberClipY, rememberClipW,
						rememberClipH);
				y += lineHeight(0) + 3;
			}

			if (fadeLevel > scrollRow) {
				drawProgress(currentScroll, scrollRow, fadeLevel);
			}
			drawButtons(k, rightButton);
			return;
		}
		default:
			break;
		}
	}
	
	private static void adjustRow(int row, int col, int mode) {
		while (true) {
			if (row == -1) {
				return;
			}
			switch(mode) {
			case 2:
				adjustRow(row, col, 0);
				mode = 1;
				continue;
			case 0:
			case 1:
				switch (col) {
				case 0:
					if (mode == 0) {
						setItemState(row, 1, true);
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
		boolean flag = sprites[index].trnsTag;
		if (flag) { 
			resetSpriteState(index);
			return;
		}
	}
	
	private static void processPending(boolean paint) {
		int i;
		if (!updatingFlag) {
			updatingFlag = true;
			if (spriteCount > 0) {
				if (abandonCount != -1) {
					setItemState(abandonCount, 9, false);
					abandonCount = -1;
				}
				if ((comboCount2 == -1)) {
					if ((i = findItemSlot(0)) != -1) {
						clearSprite(i);
					}
				}
			}
		}
	}

	
	private static int getAdjustedX(int i1) {
		int x = computeCellX(i1);
		boolean flag = sprites[i1 & 0xf0ffffff].readOffset;
		if (flag) {
			if (x < (boundsLeft + (boundsWidth >> 1))) { // left half of the bounds
				return x - flagO;
			} else { // right half of the bounds
				return x + colCount;
			}
		}
		else {
			return x;
		}

	}

	private static int getAdjustedY(int i1) {
		int y = computeCellY(i1);
		boolean flag = sprites[i1 & 0xf0ffffff].readOffset;
		if (flag) {
			if (y < (boundsTop + (boundsHeight >> 1))) {
				return y - topPad;
			} else {
				return y + bottomPad;
			}
		} else {
			return y;
		}
	}
}
