import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static final String SAVE_NAME_NAME = "defaultname";
    private static final String SAVE_NAME_SAVEGAME = "savegame";
    private static final String SAVE_NAME_QUICK = "quicksave";
    private static int[] frameBuffer;
    private static int pngWidth;
    private static int pngHeight;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static boolean chunkPending;
    private static byte[] resourceData = new byte[14601];
    private static Image[] images = new Image[73];
    private static int loadedResource = -1;
    private static int tickCount;
    private static int frameStep;
    private static int keyPressed;
    private static int keyReleased;
    private static int keyHeld;
    private static int pointerX;
    private static int pointerY;
    private static byte[] levelData;
    private static short[] dataTable;
    private static int[] layoutData;
    private static boolean paintPending;
    private static boolean clockEnabled;
    private static int menuSelection;
    private static String[] texts = new String[181];
    private static int[] valueStack = new int[20];
    private static int animPhase = 0;
    private static Graphics graphics;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream saveWriter;
    private static ByteArrayInputStream loadStream;
    private static DataInputStream saveReader;
    private static boolean compact;
    public static boolean hidden = false;
    private static boolean dirty;
    private static boolean closingFlag;
    private static boolean menuOpen;
    private static boolean animating2;
    private static int[] counts = new int[5];
    private static int screenIndex;
    private static int gameLevel;
    private static int stateTimer;
    private static int stateArg;
    private static int nextState;
    private static int prevState;
    private static int holdTime;
    private static int lastKey;
    private static int repeatDelay;
    private static Widget[] widgets;
    private static int[] scores;
    private static String[] scoreNames;
    private static short[] spriteFrames = new short[80];
    private static String currentTitle;
    private static int viewX2;
    private static int viewY;
    private static int panelWidth;
    private static int panelHeight;
    private static int day;
    private static int month;
    private static int year;
    private static String title;
    private static boolean darkTheme;
    private static int bonusSub;
    private static int savedLevel;
    private static byte[] byteTable;
    private static int[] colorCache;
    private static byte currentLevel;
    private static int actionType;
    private static int actionTimer;
    private static int stageTimer;
    private static boolean quickLoaded;
    private static int baseX;
    private static int colorShadow;
    private static int colorHighlight;
    private static int colorCurrent;
    private static int scoreLimit;
    private static int shownPage;
    private static int cursorIndex;
    private static int animOffset;
    private static int animDir;
    private static boolean gotoFlag;
    private static int animState;
    private static int animStage;
    private static int animTarget;
    private static int slideProgress;
    private static int maxIndex;
    private static int lives;
    private static int levelIndex;
    private static int playerY;
    private static int dayCounter;
    private static boolean pendingSave;
    private static boolean confirmDialog;
    private static boolean musicRunning;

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
                shownPage = page;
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
                shownPage = page;
                cursorIndex = page;
                return;
            case 20:
                {
                    clearStage();
                    defineElement(2, "", 5, 33, 0, 0, 0, 0);
                    int widget;
                    if ((widget = findWidget(2)) >= 0 && widgets[widget].visible) {
                        widgets[widget].visible = false;
                        setWidgetState(widget, 7, false);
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
        String[] args = {new StringBuffer().append(playerY + 1).toString()};
        String caption = formatText(texts[24], args);
        graphics.setColor(0xFE9B00);
        drawText(513, caption, x + (width >> 1), y + (height >> 1) + (getFontHeight(513) >> 1), 33);
        drawText(513, new StringBuffer().append(texts[84 + playerY % 3]).toString(), x + (width >> 1),
                y + (height >> 1) + (getFontHeight(513) << 1), 33);
    }

    private static void updateScreenLayout() {
        switch (counts[screenIndex]) {
            case 12:
                placeElement(2, 120 - animDir * (120 * slideProgress >> 8),
                        0 + (panelHeight >> 1) + getContentY() + scaleOffset(9), panelWidth, panelHeight);
                placeElement(0, 20, 0 + scaleOffset(9) + 9 + 13, 20, 26);
                placeElement(1, 220, 0 + scaleOffset(9) + 9 + 13, 20, 26);
                break;
            case 19:
                {
                    int y = 482 + scaleOffset(9);
                    placeElement(0, 15, y, 20, 26);
                    placeElement(1, 225, y, 20, 26);
                    placeElement(2, 120 - animDir * (120 * slideProgress >> 8), y + getFontHeight(513) / 2, 210,
                            getFontHeight(513));
                    break;
                }
            case 20:
                {
                    slideProgress = 0;
                    int y = 482 + scaleOffset(9);
                    placeElement(2, 120 - animDir * (120 * slideProgress >> 8), y + getFontHeight(513) / 2, 210,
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
                    shownPage = animTarget;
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

    private static boolean handlePageKeys(boolean previous, boolean next) {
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
        if (getMaxValue(levelIndex) > 1) {
            String[] args = {new StringBuffer().append(texts[107 + levelIndex]).toString(),
                    new StringBuffer().append(colorCache[levelIndex]).toString(),
                    new StringBuffer().append(getMaxValue(levelIndex)).toString()};
            text = formatText(texts[120], args);
        } else {
            text = texts[107 + levelIndex];
        }
        getFontHeight(0);
        getFontHeight(512);
        int height = 299 - getContentY() - 102;
        drawTextBox(0, new StringBuffer().append(text).toString(), 120, 102 + scaleOffset(9) - (getFontHeight(0) >> 1),
                160, height, 0, 0, 12, true);
    }

    private static void drawStatsPage(int page) {
        loadScores(page);
        StringBuffer buffer = new StringBuffer();
        String heading;
        if (page == 4) {
            heading = texts[page + 84];
        } else {
            heading = new StringBuffer().append(texts[82]).append(' ').append(texts[page + 84]).toString();
        }
        buffer.append(heading);
        buffer.append('\n');
        buffer.append('\n');
        for (int i = 0; i < 10; i++) {
            new StringBuffer().append(scores[i + 10]).toString();
            String name = scoreNames[i];
            String score = new StringBuffer().append(scores[i]).toString();
            String[] args = {new StringBuffer("\u0019").append(i + 100).append(':').toString(),
                    new StringBuffer().append(name).toString(), new StringBuffer().append(score).toString()};
            buffer.append(formatText(texts[44], args));
        }
        drawTextBox(0, buffer.toString(), -240, -299, 180, 299 - (getContentY() << 1), 0, 0, 15, true);
        commitPage();
    }

    private static int scaleOffset(int scale) {
        return colorCurrent / 9 >> 10;
    }

    private static void gotoScreen(int index) {
        actionType = 4;
        levelIndex = index;
        clearMessageStates();
    }

    private static void gotoLevel(int index) {
        actionType = 3;
        actionTimer = index - 1;
        clearMessageStates();
    }

    private static boolean unlockItem(int index) {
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

    private static boolean addProgress(int index, int value) {
        if (colorCache[index] == getMaxValue(index)) {
            return false;
        }
        colorCache[index] += value;
        if (colorCache[index] >= getMaxValue(index)) {
            colorCache[index] = getMaxValue(index);
            return true;
        }
        return false;
    }

    private static boolean isUnlocked(int level, int disc) {
        if (level < byteTable[0]) {
            return true;
        }
        if (byteTable[disc + 1] == 1) {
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

    private static int getFlag(int level) {
        int offset = 0;
        switch (level) {
            case 1:  offset = 9;  break;
            case 2:  offset = 10; break;
            case 3:  offset = 11; break;
            case 4:  offset = 12; break;
        }
        return byteTable[offset];
    }

    private static int setFlag(int level, int value) {
        int offset = 0;
        switch (level) {
            case 1:  offset = 9;  break;
            case 2:  offset = 10; break;
            case 3:  offset = 11; break;
            case 4:  offset = 12; break;
        }
        return byteTable[offset] = (byte) value;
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

    private static void handleKey2(int param) {
        int i;
        if (param == 10) {
            deleteRecord(SAVE_NAME_QUICK);
            closingFlag = true;
            if (darkTheme) {
                actionType = 1;
                clearMessageStates();
            } else {
                gotoLevel(savedLevel);
            }
            confirmDialog = true;
        }
        if (param == 22) {
            startCategoryLevel(currentLevel + 1, 0);
            clearStage();
        }
        if (param == 23) {
            startCategoryLevel(currentLevel + 1, getFlag(currentLevel + 1));
        }
        if (param == 35) {
            musicRunning = true;
            closingFlag = true;
        }
        if (param == 28) {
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
            playerY = 0;
            return;
        }
    }

    private static void drawBackground() {
        dirty = false;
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
            int w1 = panelWidth;
            int h1 = panelHeight;
            int x = viewX2 + (panelWidth >> 1);
            int y = viewY + (panelHeight >> 1);
            drawSelection(x, y, w1, h1);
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
                    int w1 = panelWidth;
                    int h1 = panelHeight;
                    int x = viewX2 + (panelWidth >> 1);
                    int y = viewY + (panelHeight >> 1);
                    drawSelection(x, y, w1, h1);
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
                        dataTable[392] = (short) (0);
                    } else {
                        dataTable[392] = (short) (1);
                    }
                    if (byteTable[13] > 1) {
                        dataTable[396] = (short) (0);
                    } else {
                        dataTable[396] = (short) (1);
                    }
                    if (byteTable[13] > 2) {
                        dataTable[400] = (short) (0);
                    } else {
                        dataTable[400] = (short) (1);
                    }
                    scoreLimit = baseX;
                    switch (actionType) {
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
                            stageTimer = 0;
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
                    actionType = -1;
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
                    dataTable[284] = (short) (2);
                } else {
                    dataTable[284] = (short) (0);
                }
                if (darkTheme) {
                    dataTable[413] = (short) (121);
                    dataTable[313] = (short) (122);
                    return;
                }
                dataTable[413] = (short) (123);
                dataTable[313] = (short) (124);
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
                gameLevel = actionTimer;
                return;
            case 19:
                enterScreen(lives);
                scoreLimit = colorShadow;
                resetKeys();
                return;
            case 20:
                stageTimer = 0;
                for (int i = 0; i < 8; i++) {
                    if (!isUnlocked(lives, i)) {
                        playerY = i;
                        break;
                    }
                }
                enterScreen(lives);
                scoreLimit = colorHighlight;
                return;
            case 21:
                enterScreen(levelIndex);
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
        String s = "";
        for (int i = 1; i <= dayCounter % 3; i++)
            s = s + '.';

        fillGradient(0, 0, 240, 299, 0x0CCBDF, 0x637C);
        graphics.setColor(0x27536A);
        drawText(0, texts[39], 120, 149, 17);
        drawText(0, s, 120 + (measureText(0, texts[39]) >> 1), 149, 20);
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
}
