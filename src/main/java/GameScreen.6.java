import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] dataTable;
    private static int frameTick;
    private static int byteCount;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] inputBytes = new byte[14601];
    private static int inputPos;
    private static boolean decodeDone;
    private static int outputPos;
    private static byte[] outputBytes = new byte[14601];
    private static Font systemSmallFont = Font.getFont(0, 0, 8);
    private static Font boldMediumFont = Font.getFont(64, 1, 0);
    private static Font boldLargeFont = Font.getFont(64, 1, 16);
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int gameState;
    private static int currentTime;
    private static int frameStep;
    private static int lastFrameTime;
    private static int frameCount;
    private static int pauseTime;
    private static int startTime;
    private static int[] menuSlots = new int[4];
    private static boolean paintButtonsText;
    private static String[] strings = new String[181];
    private static boolean[] boolTable = new boolean[90];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static Graphics graphics;
    private static boolean frameReady;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream saveWriter;
    private static ByteArrayInputStream loadStream;
    private static DataInputStream saveReader;
    private static boolean soundEnabled;
    private static boolean inGame;
    private static boolean dirtyFlag;
    private static boolean idleFlag;
    private static boolean closingFlag;
    private static int[] screenStack = new int[5];
    private static int screenIndex;
    private static int fadeLevel;
    private static int overlayState;
    private static int colCount;
    private static int viewX;
    private static int boardX;
    private static int boardY;
    private static int cellWidth;
    private static int spriteCount;
    private static ScreenItem[] sprites;
    private static int[] drawOrder;
    private static boolean locked;
    private static boolean isScrollable;
    private static boolean isRendering;
    private static int scrollToX;
    private static int scrollToY;
    private static int scrollFromX;
    private static int scrollFromY;
    private static int scrollStartTime;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsWidth;
    private static int boundsHeight;
    private static int margin;
    private static int recordTable;
    private static int[] recordValues;
    private static String[] recordNames;
    private static int scrollPos;
    private static int scrollOrigin;
    private static int scrollDuration;
    private static int scrollBeginTime;
    private static int scrollDistance;
    private static int scrollVelocity;
    private static int scrollAccum;
    private static boolean needsLayout;
    private static int cursorLast;
    private static int cursorSaved;
    private static String currentText;
    private static short[] lineStarts = new short[250];
    private static int lineCount;
    private static String currentTitle;
    private static int panelWidth;
    private static int anchorX;
    private static int anchorY;
    private static int pendingScroll;
    private static int pageIndex;
    private static int[] achievementFlags;
    private static int mapId;
    private static byte[] byteTable;
    private static int[] levelScores;
    private static int actionTimer;
    private static int selectedLevel;
    private static int cursorIndex;
    private static int animState;
    private static int animStep2;
    private static int maxIndex;
    private static int lives;
    private static int playerY;
    private static boolean canScrollUp;
    private static boolean canScrollDown;

    private static void drawScreenItems() {
        if (isRendering) {
            return;
        }
        isRendering = true;
        if (locked) {
            return;
        }
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        for (int order = 0; order < spriteCount; order++) {
            int index = drawOrder[order];
            int kind = sprites[index].kind;
            int itemIndex = index & 0xf0ffffff;
            int x = !sprites[itemIndex].fixed ? spriteScreenX(itemIndex) + getScrollX() : spriteScreenX(itemIndex);
            int y = !sprites[itemIndex].fixed ? spriteScreenY(itemIndex) + getScrollY() : spriteScreenY(itemIndex);
            int width = sprites[index].width;
            int height = sprites[index].height;
            if (sprites[index].visible) {
                if (!sprites[index].fixed) {
                    setClipRect(boundsLeft, boundsTop, boundsWidth, boundsHeight);
                } else {
                    setClipRect(0, 0, 240, 299);
                }
                switch (sprites[index].state) {
                case 0:
                    int mode = sprites[index].mode;
                    switch (kind) {
                    case 0: // '\0'
                        boolean flag2 = false;
                        switch (screenStack[screenIndex]) {
                            case 12: // '\f'
                                flag2 = true;
                            break;

                            case 21: // '\025'
                                flag2 = true;
                            break;
                            case 19:
                                if(cursorIndex>0){
                                    flag2 = true;
                                }
                                break;
                            case 20:
                                if(indexOfFlag() == -1 && playerY >0){
                                    flag2=true;
                                }
                                break;
                        }
                        if (flag2) {
                            int frame = 20;
                            if (mode != 6 && (mode == 2 || mode == 4) && animState == 2 && animStep2 == 2) {
                                frame = 19;
                            }
                            if (isKeyDown(0x20004)) {
                                frame = 19;
                            }
                            drawSprite(frame, x, y, 20, 1);
                        }
                    break;

                    case 1: // '\001'
                        boolean flag3 = false;
                        switch (screenStack[screenIndex]) {
                            case 12: // '\f'
                                flag3 = true;
                            break;
                            case 21: // '\025'
                                flag3 = true;
                            break;

                            case 19: // '\023'
                                maxIndex=5;
                                // fall through
                            default:
                                if (cursorIndex < maxIndex){
                                    flag3 = true;
                                }
                            break;

                            case 20: // '\024'
                                if(indexOfFlag() == -1) {
                                    if (playerY < 7) {
                                        flag3 = true;
                                    }
                                }
                            break;
                        }
                        if (flag3) {
                            int frame = 20;
                            if (mode != 6 && (mode == 2 || mode == 4) && animState == 2 && animStep2 == 2) {
                                frame = 19;
                            }
                            if (isKeyDown(0x20006)) {
                                frame = 19;
                            }
                            drawSprite(frame, x, y, 20, 6);
                        }
                        break;

                    case 2: // '\002'
                        switch (screenStack[screenIndex]) {
                        case 12:
                            if (animState != -1) {
                                setCursor(-1, true);
                                panBy(x, y);
                                paintText(pendingScroll, anchorX, anchorY, scrollPos >> 10);
                                boolean flag4 = false;
                                boolean flag5 = false;

                                if (pageIndex > 0 || scrollPos > 0) {
                                    flag5 = true;
                                    canScrollUp = true;
                                } else {
                                    canScrollUp = false;
                                }
                                if (pageIndex < lineCount - 1) {
                                    flag4 = true;
                                    canScrollDown = true;
                                } else {
                                    canScrollDown = false;
                                }
                                drawArrows(flag5, flag4);
                            }
                        break;

                        case 19:
                            if (animState != -1) {
                                if (byteTable[0] < selectedLevel) {
                                    String str = strings[92];
                                    graphics.setColor(0xfe9b00);
                                    drawText(513, str, x + (width >> 1), y + (height >> 1) + (measureText(513) >> 1), Graphics.BOTTOM | Graphics.HCENTER);
                                } else {
                                    String str = strings[25 + selectedLevel];
                                    graphics.setColor(0xfe9b00);
                                    drawText(513, str, x + (width >> 1), y + (height >> 1) - (measureText(513) >> 1), Graphics.BOTTOM | Graphics.HCENTER);
                                }
                            }
                        break;

                        case 20:
                            if (unlockItem(selectedLevel + 14)) {
                                drawMessage(1 + selectedLevel);
                                achievementFlags[selectedLevel + 1] = 1;
                                mapId = 1 + selectedLevel;
                            }
                            String str = strings[25 + selectedLevel];
                            graphics.setColor(0xfe9b00);
                            drawText(513, str, x + (width >> 1), y + (height >> 1) + (measureText(513) >> 1), Graphics.BOTTOM | Graphics.HCENTER);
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
                            if (kind == 10) {
                                actionTimer += frameStep;
                            }
                        }
                        if(isUnlocked(lives, playerY) || kind-3 == 0 || isUnlocked(lives, kind-3-1)){
                            drawStageLabel(x, y, width, height);
                        }
                        if (indexOfFlag() != -1) {
                            animateSlide();
                            updateSelection();
                        }
                    break;

                    case 11: // '\013'
                        advanceStepper();
                    break;

                    case 12: // '\f'
                        if (screenStack[screenIndex] == 21) {
                            String str;
                            if (levelScores[selectedLevel] >= getMaxValue(selectedLevel))
                                str = strings[94 + selectedLevel];
                            else
                                str = strings[93];

                            maxIndex = 13;
                            int panelY = 0;
                            panelY += scaleOffset(9);
                            panelY += (299 - measureText(0) - ((1200 * measureText(512)) >> 10)) >> 1;
                            int textY = 102;
                            textY += scaleOffset(9);
                            textY -= measureText(0) >> 1;
                            if (textY - measureText(0) <= 9 + measureText(512))
                                textY += measureText(0);
                            graphics.setColor(0xffffff);
                            drawText(0, str, 120, textY, Graphics.BOTTOM | Graphics.HCENTER);

                            boolean flag5 = false;
                            boolean flag6 = false;
                            setCursor(-1, true);
                            panBy(120 - (panelWidth >> 1), panelY);
                            paintText(pendingScroll, anchorX, anchorY, scrollPos >> 10);

                            if (pageIndex > 0 || scrollPos > 0) {
                                flag5 = true;
                                canScrollUp = true;
                            } else {
                                canScrollUp = false;
                            }
                            if (pageIndex < lineCount - 1) {
                                flag6 = true;
                                canScrollDown = true;
                            } else {
                                canScrollDown = false;
                            }
                            drawArrows(flag5, flag6);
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

        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static int getScrollX()
    {
        return interpolatePan(scrollFromX, scrollToX, currentTime - scrollStartTime, 400);
    }

    private static int getScrollY()
    {
        return interpolatePan(scrollFromY, scrollToY, currentTime - scrollStartTime, 400);
    }

    private static int clampX(int offset)
    {
        if(!isScrollable)
            return scrollToX;
        int contentWidth = boardX - viewX;
        boolean flag2 = false;
        flag2 = viewX - margin + offset > boundsLeft;
        boolean flag3 = false;
        flag3 = boardX + margin + offset < boundsLeft + boundsWidth;
        if(contentWidth < boundsWidth)
        {
            if(flag2 && !flag3)
                offset = boundsLeft + boundsWidth - margin - boardX - 1;
            if(!flag2 && flag3 || !flag2)
                offset = boundsLeft + margin - viewX + 1;
        } else
        {
            if(flag2 && !flag3)
                offset = boundsLeft + margin - viewX;
            if(!flag2 && flag3)
                offset = boundsLeft + boundsWidth - margin - boardX;
        }
        return offset;
    }

    private static int clampY(int offset)
    {
        int contentHeight = cellWidth - boardY;
        boolean flag2 = false;
        flag2 = boardY - margin + offset > boundsTop;
        boolean flag3 = false;
        flag3 = cellWidth + margin + offset < boundsTop + boundsHeight;
        if(contentHeight < boundsHeight)
        {
            if(flag2 && !flag3)
                offset = boundsTop + boundsHeight - margin - cellWidth - 1;
            if(!flag2 && flag3 || !flag2)
                offset = boundsTop + margin - boardY + 1;
        } else
        {
            if(flag2 && !flag3)
                offset = boundsTop + margin - boardY;
            if(!flag2 && flag3)
                offset = boundsTop + boundsHeight - margin - cellWidth;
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
        if ((data = loadRecord(new StringBuffer("420").append(recordTable).toString())) != null) {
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
            return saveRecord(new StringBuffer("420").append(recordTable).toString(), data);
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

    private static void addScrollVelocity(int delta) {
        scrollVelocity += delta;
        scrollDistance = 0;
    }

    private static void clampScroll() {
        if (scrollPos < 0) {
            scrollPos = 0;
            return;
        }
        if (scrollPos > lineStarts[lineCount - 1] << 10) {
            scrollPos = lineStarts[lineCount - 1] << 10;
        }
    }

    private static void updateScroll() {
        if (currentText == null) {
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
        for (int line = 0; line < lineCount; line++) {
            if (lineStarts[line] <= scrollPos >> 10 && lineStarts[line + 1] > scrollPos >> 10) {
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
}
