import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas
implements Runnable {
    private static int[] crcTable;
    private static int bufferPos;
    private static int bufferLen;
    private static byte[] pngPlte = "PLTE".getBytes();
    private static byte[] pngTrns = "tRNS".getBytes();
    private static byte[] pngIend = "IEND".getBytes();
    private static byte[] pngBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[14601];
    private static boolean running;
    private static int gameState;
    private static int pendingState = -1;
    private static int screenWidth;
    private static int screenHeight;
    private static int keyState;
    private static int clockMs;
    private static int lastFrameTime;
    private static boolean repaintNeeded;
    private static int frameCount;
    private static short[] dataTable;
    private static int[] settings;
    private static boolean soundEnabled;
    private static String[] strings = new String[181];
    private static int loadProgress = 0;
    private static boolean loaded = false;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream saveWriter;
    private static ByteArrayInputStream loadStream;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean levelStartPending;
    private static boolean paused;
    private static int menuIndex;
    private static int[] menuItems = new int[5];
    private static int[] menuOffsets = new int[5];
    private static int menuCount;
    private static int menuSelection;
    private static int menuScroll;
    private static int menuTop;
    private static int menuTimer;
    private static boolean menuOpen;
    private static int dialogState;
    private static int clearCount;
    private static int[] byteTable;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int headerHeight;
    private static int footerHeight;
    private static int fontHeight;
    private static int lineSpacing;
    private static int textX;
    private static int textY;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int marginSize;
    private static int[] cardBuffer;
    private static int[] columnHeights;
    private static int[] angleTable;
    private static int[] pathTable;
    private static boolean hasSelection;
    private static int[] cellXPositions;
    private static int[] cellYPositions;
    private static Tile[] cells;
    private static Tile[] incomingCells;
    private static int baseScore;
    private static boolean levelChanged;
    private static int lastScore;
    private static boolean darkTheme;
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
    private static boolean boardDirty;
    private static boolean centeredLayout;
    private static boolean autoPlay;
    private static int lastMatchType;
    private static int displayScore;
    private static boolean bonusEarned;
    private static int bonusCountC;
    private static int bonusCountD;
    private static int blueCount;
    private static byte[] recordData;
    private static int[] arrAllTable;
    private static int levelSource;
    private static boolean bonusActive;
    private static boolean comboPending;
    private static int bonusType;
    private static int bonusValue;
    private static int moveStartTime;
    private static int intervalTicks;
    private static int animationCount;
    private static int[] tablePrimary;
    private static int[] tableSecondary;
    private static int[] tableThird;
    private static int[] tableFourth;
    private static int[] cellData;
    private static int[] cellFlags;
    private static int bonusTotal;
    private static boolean isLocked;
    private static int choiceCounter;
    private static int choiceTimer;
    private static int cascadeTimer;
    private static int lastTime;
    private static int baseScore2;
    private static int perCellBonus;
    private static int pointsPerCard3;
    private static int[] enemyFlags;
    private static int spriteFrame;
    private static int spriteTime;
    private static boolean spriteAnimating;
    private static int spriteSpan;
    private static int cycleCount;
    private static int cycleLimit;
    private static int hintTime;
    private static int hintDuration;
    private static int cursorCol;
    private static int cursorRow;
    private static int lastRedrawTime;
    private static int sequenceIndex;
    private static int[] dragBuffer;
    private static Random random;
    private static int cellSize2;
    private static int columnBase;
    private static int hudWidth;
    private static int boardOffsetY;
    private static boolean confirmDialog;
    private static boolean musicRunning;

    private static void beginResolve() {
        choiceCounter = clockMs;
        isLocked = true;
        for (int i = 0; i < cellCount; ++i) {
            cells[cellOrder[i]].marked = false;
        }
        choiceTimer = cellCount;
    }

    private static void resolveMatches() {
        if (cellCount == 0) {
            return;
        }
        int kind = cells[cellOrder[0]].kind;
        int matched = 0;
        for (int i = 0; i < cellCount; ++i) {
            if (cells[cellOrder[i]].kind != kind) continue;
            if (cells[cellOrder[i]].type == 21) {
                setSpriteMotion(cellOrder[i], 1, 0);
            } else {
                setSpriteMotion(cellOrder[i], 1, 150);
            }
            ++matched;
            cells[cellOrder[i]].marked = false;
        }
        int pairs = matched >> 1;
        if (matched % 2 != 0) {
            bonusTotal += pairs + 1;
        } else {
            bonusTotal += pairs;
        }
        int levelBonus = bonusForLevel(bonusTotal);
        int points = bonusTotal;
        if (matched > 2) {
            points += pairs;
        }
        addScoreForPile(1, points);
        lastScore -= pairs;
        if (kind == 2) {
            bonusCountC += pairs << 1;
        } else if (kind == 3) {
            blueCount += pairs << 1;
        } else if (kind == 1) {
            bonusCountD += pairs << 1;
        }
        if (matched >= 5) {
            bonusEarned = true;
        }
        if (bonusTotal > 1) {
            showComboMessage(bonusTotal, levelBonus);
        }
        dropSelectedHead(matched);
        isLocked = false;
        choiceTimer = 0;
        if (matched > 2) {
            comboPending = true;
            bonusType = kind;
            bonusValue = matched;
            choiceCounter = moveStartTime;
        }
    }

    private static boolean allSameType() {
        if (cellCount == 0) {
            return false;
        }
        int kind = cells[cellOrder[0]].kind;
        for (int i = 1; i < cellCount; ++i) {
            if (cells[cellOrder[i]].kind != kind) {
                return false;
            }
        }
        return true;
    }

    private static int countPairs() {
        if (cellCount == 0) {
            return 0;
        }
        int kind = cells[cellOrder[0]].kind;
        int matched = 0;
        for (int i = 0; i < cellCount; ++i) {
            if (cells[cellOrder[i]].kind == kind) {
                ++matched;
            }
        }
        return matched >> 1;
    }

    private static void spawnCascadeTiles() {
        int elapsed = clockMs - cascadeTimer;
        int steps = elapsed / 50;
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
                if (cells[index].type == 1) {
                    emptyCell = index;
                    break;
                }
            }
            if (emptyCell != -1) {
                cells[emptyCell].kind = 501;
                setSpriteBase(emptyCell, 21);
            } else {
                enemyFlags[column] = 1;
            }
        }
        if (steps > 0) {
            cascadeTimer = clockMs - (elapsed - steps * 50);
        }
    }

    private static void flashSpecialCells() {
        int elapsed = clockMs - lastTime;
        int steps = elapsed / 50;
        for (int step = 0; step < steps; ++step) {
            int found = -1;
            search:
            for (int column = 0; column < 7; ++column) {
                for (int row = 7; row >= 0; --row) {
                    int index = row * 7 + column;
                    if (cells[index].type == 33) {
                        found = index;
                        break search;
                    }
                }
            }
            if (found != -1) {
                setSpriteBase(found, 21);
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
            if (cells[index].kind == 501 && cells[index].type != 31) {
                return false;
            }
        }
        enemyFlags[column] = 2;
        for (int row = 7; row >= 0; --row) {
            int index = row * 7 + column;
            if (cells[index].kind == 501) {
                addScoreForPile(2, 1);
                setSpriteBase(index, 1);
            }
        }
        displayScore = baseScore;
        return false;
    }

    private static void showComboMessage(int combo, int level) {
        replacePlaceholder(strings[168], new StringBuffer().append(combo).toString(), 1);
        switch (level) {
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

    private static void updateSpriteAnimation() {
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
            drawSpriteFrame(frameOffset + 45, columnBase + cellXPositions[frame], y, 3, 0);
            ++frameOffset;
            if (frameOffset >= spriteSpan) {
                frameOffset = 0;
            }
        }
    }

    private static void resetState() {
        int third = 0;
        int first;
        int second;
        if (darkTheme) {
            first = 100;
            second = bonusSub;
            third = bonusLevel;
        } else {
            first = actionType;
            second = actionCount - 1;
        }
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(saveBuffer);
            saveWriter.writeInt(first);
            saveWriter.writeInt(second);
            saveWriter.writeInt(third);
            byte[] data = saveBuffer.toByteArray();
            saveBuffer = null;
            saveWriter = null;
            writeRecord("quicksave", data);
        }
        catch (Exception exception) {
        }
    }

    private static boolean containsType(int kind) {
        for (int i = 0; i < cellCount; ++i) {
            if (cells[cellOrder[i]].kind == kind) {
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
            hintTime = clockMs;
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
                    initSprite(cells[i], 0, 1, 0, 0);
                } else if (placed[i] == 0) {
                    int kind = randomElement(bagA);
                    initSprite(cells[i], kind, 33, clockMs, 0);
                    placed[i] = 1;
                    // place the matching partner at a free cell further on
                    int range = 56 - i - 3;
                    int offset;
                    do {
                        offset = nextRandom() % range + 1;
                    } while (placed[offset + i] != 0);
                    initSprite(cells[offset + i], kind, 33, clockMs, 0);
                    placed[offset + i] = 1;
                }
            }
            centeredLayout = false;
            resetMode();
        } else {
            int emptyCount = 56 - getSpriteX(actionType, actionCount - 1) * 7;
            for (int i = 0; i < emptyCount; ++i) {
                initSprite(cells[i], 0, 1, 0, 0);
            }
            initTileBag(actionType);
            for (int i = emptyCount; i < 56; ++i) {
                int kind = randomElement(bagA);
                boolean special = false;
                if (bagB.length > 0 && bagC.length > 0 && nextRandom() % 10 == 0) {
                    special = true;
                }
                int type;
                if (special && i < 49) {
                    kind = randomElement(bagC);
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
                initSprite(cells[i], kind, type, clockMs, 0);
            }
            fillBonusRow();
            centeredLayout = false;
            resetMode();
            isLocked = false;
            choiceTimer = 0;
            choiceCounter = 0;
        }
        if (!keepCursor) {
            resetCursorToStart();
            resetFlags();
        }
    }

    private static void checkHighScore(boolean finished) {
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
        if (clearCount != category || byteTable == null) {
            loadScores(category);
        }
        int rank = -1;
        for (int i = 0; i < 10; ++i) {
            if (score > byteTable[i]) {
                rank = i;
                break;
            }
        }
        if (rank > -1) {
            String defaultName = loadPlayerName();
            bonusActive = true;
            String name = showDialog(strings[131], defaultName, 125, 8);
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
            addHighScore(category, name, score, 0, 0, null);
        }
    }

    private static boolean isBoardCleared2() {
        int length = cells.length;
        for (int i = 0; i < length; ++i) {
            if (cells[i].type != 31 && cells[i].type != 101 && cells[i].type != 1) {
                return false;
            }
        }
        return true;
    }

    private static void fillBonusRow() {
        for (int i = 0; i < 7; ++i) {
            int kind = randomElement(bagA);
            boolean special = false;
            if (bagB.length > 0 && bagC.length > 0 && nextRandom() % 10 == 0) {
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

    private static void updateShake() {
        int value = shakeEase(clockMs - lastRedrawTime, dragBuffer);
        sequenceIndex = 4 * (value >> 8);
        if (value == 0) {
            lastRedrawTime = clockMs;
        }
    }

    private static void resetCursorToStart() {
        cursorCol = 3;
        cursorRow = 0;
    }

    private static void setCursorIndex(int index) {
        cursorCol = index % 7;
        cursorRow = index / 7;
    }

    private static void moveCursorDown() {
        int index = findNextCell(cursorRow * 7 + cursorCol, 3);
        cursorCol = index % 7;
        cursorRow = index / 7;
    }

    private static void moveCursorUp() {
        int index = findNextCell(cursorRow * 7 + cursorCol, 4);
        cursorCol = index % 7;
        cursorRow = index / 7;
    }

    private static void selectNearestTile() {
        int index = cursorRow * 7 + cursorCol;
        if (isBoardEmpty() || cells[index].type != 1) {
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

    private static void startRandomLevel(int level, int sub) {
        levelSource = 1;
        cellData = readIntArray(0, 102, 384, (int[]) null);
        actionType = getCellX(level, sub);
        actionCount = getCellY(level, sub);
        levelChanged = true;
        darkTheme = true;
        bonusLevel = level;
        bonusSub = sub;
        levelStartPending = true;
    }

    private static void startCategoryLevel(int category, int level) {
        gotoLevel(category);
        levelChanged = true;
        darkTheme = false;
        actionType = category;
        actionCount = level + 1;
        if (actionCount == 1) {
            arrAllTable[category + 18] = 0;
        }
        levelStartPending = true;
    }

    private static void loadGameAssets() {
        tablePrimary = readIntArray(0, 486, 384, (int[]) null);
        tableSecondary = readIntArray(0, 870, 384, (int[]) null);
        tableThird = readIntArray(0, 1254, 384, (int[]) null);
        tableFourth = readIntArray(0, 1638, 384, (int[]) null);
        autoPlay = false;
        cellXPositions = new int[56];
        cellYPositions = new int[56];
        for (int i = 0; i < 56; ++i) {
            cellXPositions[i] = (cellSize2 >> 1) + i % 7 * cellSize2;
            cellYPositions[i] = (cellSize2 >> 1) + i / 7 * cellSize2;
        }
        loadTable(2);
        loadStrings(3);
        cellFlags = new int[56];
        if (darkTheme) {
            loadTable(3 + bonusLevel);
        }
        musicRunning = false;
        if (actionType == 0) {
            actionType = 1;
        }
        cells = new Tile[56];
        for (int i = 0; i < 56; ++i) {
            Tile tile = new Tile();
            cells[i] = tile;
        }
        incomingCells = new Tile[7];
        for (int i = 0; i < 7; ++i) {
            Tile tile = new Tile();
            incomingCells[i] = tile;
        }
        lastMatchType = -1;
        bagReady = false;
        setGameState(1);
        cellOrder = new int[56];
        cellCount = 0;
        columnHeights = readIntArray(0, 2078, 344, (int[]) null);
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
        angleTable = readIntArray(0, 2022, 28, (int[]) null);
        dragBuffer = readIntArray(0, 2050, 28, (int[]) null);
        enemyFlags = new int[7];
        hasSelection = false;
        boardDirty = true;
        startLevel(false);
        dataTable[300] = 2;
        dataTable[384] = 2;
        confirmDialog = false;
        dataTable[284] = 2;
    }

    private static void unloadGameAssets() {
        if (darkTheme) {
            unloadTable(3 + bonusLevel);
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
        cellXPositions = null;
        cellYPositions = null;
        for (int i = 0; i < 56; ++i) {
            cells[i] = null;
        }
        for (int i = 0; i < 7; ++i) {
            incomingCells[i] = null;
        }
        cells = null;
        incomingCells = null;
        dataTable[300] = 0;
        dataTable[384] = 0;
        freeLevelBuffers();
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
}
