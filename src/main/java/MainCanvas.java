import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    private static int[] intTable;
    private static int tableIndex;
    private static int tableLength;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] pngData = new byte[14601];
    private static byte[] pngScratch = new byte[14601];
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int stateCounter;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount;
    private static int[] keyStates = new int[4];
    private static boolean layoutBusy;
    private static boolean redrawRequested;
    private static Graphics graphics;
    private static boolean frameDrawn;
    private static boolean backgroundMode;
    private static boolean backgroundRefresh;
    public static boolean paused;
    private static boolean firstFrame;
    public static Thread gameThread;
    private static MainCanvas instance;
    private static boolean optionEnabled;
    private static boolean optionActive;
    private static int scrollPosition;
    private static String laidOutText;
    // word records: start, length, x, y, width, height; a negative entry marks a font or colour change
    private static short[] wordRecords = new short[1500];
    private static short[] lineOffsets = new short[250];
    // icon records: id, x, y, height
    private static short[] iconRecords = new short[80];
    private static int wordRecordCount;
    private static int iconRecordCount;
    private static int lastPageLine;
    private static int lineCount;
    private static int visibleHeight;
    private static int textHeight;
    private static int currentDrawFont;
    private static int savedDrawFont;
    private static int linesPerPage;
    private static int pageCount;
    private static int maxScrollLine;
    private static int savedMeasureFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean savedCentered;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedViewX;
    private static int savedViewY;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int viewX;
    private static int viewY;
    private static int maxLineWidth;
    private static int currentPage;
    private static int currentLine;
    private static boolean layoutReady;
    private static String inputText;
    private static String inputTitle;
    private static boolean inputActive;
    private static int inputMaxLength;
    private static int inputLastKey;
    private static int inputStartFrame;
    private static int inputCursor;
    private static byte[] inputKeyTable;
    private static byte[] inputCharTable;
    private static boolean inputDone;
    private static int[] slotStates;
    private static boolean altPalette;
    private static int paletteIndex;
    private static int themeIndex;

    private static void layoutText(int drawFont, int measureFont, String text, int width, int height, boolean save, boolean centered) {
        currentLine = 0;
        lineCount = 0;
        scrollPosition = 0;
        startScroll(0, 0);
        int lastRefresh = (int) System.currentTimeMillis();
        layoutReady = false;
        if (save) {
            savedDrawFont = drawFont;
            savedMeasureFont = measureFont;
            savedWidth = width;
            savedHeight = height;
            savedText = text;
            savedCentered = centered;
        }
        currentDrawFont = drawFont;
        laidOutText = null;
        laidOutText = text;
        visibleHeight = height;
        wordRecordCount = 0;
        lastPageLine = 0;
        maxLineWidth = 0;
        int wordPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int charHeight = fontHeight(measureFont);
        int spaceWidth = stringWidth(measureFont, " ");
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
            if ((!backgroundMode || !backgroundRefresh && backgroundMode) && (int) (System.currentTimeMillis() - lastRefresh) > 250) {
                layoutBusy = true;
                showProgress();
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
                            spaceWidth = stringWidth(measureFont = fontForCode(code), " ");
                            charHeight = fontHeight(measureFont);
                            if (cursorX == lineStartX) {
                                lineHeight = charHeight;
                            }
                            break;
                        }
                        int packedSize = iconSize(code);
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
                            if ((next = pos == length ? -1 : (int) text.charAt(pos)) == 32 || next == 10 || next == 9
                                    || next >= 19 && next <= 28 || next == -1) {
                                int measured;
                                if ((measured = stringWidth(measureFont, text.substring(wordStart, pos))) > available) {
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
                                    int fitWidth = partWidth = stringWidth(measureFont, text.substring(wordStart, pos));
                                    for (; partWidth < available; partWidth = stringWidth(measureFont, text.substring(wordStart, pos))) {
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
                                        wordWidth = stringWidth(measureFont, text.substring(wordStart, pos));
                                    }
                                    break;
                                }
                                lastFit = pos;
                                wordWidth = measured;
                                if (next != 32) {
                                    for (; text.charAt(pos - 1) == ' '; pos--) {}
                                    int trimmedWidth = 0;
                                    if (pos > wordStart) {
                                        trimmedWidth = stringWidth(measureFont, text.substring(wordStart, pos));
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
        lastPageLine = lineIndex;
        layoutReady = true;
        layoutBusy = false;
    }

    private static void drawText(int font, int x, int y, int scroll) {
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
        int bottom = top + boxHeight - (viewY - boxY << 1) + 2;
        int newClipX = oldClipX < 0 ? 0 : oldClipX;
        int newClipY = top > oldClipY ? top : oldClipY;
        setClip(newClipX, newClipY, (240 < clipRight ? 240 : clipRight) - newClipX, (bottom < clipBottom ? bottom : clipBottom) - newClipY);
        while (idx < wordRecordCount) {
            if (wordRecords[idx] >= 0) {
                int rowY;
                if ((rowY = wordRecords[idx + 3] - scroll) > -wordRecords[idx + 5] && rowY <= visibleHeight) {
                    short start = wordRecords[idx];
                    drawString(font, laidOutText.substring(start, start + wordRecords[idx + 1]), x + wordRecords[idx + 2], rowY + y, 20);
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
                            if (altPalette) {
                                switch (paletteIndex) {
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
                                switch (themeIndex) {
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
                            graphics.fillRect(boxX, drawY + (fontHeight(513) >> 1) - 4, boxWidth, 4);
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
                        drawString(0, new StringBuffer().append(iconId - 99).append('.').toString(), drawX, drawY, 20);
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
        if ((linesPerPage = height / fontHeight(0)) < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        for (int line = 1; line < lineCount; line++) {
            if (lineOffsets[line] - lineOffsets[currentLine] >= visibleHeight) {
                currentLine = line - 1;
                pageCount++;
            }
        }
        maxScrollLine = lastPageLine - 1;
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        viewX = boxX;
        viewY = boxY;
        int totalHeight;
        if ((totalHeight = textHeight) < boxHeight) {
            viewY += boxHeight - totalHeight >> 1;
        }
        if (alignFlags != 0) {
            if (pageCount == 1) {
                int spareHeight = height - totalHeight;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    boxY += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((alignFlags & 4) != 0) {
                    boxY = viewY = boxY + boxHeight - totalHeight;
                    boxHeight = totalHeight;
                } else if ((alignFlags & 8) != 0) {
                    viewY = boxY;
                    boxHeight = totalHeight;
                }
            }
            int spareWidth = width - maxLineWidth;
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth;
            } else if ((alignFlags & 1) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth >> 1;
            } else if ((alignFlags & 2) != 0) {
                boxWidth -= spareWidth >> 1;
            }
        }
        boxX = boxX;
        boxY = boxY;
        boxWidth = boxWidth;
        boxHeight = boxHeight;
        currentPage = 0;
        currentLine = 0;
        if (save) {
            savedBoxX = boxX;
            savedBoxY = boxY;
            savedBoxWidth = boxWidth;
            savedBoxHeight = boxHeight;
            savedViewX = viewX;
            savedViewY = viewY;
        }
    }

    private static boolean scrollText(int direction) {
        // snap to the current line first when resting between lines
        if (direction == 4 && (scrollPosition & 0x3ff) != 0 && !isScrollAnimating()) {
            startScroll(250, -(scrollPosition - (lineOffsets[currentLine] << 10)));
            return true;
        }
        if (direction == 2 && ++currentLine > maxScrollLine) {
            currentLine = maxScrollLine;
            return false;
        }
        if (direction == 4 && --currentLine < 0) {
            currentLine = 0;
            return false;
        }
        startScroll(250, (lineOffsets[currentLine] << 10) - scrollPosition);
        return true;
    }

    private static void moveView(int newViewX, int newViewY) {
        int dx = newViewX - viewX;
        int dy = newViewY - viewY;
        viewX = newViewX;
        viewY = newViewY;
        boxX += dx;
        boxY += dy;
    }

    private static String inputString(String title, String initialText, int style, int flags) {
        inputTitle = title;
        inputCharTable = loadBytes(0, 0, 51, (byte[]) null);
        inputKeyTable = loadBytes(0, 51, 11, (byte[]) null);
        inputMaxLength = 8;
        if (initialText == null) {
            inputText = "";
        } else {
            inputText = initialText;
        }
        inputCursor = 0;
        inputActive = true;
        inputDone = false;
        inputLastKey = -1;
        inputStartFrame = frameCount;
        boolean savedRefresh = backgroundRefresh;
        backgroundRefresh = false;
        resetKeys();
        firstFrame = true;
        while (!inputDone && gameThread != null) {
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    break;
                }
            }
            processInput();
            render();
            if (gameThread == null) {
                break;
            }
            instance.flushScreen();
            do {
                redrawRequested = false;
                try {
                    Thread.yield();
                } catch (Exception e) {}
            } while (!frameDrawn || redrawRequested);
            firstFrame = false;
        }
        inputCharTable = null;
        inputKeyTable = null;
        inputActive = false;
        backgroundRefresh = savedRefresh;
        return inputText;
    }

    private static int findFirstActiveSlot() {
        for (int slot = 0; slot < 57; slot++) {
            if (slotStates[slot] == 1) {
                return slot;
            }
        }
        return -1;
    }
}
