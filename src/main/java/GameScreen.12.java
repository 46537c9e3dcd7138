import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
    extends GameCanvas
    implements Runnable
{
    private static int[] rgbBuffer;
    private static int screenWidth;
    private static int screenHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] pngBuffer = new byte[14601];
    private static int pngLength;
    private static byte[] pngWorkBuffer = new byte[14601];
    private static int currentTime;
    private static int lastTime;
    private static boolean paused;
    private static int frameCount;
    private static boolean running;
    private static boolean repaintPending;
    private static int[] keyStates = new int[20];
    private static boolean soundOn;
    private static GameMidlet midlet;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int textScroll;
    private static boolean vibrationOn;
    private static int dialogType;
    private static boolean dialogOpen;
    private static int loadStep;
    private static int loadProgress;
    private static int boardX;
    private static int boardY;
    private static int cellSize;
    private static int tileWidth;
    private static int tileHeight;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int timerX;
    private static int timerY;
    private static int scoreX;
    private static int scoreY;
    private static int itemBarX;
    private static int itemBarY;
    private static int cursorX;
    private static int cursorY;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int animFrame;
    private static int animTimer;
    private static int[] layoutValues;
    private static int[] achievements;
    // 7 columns x 8 rows
    private static Tile[] board;
    private static int stageScore;
    private static boolean resultShown;
    private static int remainingPairs;
    private static boolean chapterMode;
    private static int chapter;
    private static int chapterStage;
    private static int gameMode;
    private static int stage;
    private static int[] gemPool;
    private static int[] specialItemPool;
    private static int[] itemPool;
    private static boolean poolsBuilt;
    private static int[] selection;
    private static int selectionCount;
    private static boolean playing;
    private static boolean gameCompleted;
    private static int lastScore;
    private static boolean mode1Cleared;
    private static boolean mode2Cleared;
    private static boolean mode3Cleared;
    private static boolean mode4Cleared;
    private static boolean lastChapterCleared;
    private static int matchCount;
    private static int missCount;
    private static byte[] chapterProgress;
    private static int[] stats;
    private static int selectMode;
    private static int menuOffset;
    private static boolean newRecord;
    private static int selectedChapter;
    private static int highlightedChapter;
    private static int selectedStage;
    private static int startTime;
    private static int frozenTime;
    private static int remainingTime;
    private static int activeItem;
    private static int itemStartTime;
    private static int itemDuration;
    private static int itemTile;
    private static int matchedPairs;
    private static int roundStartTime;
    private static boolean showNewRecord;
    private static int clearedTileBonus;
    private static boolean topRowOccupied;
    private static boolean shaking;
    private static int cursorCol;
    private static int cursorRow;
    private static int difficulty;

    // Item 102: every gem of the selected colour is cleared together with the item
    private static void activateColorItem()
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
                    if ((board[i].state != 31) && (board[i].state != 1)) {
                        setTileState(i, 21);
                    }
                    setTileEffect(i, 103, 150);
                    setTileOrder(i, 2, order);
                    order++;
                }
            }
            setTileEffect(itemIndex, 103, 0);
            setTileOrder(itemIndex, 2, order);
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
            removeSelected(itemIndex);
        }
    }

    // Item 103: clears the item's whole row and column
    private static void activateCrossItem()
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
            if ((board[tile].state != 1) && (board[tile].kind != 103)) {
                setTileState(tile, 103);
            }
            if (tile != center)
            {
                if (board[tile].kind == 103)
                {
                    if ((board[tile].state == 101) && (indexInSelection(tile) == -1))
                    {
                        selection[selectionCount] = tile;
                        selectionCount++;
                        setTileState(tile, 102);
                    }
                }
                else
                {
                    int selIndex = indexInSelection(tile);
                    if (selIndex != -1) {
                        removeSelected(selIndex);
                    } else if ((tile == itemTile) && (board[itemTile].kind == 104)) {
                        endTimeItem();
                    }
                }
            }
        }
        for (int k = 0; k < 8; k++)
        {
            int tile = center - row * 7 + k * 7;
            if ((board[tile].state != 1) && (board[tile].kind != 103)) {
                setTileState(tile, 103);
            }
            if (tile != center)
            {
                if (board[tile].kind == 103)
                {
                    if ((board[tile].state == 101) && (indexInSelection(tile) == -1))
                    {
                        selection[selectionCount] = tile;
                        selectionCount++;
                        setTileState(tile, 102);
                    }
                }
                else
                {
                    int selIndex = indexInSelection(tile);
                    if (selIndex != -1) {
                        removeSelected(selIndex);
                    } else if ((tile == itemTile) && (board[itemTile].kind == 104)) {
                        endTimeItem();
                    }
                }
            }
        }
        setTileState(center, 103);
        removeSelected(indexInSelection(center));
    }

    private static void startTimeItem()
    {
        int length = selection.length;
        int pos;
        for (pos = 0; (pos < length) && (board[selection[pos]].kind != 104); pos++) {}
        activeItem = 104;
        itemStartTime = currentTime;
        itemDuration = 6000;
        itemTile = selection[pos];
        removeSelected(pos);
    }

    private static void endTimeItem()
    {
        setTileState(itemTile, 103);
        frozenTime += currentTime - itemStartTime;
        endItem();
    }

    private static void startRevealItem()
    {
        int length = selection.length;
        int pos;
        for (pos = 0; (pos < length) && (board[selection[pos]].kind != 105); pos++) {}
        int boardSize = board.length;
        for (int i = 0; i < boardSize; i++) {
            if ((board[i].state != 33) && (board[i].state != 22))
            {
                if (board[i].effect == 22)
                {
                    board[i].effect = 0;
                    board[i].effectStart = 0;
                    board[i].effectDuration = 0;
                    board[i].visible = true;
                }
                else if ((board[i].state == 4) && (board[i].nextState != 101) && (board[i].nextState != 102))
                {
                    board[i].nextState = 21;
                }
            }
            else
            {
                setTileState(i, 21);
            }
        }
        setTileEffect(selection[pos], 103, 6000);
        board[selection[pos]].visible = false;
        activeItem = 105;
        itemStartTime = currentTime;
        itemDuration = 6000;
        itemTile = selection[pos];
        removeSelected(pos);
    }

    private static void endRevealItem()
    {
        for (int i = 0; i < 56; i++) {
            if (indexInSelection(i) == -1)
            {
                if (board[i].state == 31) {
                    setTileState(i, 22);
                } else if ((board[i].state != 21) && ((board[i].state != 4) || (board[i].nextState != 31))) {
                    if ((board[i].state == 5) && (board[i].kind > 0) && (board[i].kind <= 8))
                    {
                        board[i].effect = 0;
                        board[i].effectStart = 0;
                        board[i].effectDuration = 0;
                    }
                } else {
                    setTileEffect(i, 22, 0);
                }
            }
        }
        setTileState(itemTile, 103);
    }

    private static void startPairItem()
    {
        int pos;
        for (pos = 0; (pos < selectionCount) && (board[selection[pos]].kind != 106); pos++) {}
        itemTile = selection[pos];
        removeSelected(pos);
        activeItem = 106;
        itemStartTime = currentTime;
    }

    private static void resolvePairItem()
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
                        matchedPairs += (same >> 1) + 1;
                    } else {
                        matchedPairs += same >> 1;
                    }
                    remainingPairs -= same >> 1;
                    updateCounter(1, matchedPairs);
                    setTileState(selection[i], 1);
                }
                else
                {
                    setTileState(selection[i], 22);
                }
            }
        }
        clearSelection(selectionCount);
    }

    private static void cancelPairItem()
    {
        setTileState(itemTile, 101);
        for (int i = 0; i < selectionCount; i++) {
            setTileState(selection[i], 33);
        }
        clearSelection(selectionCount);
        endItem();
    }

    private static void startMatchItem()
    {
        int length = selection.length;
        int pos;
        for (pos = 0; (pos < length) && (board[selection[pos]].kind != 107); pos++) {}
        activeItem = 107;
        itemStartTime = currentTime;
        itemDuration = 4000;
        itemTile = selection[pos];
        removeSelected(pos);
    }

    private static void resolveMatchItem()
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
                        matchedPairs += (same >> 1) + 1;
                    } else {
                        matchedPairs += same >> 1;
                    }
                    remainingPairs -= same >> 1;
                    updateCounter(1, matchedPairs);
                    setTileState(selection[i], 1);
                }
                else
                {
                    setTileState(selection[i], 22);
                }
            }
        }
        clearSelection(selectionCount);
    }

    private static void cancelMatchItem()
    {
        setTileState(itemTile, 101);
        for (int i = 0; i < selectionCount; i++) {
            setTileState(selection[i], 22);
        }
        clearSelection(selectionCount);
        endItem();
    }

    private static void activateBlankItem()
    {
        int length = selection.length;
        int pos;
        for (pos = 0; (pos < length) && (board[selection[pos]].kind != 108); pos++) {}
        setTileState(selection[pos], 103);
        removeSelected(pos);
    }

    private static void startGame()
    {
        playing = true;
        cursorCol = 0;
        cursorRow = 0;
        startTime = currentTime;
        resetRound();
        matchedPairs = 0;
        initBoard(true);
        resetItems();
        resetAnimations();
        fillBoard();
        changeScreen(3);
    }

    private static void finishStage()
    {
        if (gameMode == 2)
        {
            updateCounter(3, remainingTime);
            lastScore = stageScore;
        }
        if ((!chapterMode) && (stage == 12))
        {
            saveStageProgress(gameMode, 0);
            switch (gameMode)
            {
            case 1: 
                achievements[26] = 1;
                mode1Cleared = true;
                achievements[26] = 1;
                showUnlock(3);
                break;
            case 2: 
                mode2Cleared = true;
                achievements[27] = 1;
                showUnlock(5);
                break;
            case 3: 
                mode3Cleared = true;
                achievements[28] = 1;
                showUnlock(6);
                break;
            case 4: 
                mode4Cleared = true;
                achievements[29] = 1;
                showUnlock(7);
                break;
            default: 
                break;
            }
            changeScreen(8);
        }
        else
        {
            int score = stageScore;
            if (gameMode != 2)
            {
                int cleared = 0;
                for (int i = 0; i < 56; i++) {
                    if (board[i].state == 1) {
                        cleared++;
                    }
                }
                score += clearedTileBonus * cleared;
            }
            if (chapterMode)
            {
                newRecord = false;
                if (stats[30 + (chapter << 3) + chapterStage] < score)
                {
                    stats[30 + (chapter << 3) + chapterStage] = score;
                    newRecord = true;
                }
                boolean chapterDone;
                if ((chapterProgress[0] == chapter) && (chapterProgress[chapterStage + 1] != 1))
                {
                    chapterProgress[chapterStage + 1] = 1;
                    boolean allDone = true;
                    for (int i = 0; i < 8; i++) {
                        if (chapterProgress[i + 1] == 0)
                        {
                            allDone = false;
                            break;
                        }
                    }
                    if (allDone)
                    {
                        if (chapterProgress[0] < 5)
                        {
                            chapterProgress[0]++;
                            if (chapterProgress[13] < chapterProgress[0]) {
                                chapterProgress[13] = chapterProgress[0];
                            }
                            for (int i = 0; i < 8; i++) {
                                chapterProgress[i + 1] = 0;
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
                        lastChapterCleared = true;
                        gameCompleted = true;
                        achievements[30] = 1;
                        showUnlock(11);
                    }
                    else
                    {
                        selectMode = 2;
                        selectedChapter = highlightedChapter = chapter + 1;
                        selectedStage = 0;
                        menuOffset = 0;
                        openChapterSelect();
                    }
                    achievements[53] = 1;
                }
                showNewRecord = newRecord;
            }
            else
            {
                saveStageProgress(gameMode, stage);
                stats[18 + gameMode] = stats[18 + gameMode] + score;
                stage++;
            }
            changeScreen(6);
        }
        if (chapterMode) {
            resultShown = true;
        }
    }

    private static void checkStageAchievements()
    {
        if ((gameMode != 2) && checkAchievement(21)) {
            achievements[8] = 1;
        }
        if (checkAchievement(20)) {
            achievements[7] = 1;
        }
        if ((gameMode == 1) && checkAchievement(22)) {
            achievements[9] = 1;
        }
        if ((gameMode == 2) && checkAchievement(23)) {
            achievements[10] = 1;
        }
        if ((gameMode == 3) && checkAchievement(24)) {
            achievements[11] = 1;
        }
        if ((gameMode == 4) && checkAchievement(25)) {
            achievements[12] = 1;
        }
        if (chapterMode)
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

    private static void markModeCleared()
    {
        if (chapterMode)
        {
            switch (gameMode)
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
        switch (gameMode)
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

    private static void checkSpecialItemAchievements()
    {
        int count = specialItemCount(gameMode, stage - 1);
        for (int i = 0; i < count; i++) {
            if ((gameMode == 3 ? (34 != i + 31) && (35 != i + 31) && (37 != i + 31) && (36 != i + 31) : gameMode != 2) && checkAchievement(i + 44)) {
                achievements[i + 31] = 1;
            }
        }
    }

    private static void checkBonusItemAchievements()
    {
        int count = bonusItemCount(gameMode, stage - 1);
        for (int i = 0; i < count; i++) {
            if ((gameMode != 2) && checkAchievement(i + 52)) {
                achievements[i + 39] = 1;
            }
        }
    }

    private static int pickRandom(int[] values)
    {
        int length = values.length;
        return values[nextRandom() % length];
    }

    // Gems are numbered from 1, special items from 101, bonus items from 201
    private static void buildItemPools(int mode)
    {
        if (poolsBuilt)
        {
            gemPool = null;
            specialItemPool = null;
            itemPool = null;
        }
        int stageIndex = stage - 1;
        int gemCount = stageTable(mode)[stageIndex * 8 + 3];
        int specialCount = specialItemCount(mode, stage - 1);
        int bonusCount = bonusItemCount(mode, stage - 1);
        int gemPos = 0;
        int specialPos = 0;
        int itemPos = 0;
        gemPool = new int[gemCount];
        specialItemPool = new int[specialCount];
        itemPool = new int[specialCount + bonusCount];
        poolsBuilt = true;
        for (int i = 0; i < gemCount; i++)
        {
            gemPool[gemPos] = i + 1;
            gemPos++;
        }
        for (int i = 0; i < specialCount; i++)
        {
            itemPool[itemPos] = i + 101;
            itemPos++;
            specialItemPool[specialPos] = i + 101;
            specialPos++;
        }
        for (int i = 0; i < bonusCount; i++)
        {
            itemPool[itemPos] = i + 201;
            itemPos++;
        }
    }

    private static void clearHighlights()
    {
        for (int i = 0; i < 56; i++) {
            if (board[i].state == 102) {
                setTileState(i, 101);
            }
        }
    }

    private static void recordStats(boolean cleared)
    {
        int seconds = (currentTime - roundStartTime) / 1000;
        stats[14] += seconds;
        if (cleared) {
            stats[15]++;
        }
        stats[16] += matchCount;
        stats[17] += missCount;
    }

    private static void collapseBoard()
    {
        for (int i = 0; i < 56; i++)
        {
            if (board[i].state != 1)
            {
                if ((board[i].kind > 0) && (board[i].kind <= 8))
                {
                    if ((board[i].state != 31) && (board[i].state != 21)) {
                        setTileState(i, 33);
                    }
                }
                else
                {
                    setTileState(i, 101);
                }
                setTileEffect(i, 0, 0);
                board[i].nextState = 0;
            }
            board[i].offsetX = 0;
            board[i].offsetY = 0;
            board[i].shakeX = 0;
            board[i].shakeY = 0;
            setTileEffect(i, 0, 0);
            board[i].nextState = 0;
        }
        // move cleared cells to the top of each column
        for (int col = 0; col < 7; col++) {
            for (int row = 7; row > 0; row--) {
                if ((board[row * 7 + col].state == 1) && (board[(row - 1) * 7 + col].state != 1)) {
                    for (int r = row; r > 0; r--)
                    {
                        int lower = r * 7 + col;
                        int upper = (r - 1) * 7 + col;
                        if ((board[lower].state == 1) && (board[upper].state != 1))
                        {
                            Tile tmpTile = board[lower];
                            board[lower] = board[upper];
                            board[upper] = tmpTile;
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
            if (board[col].state != 1)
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
                if (board[col + 7].state == 1)
                {
                    for (int i = col; i < 56; i += 7)
                    {
                        board[i].shakeDuration = 0;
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
            if (board[i].shakeDuration == 0) {
                startShake(i, 500);
            }
            int interval = 50;
            if (mode == 1) {
                interval = 150;
            }
            if (currentTime - board[i].shakeStart > interval) {
                startShake(i, 500);
            }
            if (board[i].shakeStart == currentTime)
            {
                int amount = nextRandom() % 2;
                if (difficulty > 11) {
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

    private static int colorCountFor(int value)
    {
        int count = 0;
        switch (value)
        {
        case 1: 
            break;
        case 2: 
            count = 2;
            break;
        case 3: 
            count = 3;
            break;
        case 4: 
            count = 4;
            break;
        case 5: 
        case 6: 
        case 7: 
        case 8: 
        case 9: 
        case 10: 
            count = nextRandom() % 3 + 1 + 4;
            break;
        default: 
            if (value > 10) {
                count = nextRandom() % 3 + 1 + 4;
            }
            break;
        }
        return count;
    }

    private static int cursorIndex()
    {
        return cursorRow * 7 + cursorCol;
    }
}
