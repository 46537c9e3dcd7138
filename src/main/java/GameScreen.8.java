import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] lookupTable;
    private static int frameCount;
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] resourceData = new byte[14601];
    private static Image[] images = new Image[73];
    private static int loadIndex;
    private static int pendingKey = -1;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewX;
    private static int viewY;
    private static int now;
    private static int frameDelta;
    private static boolean paused;
    private static int lastFrameTime;
    private static int keyStates;
    private static int animFrame;
    private static int animTimer;
    private static int[] menuOptions = new int[4];
    private static byte[] settings;
    private static int menuCursor;
    private static int loadStep = 0;
    private static Graphics graphics;
    private static int menuTop;
    private static int menuScroll;
    private static int[] screenTypes = new int[5];
    private static int[] screenArgs = new int[5];
    private static int[] layerIds = new int[9];
    private static int screenIndex;
    private static int screenCount;
    private static int transitionStep;
    private static int transitionTimer;
    private static int popupType;
    private static int popupTimer;
    private static int fontHeight;
    private static int lineSpacing;
    private static int textWidth;
    private static int textOffset;
    private static int scrollPos;
    private static int scrollMax;
    private static int blinkTimer;
    private static int[] textLines;
    private static int lineCount;
    private static int pageIndex;
    private static int[] pageStarts;
    private static int boardX;
    private static int boardY;
    private static int tileWidth;
    private static int tileHeight;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTargetX;
    private static int cursorTargetY;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectTimes;
    private static int[] progressFlags;
    private static boolean messageShown;
    private static int messageId;
    private static boolean autoAdvance;
    private static int[] messageQueue;
    private static Tile[] cells;
    private static int score;
    private static int movesLeft;
    private static boolean campaignMode;
    private static int campaignId;
    private static int campaignStep;
    private static int gameMode;
    private static int levelTarget;
    private static int[] hintTiles;
    private static int[] hintScores;
    private static int[] hintOrder;
    private static int[] selectedTiles;
    private static int selectionCount;
    private static boolean redrawPending;
    private static boolean gravityFlipped;
    private static boolean bonusUnlocked;
    private static int pressedTile;
    private static int[] fallTargets;
    private static int gameState;
    private static int displayedScore;
    private static int scoreTickTime;
    private static boolean boardCleared;
    private static boolean movesExhausted;
    private static boolean achievement3Met;
    private static boolean achievement5Met;
    private static boolean achievement6Met;
    private static boolean achievement7Met;
    private static boolean achievement11Met;
    private static boolean achievement12Met;
    private static int achievement1Count;
    private static int achievement4Count;
    private static int achievement8Count;
    private static int achievement9Count;
    private static int achievement10Count;
    private static int[] scoreTable;
    private static int campaignPhase;
    private static int curveParam;
    private static int curvePosition;
    private static int curveState;
    private static int curveIndex;
    private static int[] curve1;
    private static int[] curve2;
    private static int[] curve0;
    private static int curveValue;
    private static boolean messageBusy;
    private static boolean skipRequested;
    private static boolean chainFlash;
    private static int playTime;
    private static int timeLimit;
    private static int timeStart;
    private static int activeItem;
    private static int focusedTile;
    private static int itemStep;
    private static boolean chainActive;
    private static int chainTime;
    private static int chainLength;
    private static int gameOverTime;
    private static boolean gameOver;
    private static int clearTime;
    private static boolean levelCleared;
    private static int pointsType1;
    private static int pointsType2;
    private static int pointsType3;
    private static boolean timeWarning;
    private static int[] particleData;
    private static int fastMatchCount;
    private static int fastGoal;
    private static int lastShiftTime;
    private static int shiftInterval;
    private static int cursorCol;
    private static int cursorRow;
    private static boolean cursorIdle;
    private static int[] particleTimes;
    private static boolean exitRequested;

    private static void updateGame() {
        switch (gameState) {
            case 1:
                updateTiles();
                updateCells();
                if (computeTileMask()) {
                    state(2);
                }
                return;
            case 2:
                if (messageId > 0) {
                    advanceStepper();
                    messageShown = true;
                    if (autoAdvance) {
                        selectCurve();
                    }
                    break;
                }
                state(5);
                return;
            case 3:
                updateTiles();
                updateCells();
                if (computeTileMask()) {
                    state(4);
                }
                return;
            case 4:
                if (messageId > 0) {
                    advanceStepper();
                    messageShown = true;
                    if (autoAdvance) {
                        selectCurve();
                    }
                    break;
                }
                state(5);
                return;
            case 5:
                if (gameMode != 2) {
                    if (gameOver && now - gameOverTime > 1000) {
                        saveRecord();
                        break;
                    }
                    if (levelCleared && now - clearTime > 1000) {
                        state(8);
                        break;
                    }
                    if (redrawPending) {
                        redrawPending = false;
                        redrawPending = false;
                    }
                    playTime += frameDelta <= 300 ? frameDelta : 300;
                    if (movesLeft <= 0 && !gameOver) {
                        if (!isRecordActive()) {
                            movesExhausted = true;
                        }
                        gameOver = true;
                        gameOverTime = now;
                    }
                    boolean allCleared = true;
                    for (int idx = 0; idx < 56; idx++) {
                        if (cells[idx].type != 1) {
                            allCleared = false;
                            break;
                        }
                    }
                    if (!allCleared) {
                        // The board counts as finished when no value 1..8 is left twice
                        // and at most one special tile (101/102) remains
                        boolean specialSeen = false;
                        boolean finished = true;
                        scan: for (int idx = 0; idx < 56; idx++) {
                            if (cells[idx].type != 1 && cells[idx].value > 0 && cells[idx].value <= 8) {
                                int value = cells[idx].value;
                                if (specialSeen) {
                                    finished = false;
                                    break;
                                }
                                for (int other = idx + 1; other < 56; other++) {
                                    if (cells[other].type != 1 && cells[other].value == value) {
                                        finished = false;
                                        break scan;
                                    }
                                    if ((cells[other].type == 101 || cells[other].type == 102)
                                            && (cells[other].value == 101 || cells[other].value == 102)) {
                                        finished = false;
                                        break scan;
                                    }
                                }
                            } else if ((cells[idx].type == 101 || cells[idx].type == 102)
                                    && (cells[idx].value == 101 || cells[idx].value == 102)) {
                                specialSeen = true;
                            }
                        }
                        if (finished) {
                            if (gameMode == 3) {
                                fastMatchCount = 0;
                            } else {
                                advanceTurn();
                            }
                            advanceBoard();
                        }
                    } else {
                        boardCleared = true;
                        if (gameMode == 3) {
                            fastMatchCount = 0;
                        } else {
                            advanceTurn();
                        }
                        advanceBoard();
                    }
                    if (!chainActive && activeItem != 104 && !levelCleared
                            && (gameMode != 3 && checkRecordExpiry() || gameMode == 3 && fastMatchCount >> 1 >= fastGoal + 1)) {
                        if (isRecordActive()) {
                            if (gameMode == 3) {
                                fastMatchCount = 0;
                            }
                            advanceBoard();
                        } else if (chainActive) {
                            updateRecord();
                        } else {
                            levelCleared = true;
                            clearTime = now;
                        }
                    }
                    if (gameMode == 4) {
                        boolean shiftDue;
                        if (playTime - lastShiftTime >= shiftInterval) {
                            lastShiftTime = playTime;
                            shiftDue = true;
                        } else {
                            shiftDue = false;
                        }
                        if (shiftDue) {
                            if (gravityFlipped) {
                                gravityFlipped = false;
                            } else {
                                gravityFlipped = true;
                            }
                            int gaps = 0;
                            for (int idx = 0; idx < 56; idx++) {
                                fallTargets[idx] = 0;
                            }
                            // Each column of 8 rows: tiles drop to the far end, gaps counted from the top
                            for (int col = 0; col < 7; col++) {
                                gaps = 0;
                                int placed = 0;
                                for (int row = 0; row < 8; row++) {
                                    int idx = row * 7 + col;
                                    if (cells[idx].type != 5) {
                                        if (cells[idx].type == 1) {
                                            gaps++;
                                        } else {
                                            if (cells[idx].type != 4) {
                                                cells[idx].prevType = cells[idx].type;
                                            }
                                            setTileSprite(idx, 4);
                                            setTileFallOffset(idx, -(gaps * 20 + gaps));
                                            fallTargets[idx] = (7 - placed) * 7 + col;
                                            placed++;
                                        }
                                    }
                                }
                            }
                            for (int col = 0; col < 7; col++) {
                                for (int row = 0; row < 8; row++) {
                                    int idx = row * 7 + col;
                                    if (cells[idx].type != 5 && cells[idx].type != 1 && idx != fallTargets[idx]) {
                                        Tile swapped = cells[fallTargets[idx]];
                                        cells[fallTargets[idx]] = cells[idx];
                                        cells[idx] = swapped;
                                        for (int sel = 0; sel < selectionCount; sel++) {
                                            if (selectedTiles[sel] == idx) {
                                                selectedTiles[sel] = fallTargets[idx];
                                            } else if (selectedTiles[sel] == fallTargets[idx]) {
                                                selectedTiles[sel] = idx;
                                            }
                                        }
                                        if (focusedTile == idx) {
                                            focusedTile = fallTargets[idx];
                                        } else if (focusedTile == fallTargets[idx]) {
                                            focusedTile = idx;
                                        }
                                        fallTargets[fallTargets[idx]] = fallTargets[idx];
                                    }
                                }
                            }
                            if (settings[2] == 1) {
                                cursorRow = 7 - (cursorRow - gaps);
                            }
                        }
                    }
                    int task;
                    if ((task = checkTaskResult()) != 0) {
                        if (canExecuteTask(task)) {
                            executeTask(task);
                        }
                    } else if (chainActive) {
                        if (now - chainTime <= 1000 && hasActiveEffects()) {
                            if (selectionCount > chainLength) {
                                confirmRecord();
                            }
                            if (movesLeft - countRequiredMoves() <= 0) {
                                updateRecord();
                            }
                        } else {
                            updateRecord();
                        }
                    } else if (activeItem != 106 && activeItem != 107 && selectionCount >= 2) {
                        if (states() && !chainActive && movesLeft > 1 && activeItem != 105) {
                            confirmRecord();
                        } else if (states() && !chainActive) {
                            updateRecord();
                        } else {
                            itemStep = 0;
                            if (activeItem != 105) {
                                updateShuffleState(2);
                            } else {
                                checkItemUsage(2);
                            }
                        }
                    }
                    if (checkDigitValue()) {
                        collectGem();
                    }
                    if (activeItem != 0) {
                        applyFiga();
                    }
                    fillSelectionArrays();
                    checkSlotTimers();
                    updateVisualEffects();
                    refreshBoard();
                    if (gameMode != 3 && activeItem != 104 && !gameOver && !levelCleared && !chainActive) {
                        checkTiles(1);
                    }
                    updateCells();
                    updateTiles();
                    gravitateTile();
                    processAutoMove();
                    if (playTime - chainTime > 1000) {
                        chainFlash = false;
                    }
                    return;
                }
                if (gameOver && now - gameOverTime > 1000) {
                    saveRecord();
                } else {
                    if (!levelCleared || now - clearTime <= 1000) {
                        if (redrawPending) {
                            redrawPending = false;
                            redrawPending = false;
                        }
                        playTime += frameDelta <= 300 ? frameDelta : 300;
                        if (isRoundOver() && !gameOver) {
                            gameOver = true;
                            gameOverTime = now;
                        }
                        int remaining;
                        if (!timeWarning && (remaining = timeLimit - (playTime - timeStart)) <= 10000) {
                            timeWarning = true;
                        }
                        if (checkRecordExpiry() && !levelCleared) {
                            levelCleared = true;
                            clearTime = now;
                        }
                        int task;
                        if ((task = checkTaskResult()) != 0) {
                            if (canExecuteTask(task)) {
                                executeTask(task);
                            }
                        } else if (selectionCount >= 2) {
                            if (states()) {
                                reshuffleBoard();
                            } else {
                                itemStep = 0;
                                updateShuffleState(2);
                            }
                        }
                        fillSelectionArrays();
                        checkSlotTimers();
                        updateVisualEffects();
                        if (!gameOver && !levelCleared) {
                            checkTiles(2);
                        }
                        updateCells();
                        updateTiles();
                        gravitateTile();
                        break;
                    }
                    state(8);
                }
                return;
            case 6:
                if (gameOver && displayedScore == score && now - gameOverTime > 1000) {
                    storeProgress();
                    writeSave("quicksave");
                    state(7);
                    return;
                }
                if (gameMode != 2) {
                    tryWinCombo();
                    prepareShuffleCells();
                }
                updateCells();
                updateTiles();
                gravitateTile();
                if (gameMode == 2 && !gameOver) {
                    gameOver = true;
                    gameOverTime = now;
                    checkAchievements();
                    showResults(true);
                    break;
                }
                if (gameMode != 2 && tryRecordMove() && !gameOver) {
                    gameOver = true;
                    gameOverTime = now;
                    checkAchievements();
                    showResults(true);
                }
                return;
            case 7:
                if (messageId > 0) {
                    advanceStepper();
                    messageShown = true;
                    if (autoAdvance) {
                        selectCurve();
                    }
                }
                return;
            case 8:
                updateCells();
                updateTiles();
                gravitateTile();
                prepareShuffleCells();
                if (gameMode == 2 || isOutroDone()) {
                    checkAchievements();
                    showResults(false);
                    storeProgress();
                    writeSave("quicksave");
                    progressFlags[54] = 1;
                    state(9);
                    if (campaignMode) {
                        int currentStep = campaignStep;
                        int offset = 0;
                        int stepCopy = currentStep;
                        campaignPhase = 1;
                        advanceCampaign();
                    }
                }
                return;
            case 9:
                if (messageId > 0) {
                    advanceStepper();
                    messageShown = true;
                    if (autoAdvance) {
                        selectCurve();
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void releaseLevelData() {
        hintTiles = null;
        hintScores = null;
        hintOrder = null;
        exitRequested = true;
        particleData = null;
        effectX = null;
        effectY = null;
        effectTimes = null;
        particleTimes = null;
        selectedTiles = null;
    }

    private static void handleKey(int key) {
        boolean scroll = false;
        outer: switch (gameState) {
            case 1:
                return;
            case 2:
                switch (key) {
                    case 6:
                    case 7:
                        scroll = true;
                        break;
                    case 9:
                        scroll = true;
                        break;
                    default:
                        break;
                }
                if (scroll) {
                    if (messageId > 0) {
                        if (messageBusy) {
                            skipRequested = true;
                            return;
                        }
                        progressFlags[messageId] = 0;
                        if ((messageId = nextMessageId()) > 0) {
                            displayCurrentMessage(messageId);
                        }
                        break;
                    }
                    state(5);
                }
                return;
            case 3:
                return;
            case 4:
                switch (key) {
                    case 6:
                    case 7:
                        scroll = true;
                        break;
                    case 9:
                        scroll = true;
                        break;
                    default:
                        break;
                }
                if (scroll) {
                    if (messageId > 0) {
                        if (messageBusy) {
                            skipRequested = true;
                            return;
                        }
                        progressFlags[messageId] = 0;
                        if ((messageId = nextMessageId()) > 0) {
                            displayCurrentMessage(messageId);
                        }
                        break;
                    }
                    state(5);
                }
                return;
            case 5:
                if (!gameOver && !levelCleared) {
                    switch (key) {
                        case 2:
                            {
                                cursorIdle = false;
                                int position = cursorRow * 7 + cursorCol;
                                int moved = moveCursor(position, 1);
                                cursorCol = moved % 7;
                                cursorRow = moved / 7;
                                break outer;
                            }
                        case 3:
                            {
                                cursorIdle = false;
                                int position = cursorRow * 7 + cursorCol;
                                int moved = moveCursor(position, 2);
                                cursorCol = moved % 7;
                                cursorRow = moved / 7;
                                break outer;
                            }
                        case 4:
                            cursorIdle = false;
                            if (gameMode == 4 && gravityFlipped) {
                                moveUp();
                                break;
                            }
                            moveDown();
                            break outer;
                        case 5:
                            cursorIdle = false;
                            if (gameMode == 4 && gravityFlipped) {
                                moveDown();
                                break;
                            }
                            moveUp();
                            break outer;
                        case 6:
                            {
                                cursorIdle = false;
                                int tile;
                                if ((tile = getCursorTile()) >= 0 && tile < 56) {
                                    selectTile(tile);
                                    markTile(tile);
                                }
                                if (gameMode == 3 && tile != -1 && cells[tile].value > 0 && cells[tile].value <= 8
                                        && activeItem != 106 && activeItem != 107) {
                                    fastMatchCount++;
                                }
                                break outer;
                            }
                        case 7:
                            {
                                cursorIdle = false;
                                int tile;
                                if ((tile = getCursorTile()) == pressedTile) {
                                    if (tile >= 0 && tile < 56 && cells[tile].type != 1) {
                                        selectTile(tile);
                                        markTile(tile);
                                    }
                                    if (gameMode == 3 && tile != -1 && cells[tile].value > 0 && cells[tile].value <= 8
                                            && activeItem != 106 && activeItem != 107) {
                                        fastMatchCount++;
                                    }
                                    break outer;
                                }
                                break;
                            }
                        case 9:
                            if (gameMode != 2) {
                                if (isRecordActive()) {
                                    advanceBoard();
                                    if (gameMode == 3) {
                                        fastMatchCount = 0;
                                        break;
                                    }
                                    advanceTurn();
                                    break outer;
                                }
                                levelCleared = true;
                                clearTime = now;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 6:
                return;
            case 7:
                switch (key) {
                    case 6:
                    case 7:
                        scroll = true;
                        break;
                    case 9:
                        if (gameMode == 4 && messageId == 55) {
                            nextScreen();
                            break;
                        }
                        scroll = true;
                        break;
                    default:
                        break;
                }
                if (scroll) {
                    if (messageId > 0) {
                        if (messageBusy) {
                            skipRequested = true;
                            return;
                        }
                        progressFlags[messageId] = 0;
                        if ((messageId = nextMessageId()) > 0) {
                            displayCurrentMessage(messageId);
                        }
                    }
                    if (messageId < 0) {
                        if (campaignMode && campaignStep == 7) {
                            if (bonusUnlocked) {
                                leaveGame(true);
                            }
                            exitRequested = true;
                            break;
                        }
                        if (campaignMode) {
                            campaignStep++;
                            gameMode = getLevelMode(campaignId, campaignStep);
                            levelTarget = getLevelTarget(campaignId, campaignStep);
                        }
                        nextScreen();
                    }
                }
                return;
            case 8:
                return;
            case 9:
                switch (key) {
                    case 6:
                    case 7:
                        scroll = true;
                        break;
                    case 9:
                        if (messageId == 55) {
                            score = scoreTable[18 + gameMode];
                            nextScreen();
                            break;
                        }
                        scroll = true;
                        break;
                    default:
                        break;
                }
                if (scroll) {
                    if (messageId > 0) {
                        if (messageBusy) {
                            skipRequested = true;
                            return;
                        }
                        progressFlags[messageId] = 0;
                        if ((messageId = nextMessageId()) > 0) {
                            displayCurrentMessage(messageId);
                        }
                    }
                    if (messageId < 0) {
                        leaveGame(true);
                        releaseLevelData();
                        if (campaignMode) {
                            exitRequested = true;
                        }
                    }
                }
                if (key == 10 && messageId == 55) {
                    leaveGame(true);
                    releaseLevelData();
                }
                break;
            default:
                break;
        }
    }

    private static void gravitateTile() {
        if (displayedScore == score) {
            return;
        }
        int steps = (now - scoreTickTime) / 10;
        int amount = steps * 10;
        if (steps > 0) {
            if (displayedScore + amount > score) {
                displayedScore = score;
            } else {
                displayedScore += amount;
            }
            scoreTickTime = now;
        }
    }

    private static int getPileScore(int pile, int card) {
        int points = 0;
        switch (pile) {
            case 1:
                points = 0 + pointsType1 * card;
                break;
            case 2:
                points = 0 + pointsType2 * card;
                break;
            case 3:
                points = 0 + pointsType3 * card;
                break;
            case 10:
                points = 0 + card * 250;
                break;
            case 11:
                points = 0 + card * 750;
                break;
            case 12:
                points = 0 + card * 1500;
                break;
            case 13:
                points = 0 + card * 3000;
                break;
            case 14:
                points = 0 + card * 5000;
                break;
            default:
                break;
        }
        score += points;
        scoreTickTime = now;
        return points;
    }

    private static void activateBonus() {
        boardCleared = false;
        movesExhausted = false;
        achievement3Met = false;
        achievement5Met = false;
        achievement6Met = false;
        achievement7Met = false;
        achievement11Met = false;
        achievement12Met = false;
        achievement1Count = 0;
        achievement4Count = 0;
        achievement8Count = 0;
        achievement9Count = 0;
        achievement10Count = 0;
    }

    private static void checkAchievements() {
        for (int i = 0; i < 13; i++) {
            switch (i) {
                case 0:
                    if (boardCleared && checkPrereq(i, 1)) {
                        progressFlags[13] = 1;
                    }
                    break;
                case 1:
                    if (checkPrereq(i, achievement1Count)) {
                        progressFlags[14] = 1;
                    }
                    break;
                case 2:
                    if (movesExhausted && checkPrereq(i, 1)) {
                        progressFlags[15] = 1;
                    }
                    break;
                case 3:
                    if (achievement3Met && checkPrereq(i, 1)) {
                        progressFlags[16] = 1;
                    }
                    break;
                case 4:
                    if (checkPrereq(i, achievement4Count)) {
                        progressFlags[17] = 1;
                    }
                    break;
                case 5:
                    if (achievement5Met && checkPrereq(i, 1)) {
                        progressFlags[18] = 1;
                    }
                    break;
                case 6:
                    if (achievement6Met && checkPrereq(i, 1)) {
                        progressFlags[19] = 1;
                    }
                    break;
                case 7:
                    if (achievement7Met && checkPrereq(i, 1)) {
                        progressFlags[20] = 1;
                    }
                    break;
                case 8:
                    if (checkPrereq(i, achievement8Count)) {
                        progressFlags[21] = 1;
                    }
                    break;
                case 9:
                    if (checkPrereq(i, achievement9Count)) {
                        progressFlags[22] = 1;
                    }
                    break;
                case 10:
                    if (checkPrereq(i, achievement10Count)) {
                        progressFlags[23] = 1;
                    }
                    break;
                case 11:
                    if (achievement11Met && checkPrereq(i, 1)) {
                        bonusUnlocked = true;
                        progressFlags[24] = 1;
                    }
                    break;
                case 12:
                    if (achievement12Met && checkPrereq(i, 1)) {
                        progressFlags[25] = 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void updateCurve() {
        decodeString();
        curveValue = 0;
        switch (curveIndex) {
            case 0:
                curveValue = interpolateCurve(curvePosition, curve0);
                return;
            case 1:
                curveValue = interpolateCurve(curvePosition, curve1);
                return;
            case 2:
                curveValue = interpolateCurve(curvePosition, curve2);
                break;
            default:
                break;
        }
    }

    private static void setCurveParam(int value) {
        curveParam = value;
    }

    // table[0] is the segment length, table[1..] the points; result is linearly interpolated in 16.16 fixed point
    private static int interpolateCurve(int x, int[] table) {
        int step = 65536 / table[0];
        if (x < 0) {
            curveState = -1;
            return table[1];
        }
        if (x >= (table.length - 2) * table[0]) {
            curveState = 2;
            return table[table.length - 1];
        }
        curveState = 0;
        int seg = (x * step >> 16) + 1;
        int inner = (x - (seg - 1) * table[0]) * step;
        return table[seg] + ((table[seg + 1] - table[seg]) * inner >> 16);
    }

    private static void setUpdateClip() {
        switch (screenTypes[screenIndex]) {
            case 0:
                drawTagChoice(24, 120, 9, 17, 0);
                return;
            case 19:
            case 20:
                drawOverlay();
                break;
            default:
                break;
        }
    }
}
