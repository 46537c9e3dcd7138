import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] frameBuffer;
    private static int bufferLength;
    private static int frameCount;
    private static byte[] endChunkType = "IEND".getBytes();
    private static byte[] dataChunkType = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[14601];
    private static int readPosition;
    private static int repeatCount;
    private static int activeIndex = -1;
    private static int loadStep;
    private static int pendingFlag;
    private static int coinCount;
    private static int currentTime;
    private static int lastTime;
    private static int clockMs;
    private static int frameStep;
    private static boolean keyInput;
    private static boolean drawSuppressed;
    private static boolean repaintPending;
    private static Graphics graphics;
    private static boolean dirty = false;
    private static boolean soundEnabled;
    public static boolean active;
    private static boolean busy;
    private static GameMidlet midlet;
    private static int colCount;
    private static boolean animating;
    private static boolean confirmReady;
    private static boolean dataLoaded;
    private static int bottomPad;
    private static int[] counts = new int[5];
    private static int[] foundationCounts = new int[5];
    private static boolean layoutReady;
    private static int hudY;
    private static int viewX;
    private static int layoutLeft;
    private static int layoutTop;
    private static int layoutRight;
    private static int layoutBottom;
    private static int layoutStepX;
    private static int layoutStepY;
    private static int scrollPos;
    private static short[] lineStarts = new short[250];
    private static int autoMoveTimer;
    private static int viewX2;
    private static int viewY;
    private static int panelWidth;
    private static int panelHeight;
    private static int anchorX;
    private static int anchorY;
    private static int pendingScroll;
    private static int pageIndex;
    private static int[] cardBuffer;
    private static int[] columnHeights;
    private static int[] angleTable;
    private static boolean hasSelection;
    private static int levelStartTime;
    private static int stageIndex;
    private static int stageProgress;
    private static int[] bonusFlags;
    private static int[] cellYPositions;
    private static Tile[] cells;
    private static Tile[] incomingCells;
    private static int baseScore;
    private static int lastScore;
    private static boolean darkTheme;
    private static int bonusLevel;
    private static int actionType;
    private static int[] cellOrder;
    private static int cellCount;
    private static boolean centeredLayout;
    private static int displayScore;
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
    private static int focusCard;
    private static int cellSize2;
    private static int cellSize;
    private static int barHeight;
    private static int gridLeft;
    private static int centerX;
    private static int bestX;
    private static int countX;
    private static int hudX;
    private static int columnBase;
    private static int hudWidth;
    private static int hudHeight;
    private static int hudSpacing;
    private static int boardOffsetX;
    private static int boardOffsetY;

    private static void drawBackdrop() {
        int i = 0;
        int j = 0;
        int k = 0;
        if (darkTheme) {
            switch (bonusLevel) {
            case 0:
                i = 58;
                j = 16034288;
                k = 10027148;
                break;

            case 1:
                i = 59;
                j = 15575073;
                k = 8540938;
                break;

            case 2:
                i = 60;
                j = 16747146;
                k = 4260097;
                break;

            case 3:
                i = 61;
                j = 2543962;
                k = 269312;
                break;

            case 4:
                i = 62;
                j = 8308692;
                k = 23961;
                break;

            case 5:
                i = 63;
                j = 13994017;
                k = 6372611;
                break;
            }
        } else {
            switch (actionType) {
            case 1:
                i = 50;
                j = 8308692;
                k = 23961;
                break;

            case 2:
                i = 51;
                j = 15575073;
                k = 8540938;
                break;

            case 3:
                i = 52;
                j = 2543962;
                k = 269312;
                break;

            case 4:
                i = 53;
                j = 8308692;
                k = 23961;
                break;
            }
        }
        int l = getImageWidth(i);
        int i1 = getImageHeight(i);

        // tile the top bar
        setClip(0, 0, 240, cellSize);
        for (int k1 = 0; k1 < 240; k1 += l) {
            for (int j2 = 0; j2 < cellSize; j2 += i1)
                drawImage(i, k1, j2, 20, 0);

        }

        setClip(0, 0, 240, 299);
        graphics.setColor(j);
        graphics.drawLine(0, cellSize - 1, 240, cellSize - 1);
        graphics.setColor(k);
        graphics.drawLine(0, cellSize, 240, cellSize);

        // tile the bottom bar
        setClip(0, 299 - barHeight, 240, 299);
        for (int l1 = 0; l1 < 240; l1 += l) {
            for (int k2 = 299 - barHeight; k2 < 299; k2 += i1)
                drawImage(i, l1, k2, 20, 0);

        }

        setClip(0, 0, 240, 299);
        graphics.setColor(k);
        graphics.drawLine(0, 299 - barHeight, 240, 299 - barHeight);
        graphics.setColor(j);
        graphics.drawLine(0, 299 - barHeight + 1, 240, 299 - barHeight + 1);
        int i2 = 0;
        if (displayScore != baseScore)
            i2 = getFontHeight(0) - getFontHeight(0);
        String s3 = (new StringBuffer()).append(displayScore).toString();
        int j3 = getStringWidth(0, s3);
        int l2 = centerX - (j3 >> 1);
        graphics.setColor(0xFFFFFF);
        drawString(0, s3, l2, gridLeft + i2, 20);
        if (actionType == 2) {
            String s1 = (new StringBuffer()).append(animationCount).toString();
            int j1 = getStringWidth(0, s1);
            int l3 = countX - (j1 >> 1);
            graphics.setColor(0xFFFFFF);
            drawString(0, s1, l3, gridLeft, 20);
        } else {
            String s2 = (new StringBuffer()).append(lastScore).toString();
            int k1 = getStringWidth(0, s2);
            int i3 = bestX - (k1 >> 1);
            graphics.setColor(0xFFFFFF);
            drawString(0, s2, i3, gridLeft, 20);
        }
    }

    private static void showMessage(String msg) {
        hasSelection = false;
        levelStartTime = 0;
        stageIndex = -1;
        stageProgress = 0;
        int posX = 30;
        int posY = 37 + (barHeight >> 1);
        int len = hudSpacing;
        if (!soundEnabled)
        {
            posY += getFontHeight(0x200);
            len -= getFontHeight(0x200);
        }
        setupTextBox(0, msg, posX, posY, hudHeight, len, 0, 0, 0xF, true);
        slideTimer = 0;
        centerX2 = viewX2 + (panelWidth >> 1);
        centerY = viewY + (panelHeight >> 1);
        baseW = panelWidth;
        baseH = panelHeight;
        drawW = drawH = 0;
    }

    private static void animateSlide() {
        int i;
        // the curve reaches 255 once the panel is fully open
        if ((i = sampleCurve((slideTimer += frameStep), pathPoints)) == 0xff || blocked) {
            if (isPaused) {
                isPaused = false;
                drawW = baseW;
                drawH = baseH;
                if (stageIndex != -1) {
                    int goal = stageIndex;
                    hasSelection = true;
                    levelStartTime = clockMs;
                    stageIndex = goal;
                    if (goal == 39)
                        triggerEffect(160);
                }
            }
        } else {
            isPaused = true;
            drawW = baseW * i >> 8;
            drawH = baseH * i >> 8;
        }
    }

    private static void updateSelection() {
        if (drawSelection(centerX2, centerY, drawW, drawH))
        {
            drawTextPage(pendingScroll, anchorX, anchorY, scrollPos >> 10);
            drawSoftKeys(-1, true);
            boolean flag = false;
            boolean flag1 = false;
            if (pageIndex > 0 || scrollPos > 0) {
                flag = true;
                canScrollUp = true;
            } else {
                canScrollUp = false;
            }
            if (pageIndex < autoMoveTimer - 1) {
                flag1 = true;
                canScrollDown = true;
            } else {
                canScrollDown = false;
            }
            setScrollArrows(flag, flag1);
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

    private static int mapKeyCode(int rx) {
        if (rx == 6)
            return 0x200;
        if (rx == 4)
            return 0;
        if (rx == 3)
            return 0x201;
        return rx != 2 ? 0 : 0;
    }

    private static void drawArrows(boolean showUp, boolean showDown) {
        int upY = (viewY - 9);
        int downY = (viewY + panelHeight + 9);
        int arrowX = viewX2 + (panelWidth >> 1);
        if (showUp)
            drawImage(20, arrowX, upY, 3, 2);
        if (showDown)
            drawImage(20, arrowX, downY, 3, 0);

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

    private static void restartTimer() {
        elapsed = moveStartTime;
        animationCount = 0;
    }

    private static void computeRating(int steps) {
        int t;
        switch (steps) {
        case 1:
            t = moveStartTime - elapsed;
            animationCount = t / (intervalTicks / 8);
            if (animationCount >= 7)
                animationCount = 7;
            break;

        case 2:
            // remaining seconds, rounded
            t = intervalTicks - (moveStartTime - elapsed);
            int i2 = t / 1000;
            if (t % 1000 > 500)
                i2++;
            animationCount = i2;
            break;
        }
    }

    private static void drawQueue() {
        int centeringOffset = hudWidth;
        if (centeredLayout)
            centeringOffset = (boardOffsetY + (cellSize2 >> 1) - 1) - (cellSize2 >> 2);
        for (int i3 = 0; i3 < animationCount; i3++) {
            int imgIdx2 = imageForValue(incomingCells[i3].value);
            drawImage(imgIdx2, columnBase + bonusFlags[i3], centeringOffset, 3, 0);
        }

    }

    private static boolean isIntervalElapsed() {
        int interval = moveStartTime - elapsed;
        if (interval >= intervalTicks) {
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
            int w = columnBase + bonusFlags[i];
            int imgIdx = imageForValue(incomingCells[i].value);
            drawImage(imgIdx, w, hudX, 3, 0);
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

    private static int getSpriteWidth(int type, int idx) {
        return pickTable(type)[idx * 8 + 4];
    }

    private static int getSpriteHeight(int type, int idx) {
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
                if (cells[row * 7 + col].type == 1 && cells[(row - 1) * 7 + col].type != 1) {
                    for (int dstRow = row; dstRow > 0; dstRow--) {
                        int idx = dstRow * 7 + col;
                        int idx2 = (dstRow - 1) * 7 + col;
                        if (cells[idx].type == 1 && cells[idx2].type != 1 && cells[idx2].type != 22 && cells[idx2].type != 21) {
                            Tile tmp = cells[idx];
                            cells[idx] = cells[idx2];
                            cells[idx2] = tmp;
                            if (cells[idx].type != 4)
                                cells[idx].lastType = cells[idx].type;
                            if (cells[idx].type == 31 || cells[idx].type == 33 || cells[idx].type == 101 || cells[idx].type == 102 || cells[idx].type == 4)
                                setTileState(idx, 4);
                            else
                                setTileAnimation(idx, 4, 0);
                            setTileOffset(idx, -21);
                            for (int i2 = 0; i2 < cellCount; i2++)
                                if (cellOrder[i2] == idx2)
                                    cellOrder[i2] = idx;

                            if (focusCard == idx2)
                                focusCard = idx;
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
        if (left > -1 && left >= row * 7 && left <= row * 7 + 6 && cells[left].type != 1)
            return left;
        if (right < 56 && right >= row * 7 && right <= row * 7 + 6 && right < 56 && cells[right].type != 1)
            return right;
        if (below <= col + 49) {
            if (below < 56 && cells[below].type != 1)
                return below;
            if (left > -1 && belowLeft >= 7 * (row + 1) && belowLeft <= 7 * (row + 1) + 6 && cells[belowLeft].type != 1)
                return belowLeft;
            if (right < 56 && belowRight >= 7 * (row + 1) && belowRight <= 7 * (row + 1) + 6 && cells[belowRight].type != 1)
                return belowRight;
        }
        return -1;
    }

    private static void updateTiles() {
        int count = cells.length;
        for (int idx = 0; idx < count; idx++)
            switch (cells[idx].type) {
            case 103:
                animateTile(idx, 24);
                break;

            case 21:{
                int ri = 0;
                if (cells[idx].value >= 1 && cells[idx].value <= 8)
                    ri = 1 + (cells[idx].value - 1);
                else if (cells[idx].value == 501)
                    ri = 9;
                if (columnHeights[cardBuffer[ri]] > 0)
                    animateTile(idx, ri);
                break;
            }
            case 22:{
                int ri = 0;
                if (cells[idx].value >= 1 && cells[idx].value <= 8)
                    ri = 10 + (cells[idx].value - 1);
                if (columnHeights[cardBuffer[ri]] > 0)
                    animateTile(idx, ri);
                break;
            }
            case 31:
                updateTileFrame(idx);
                break;

            case 33:
                cells[idx].imageId = 0;
                break;

            case 101:
                updateTileFrame(idx);
                break;

            case 102:
                if (cells[idx].value != 103) {
                    int ri = -1;
                    switch (cells[idx].value) {
                    case 101:
                        ri = 18;
                        break;

                    case 102:
                        ri = 19;
                        break;

                    case 104:
                        ri = 20;
                        break;

                    case 105:
                        ri = 21;
                        break;

                    case 106:
                        ri = 22;
                        break;

                    case 107:
                        ri = 23;
                        break;

                    case 201:
                        ri = 25;
                        break;

                    case 202:
                        ri = 26;
                        break;

                    case 203:
                        ri = 27;
                        break;

                    case 204:
                        ri = 28;
                        break;

                    case 205:
                        ri = 29;
                        break;
                    }
                    if (ri != -1 && columnHeights[cardBuffer[ri]] > 0)
                        animateTile(idx, ri);
                }
                break;

            case 5: {
                int ri = 0;
                switch (cells[idx].value) {
                case 101:
                    ri = 31;
                    break;

                case 104:
                    ri = 34;
                    break;

                case 102:
                    ri = 32;
                    break;

                case 106:
                    ri = 35;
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
                    ri = 30;
                    break;

                case 105:
                    ri = 36;
                    break;

                case 107:
                    ri = 37;
                    break;

                case 103:
                    ri = 33;
                    break;
                }
                if (columnHeights[cardBuffer[ri]] > 0)
                    animateTile(idx, ri);
                break;
            }
            case 4:{
                // bounce offset from the curve, scaled by the tile's amplitude
                int cx = sampleCurve((clockMs - cells[idx].startTime), angleTable);
                if (centeredLayout)
                    cx = -cx;
                cells[idx].offsetY = (cx * cells[idx].amplitude) >> 8;
                break;
            }
            }
    }

    private static void drawTiles() {
        // draw order: plain tiles first, then type 103, then types 21 and 22 on top
        int count = 0;
        for (int idx = 0; idx < 56; idx++)
            if (cells[idx].type == 1 || cells[idx].type == 4 || cells[idx].type == 5 || cells[idx].type == 31 || cells[idx].type == 33 || cells[idx].type == 101 || cells[idx].type == 102) {
                cellFlags[count] = idx;
                count++;
            }

        for (int idx = 0; idx < 56; idx++)
            if (cells[idx].type == 103) {
                cellFlags[count] = idx;
                count++;
            }

        for (int idx = 0; idx < 56; idx++)
            if (cells[idx].type == 21 || cells[idx].type == 22) {
                cellFlags[count] = idx;
                count++;
            }

        for (int j = 0; j < 56; j++) {
            int idx = cellFlags[j];
            int row = idx / 7;
            int col = idx % 7;
            int row2 = row;
            // the centered layout draws the board upside down
            if (centeredLayout) {
                row2 = 7 - row2;
            }
            int idx2 = row2 * 7 + col;
            int x = bonusFlags[idx];
            int y = cellYPositions[idx2];
            int sign = 1;
            int offsetY = boardOffsetY;
            if (centeredLayout) {
                sign = -1;
                offsetY = boardOffsetY + 10;
            }
            if (cells[idx].type != 1)
                drawImage(cells[idx].imageId, x + boardOffsetX + cells[idx].offsetX + cells[idx].shiftX, y + offsetY + (cells[idx].offsetY + cells[idx].shiftY * sign), 3, 0);
            if (cells[idx].value > 0 && cells[idx].value <= 8 && cells[idx].type == 31 && findLinkedTile(idx) != -1)
            {
                drawImage(42, x + boardOffsetX + cells[idx].offsetX, y + offsetY + cells[idx].offsetY, 3, 0);
            }
        }
    }

    private static boolean isBoardCleared() {
        for (int i = 0; i < 56; i++) {
            if (cells[i].type != 1 && cells[i].type != 101 && cells[i].type != 33) {
                return false;
            }
        }
        return true;
    }

    private static boolean isBoardEmpty() {
        for (int i = 0; i < 56; i++) {
            if (cells[i].type != 1) {
                return false;
            }
        }
        return true;
    }
}
