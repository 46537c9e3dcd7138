import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] frameBuffer;
    private static int frameTick;
    private static int frameIndex;

    private static byte[] endChunkType = "IEND".getBytes();
    private static byte[] dataChunkType = "IDAT".getBytes();

    private static byte[] readBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[14601];
    private static int bufferLength;
    private static int bufferOffset;
    private static byte[] scratchBuffer = new byte[14601];
    private static Image[] images = new Image[73];

    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font smallFont2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static int frameCount;
    private static int lastScreen = -1;
    private static int lastKey2 = -1;
    private static Graphics pendingGraphics = null;
    private static int coinCount;
    private static int currentTime;
    private static int clockMs;
    private static int frameStep;
    private static boolean busy;
    private static int blinkTime;
    private static int cursorPos;
    private static int cursorIndex2;
    private static int cursorTarget;
    private static int averageStep;
    private static int cursorCol2;
    private static int[] pendingInputs = new int[4];
    private static byte[] saveData;
    private static short[] dataTable;
    private static int[] highScores;
    private static boolean dirty;
    private static boolean drawSuppressed;
    private static int frameCount2;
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
    private static boolean inGame;
    private static boolean dirtyFlag;
    public static boolean hidden;
    private static boolean busy2;
    private static GameMidlet midlet;
    private static GameScreen instance;
    private static int bonus;
    private static Object lock = new Object();
    private static boolean confirmPending;
    private static boolean confirmHandled;
    private static int timerStart;
    private static int loadProgress;
    private static int menuSelection;
    private static boolean selectionEnabled;
    private static int menuSize;
    private static int scrollY;
    private static int lastKey;
    private static int repeatCount;
    private static int hudY;
    private static boolean handled;
    private static int viewState;
    private static int spriteCount;
    private static MenuItem[] menuItems;
    private static int selectedItem;
    private static boolean busy3;
    private static boolean locked;
    private static boolean isRendering;
    private static int cursorLast;
    private static int frameDelay;
    private static String result;
    private static String title;
    private static boolean helpVisible;
    private static int baseSize;
    private static int lastCharIndex;
    private static int lastCharTime;
    private static int charCycle;
    private static byte[] charStarts;
    private static byte[] charTable;
    private static boolean finished;
    private static boolean hasNext;
    private static int mapId;
    private static int[] bonusFlags;
    private static int[] cellYPositions;
    private static Cell[] cells;
    private static int actionType;
    private static boolean exitRequested;
    private static boolean centeredLayout;
    private static int gameState;
    private static int lastRefresh;
    private static int dayCounter;
    private static boolean comboPending;
    private static int bonusType;
    private static int bonusValue;
    private static int bonusTotal;
    private static boolean hideLeft;
    private static boolean hideRight;
    private static int cycleCount;
    private static int cursorCol;
    private static int cursorRow;
    private static boolean doubleDraw;
    private static int sequenceIndex;
    private static int cellSize2;
    private static int barHeight;
    private static int centerX;
    private static int boardOffsetX;
    private static int boardOffsetY;

    public final void hideNotify() {
        if (confirmPending && !confirmHandled) {
            instance.keyPressed(dataTable[17] - 30);
        }

        if (inGame) {
            inGame = false;
            pauseGame();
        }

        hidden = true;
    }

    public final void showNotify() {
        resetKeys();
        busy2 = true;
        if (confirmPending && !confirmHandled) {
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

    private static void openResource(String name, long size) {
        try {
            updateFrame(4, (int) size);
            closeResource();
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));

            // Skip ahead to the requested offset inside the resource
            for (long remaining = size; remaining > 0L; remaining -= stream.skip(remaining)) {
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

    private static byte[] readChunk(int index, int size, int count, byte[] out) {
        byte[] bytes = new byte[count];
        try {
            if (false) {
                throw (IOException)null;
            }

            openResource(new StringBuffer("b").append(index).toString(), size);
            readFully(0, count, bytes);
            closeResource();
        }
        catch (IOException ex) {
        }

        return bytes;
    }

    private static int[] readIntArray(int index, int size, int count, int[] out) {
        int[] ints = new int[count >> 2];
        byte[] data = readChunk(0, size, count, (byte[]) null);

        // Big-endian 32-bit values
        for (int i = 0; i < count; i += 4) {
            ints[i >> 2] = ((data[i] & 255) << 24) + ((data[i + 1] & 255) << 16) + ((data[i + 2] & 255) << 8) + (data[i + 3] & 255);
        }

        return ints;
    }

    private static void vibrate(int duration) {
        if (saveData[0] != 0) {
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
        }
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

    public final void keyReleased(int keyCode) {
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

    private static void processKeys() {
        for (int i = 0; i < animPhase; ++i) {
            int key = keyQueue[i];
            if (keyQueuePressed[i]) {
                boolTable[key] = true;
                if (helpVisible) {
                    if (matchKey(key, 25)) {
                        lastCharIndex = -1;
                    } else {
                        // Multi-tap text entry on the digit keys
                        int digit = key - 78;
                        int col = digit >= 0 && digit <= 9 ? digit : -1;
                        if (col != -1) {
                            if (lastCharIndex == col && currentTime - lastCharTime < 1000) {
                                ++charCycle;
                                if (charCycle == charStarts[col + 1] - charStarts[col]) {
                                    charCycle = 0;
                                }

                                if (result.length() > 0) {
                                    result = result.substring(0, result.length() - 1);
                                }

                                result = result + (char) charTable[charStarts[col] + charCycle];
                            } else if (lastCharIndex != col || currentTime - lastCharTime >= 1000) {
                                charCycle = 0;
                                if (result.length() == baseSize) {
                                    result = result.substring(0, result.length() - 1);
                                }

                                result = result + (char) charTable[charStarts[col] + charCycle];
                            }

                            lastCharTime = currentTime;
                            lastCharIndex = col;
                        } else if (matchKey(key, 196625)) {
                            finished = true;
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
                        lastKey = key;
                        repeatCount = 0;
                        hudY = currentTime;
                        onKeyDown(key);
                    }

                    if (!handled) {
                        if (!inGame) {
                            menuKey(key);
                        } else if (matchKey(key, 9) && mapId != 55) {
                            exitRequested = true;
                            inGame = false;
                            pauseGame();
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

                if (!locked && (!busy3 && spriteCount > 0)) {
                    if (selectionEnabled && selectedItem != -1) {
                        if (matchKey(key, 196616)) {
                            useItem(selectedItem, 0, 1);
                        } else if (selectedItem != -1 && menuItems[selectedItem].type == 1) {
                            if (matchKey(key, 131076)) {
                                useItem(selectedItem, 1, 1);
                            } else if (matchKey(key, 131078)) {
                                useItem(selectedItem, 2, 1);
                            }
                        }
                    }
                }
            }
        }

        animPhase = 0;
    }

    private static boolean matchKeyMask(int mask) {
        // Masks of 65536 and above encode a count (high half) and a table offset (low half)
        if (mask >= 65536) {
            for (int i = 0; i < mask >> 16; ++i) {
                short value;
                if ((value = dataTable[(mask & '\uffff') + i]) < 90 && boolTable[value]) {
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
                int textWidth = stringWidth(0, strings[19] + "...");
                int boxWidth = textWidth + (textWidth >> 2);
                int height = smallFont.getHeight();
                int boxY = 149 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(7829367);
                graphics.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawString(0, dots, 120 - (stringWidth(0, strings[19] + "...") >> 1), 149, 36);
                drawSuppressed = false;
            } else {
                drawLoading();
            }
        } else if (helpVisible) {
            drawBlank();
            int wW = stringWidth(0, "WWWWWWWW");
            int wWl = stringWidth(0, "wwwwwwww");
            int maxW = wW > wWl ? wW : wWl;
            int h = fontHeight(0);
            int qx = 120 - (maxW >> 1);
            int qy = 149 - (h >> 1);
            drawSelection(120, 149, maxW, h);
            graphics.setColor(16501760);
            drawString(512, title, 120, 9, 17);
            graphics.setColor(16777215);
            drawString(0, result + (busy ? "_" : ""), qx, qy, 20);
            drawSoftkeys(5, 126);
            drawString(0, "", 0, 0, 20);
        } else if (!inGame) {
            drawMenu();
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

                    drawSoftkeys(5, 6);
                    break;

                case 3:
                    drawTiles();
                    break;

                case 4:
                    drawTiles();
                    if (hasNext) {
                        updateSelection();
                    }

                    drawSoftkeys(5, 6);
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
                        drawString(0, bonusText, centerX, 299 - barHeight + (barHeight >> 1) - (fontHeight(0) >> 1), 17);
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
                        int iconWidth = imageWidth(icon);
                        int comboWidth = stringWidth(0, comboText) + iconWidth + (iconWidth >> 1);
                        drawImage(icon, centerX - (comboWidth >> 1), 299 - barHeight + (barHeight >> 1), 6, 0);
                        drawString(0, comboText, centerX - (comboWidth >> 1) + iconWidth + (iconWidth >> 1), 299 - barHeight + (barHeight >> 1) - (fontHeight(0) >> 1), 17);
                    }

                    if (!hideLeft && !hideRight) {
                        int index = cursorRow * 7 + cursorCol;
                        int offset = 0;
                        int yIndex = index;
                        if (centeredLayout) {
                            // Mirrored row order
                            offset = 10;
                            yIndex = index + 55 - index * 2;
                        }

                        drawImage(43, bonusFlags[index] + boardOffsetX, cellYPositions[yIndex] + boardOffsetY + offset + cells[index].yOffset, 3, 0);
                        if (doubleDraw) {
                            int idx = cursorRow * 7 + cursorCol;
                            int ofs = 0;
                            int yi = idx;
                            if (centeredLayout) {
                                ofs = 10;
                                yi = idx + 55 - idx * 2;
                            }

                            int baseX = bonusFlags[idx] + boardOffsetX;
                            int baseY = cellYPositions[yi] + boardOffsetY + ofs;
                            drawImage(44, baseX - (cellSize2 >> 1) + sequenceIndex, baseY, 3, 0);
                            drawImage(44, baseX + (cellSize2 >> 1) - sequenceIndex, baseY, 3, 2);
                            drawImage(44, baseX, baseY - (cellSize2 >> 1) + sequenceIndex, 3, 1);
                            drawImage(44, baseX, baseY + (cellSize2 >> 1) - sequenceIndex, 3, 7);
                        }
                    }

                    if (actionType == 2) {
                        drawSoftkeys(-1, 6);
                    } else {
                        drawSoftkeys(38, 6);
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
                    drawSoftkeys(-1, 6);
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

                    drawSoftkeys(5, 6);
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
                    drawSoftkeys(-1, 6);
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

                    if (mapId == 55) {
                        drawSoftkeys(2, 3);
                    } else {
                        drawSoftkeys(5, 6);
                    }
                    break;
                default:
                    break;
            }
        }

        renderCells();
        frameReady = true;
    }

    private static void pauseAndRepaint() {
        if (!frameReady) {
            return;
        } else {
            busy2 = false;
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
                quit();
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
        writeRecord("ropt", saveData);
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
}
