import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rgbData;
    private static int screenWidth;
    private static int screenHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] imageData = new byte[14601];
    private static int loadedImageId = -1;
    private static int gameState;
    private static int frameCount;
    private static int currentTime;
    private static boolean paused;
    private static boolean soundEnabled;
    private static byte[] options;
    private static int[] keyStates = new int[9];
    private static int pressedKey;
    private static int releasedKey;
    private static int cursorX;
    private static int cursorY;
    private static int viewX;
    private static int viewY;
    private static boolean keyPressed;
    private static boolean keyReleased;
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int menuScroll;
    private static int[] menuItems;
    private static int scoreX;
    private static int scoreY;
    private static int boardX;
    private static int boardY;
    private static int tileWidth;
    private static int tileHeight;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int[] levelTargets;
    private static int level;
    private static int levelTime;
    private static int timeLeft;
    private static int timeLimit;
    private static int hintIndex;
    private static int hintDelay;
    private static int rowDelay;
    private static byte[] stringData;
    private static byte[] fontData;
    private static int[] fontWidths;
    private static int[] fontOffsets;
    private static Tile[] board;
    private static Tile[] nextRow;
    private static int matchesLeft;
    private static int gameMode;
    private static int[] selection;
    private static int selectionCount;
    private static int selectCount;
    private static int itemsCollected;
    private static int clearedKind2;
    private static int clearedKind1;
    private static int clearedKind3;
    private static int extraTime;
    private static int activeEffect;
    private static int effectStart;
    private static int effectDuration;
    private static int effectTile;
    private static int combo;
    private static boolean chainActive;
    private static int chainTimer;
    private static int chainLength;
    private static int rowsLeft;

    // Advances tiles whose animation or queued state change has finished.
    private static void updateTileStates() {
        for (int tile = 0; tile < 56; tile++) {
            switch (board[tile].state) {
                case 4:
                    if (board[tile].speedY == 0) {
                        board[tile].offsetY = 0;
                        board[tile].speedY = 0;
                        if (board[tile].savedState != 0) {
                            setTileState(tile, board[tile].savedState);
                        }
                    }
                    break;
                case 5:
                    if (isAnimationDone(tile)) {
                        if (board[tile].savedState != 0) {
                            setTileState(tile, board[tile].savedState);
                        }
                        if (board[tile].queuedState != 0 && board[tile].queueStart + board[tile].queueDelay <= currentTime) {
                            applyQueuedState(tile);
                        }
                    }
                    break;
                case 21:
                    if (isAnimationDone(tile)) {
                        setTileState(tile, 31);
                        if (board[tile].queuedState != 0 && board[tile].queueStart + board[tile].queueDelay <= currentTime) {
                            applyQueuedState(tile);
                        }
                    }
                    break;
                case 22:
                    if (isAnimationDone(tile)) {
                        setTileState(tile, 33);
                        board[tile].selectable = true;
                        if (board[tile].queuedState != 0 && board[tile].queueStart + board[tile].queueDelay <= currentTime) {
                            applyQueuedState(tile);
                        }
                    }
                    break;
                case 31:
                    if (board[tile].queuedState != 0 && board[tile].queueStart + board[tile].queueDelay <= currentTime) {
                        applyQueuedState(tile);
                    }
                    break;
                case 102:
                    if (board[tile].kind > 200 && board[tile].kind <= 205 && isAnimationDone(tile)) {
                        setTileState(tile, 102);
                    }
                    if (isAnimationDone(tile) && (board[tile].queuedState == 0 || board[tile].queuedState != 0 && board[tile].queueStart + board[tile].queueDelay >= currentTime)) {
                        setTileState(tile, 102);
                        break;
                    }
                    if (board[tile].queuedState != 0 && board[tile].queueStart + board[tile].queueDelay <= currentTime) {
                        applyQueuedState(tile);
                    }
                    break;
                case 103:
                    if (isAnimationDone(tile)) {
                        int cleared = tile;
                        setTileState(tile, 1);
                        queueState(cleared, 0, 0);
                        board[cleared].savedState = 0;
                        board[cleared].offsetX = 0;
                        board[cleared].offsetY = 0;
                        board[cleared].speedX = 0;
                        board[cleared].speedY = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void rejectSelection(int count) {
        for (int pos = 0; pos < 2; pos++) {
            if (selection[pos] != -1) {
                queueState(selection[pos], 22, 200);
                board[selection[pos]].selectable = false;
            }
        }
        dropSelection(2);
    }

    private static boolean isTopRowCleared() {
        for (int tile = 0; tile < 7; tile++) {
            if (board[tile].state != 1 && board[tile].state != 103) {
                return false;
            }
        }
        return true;
    }

    // Steps through the row or column in the given direction, wrapping around, until a non-empty tile is found.
    private static int findNextTile(int index, int direction) {
        int column = index % 7;
        int step = 0;
        int last = 0;
        int first = 0;
        int length = board.length;
        switch (direction) {
            case 1:
                last = index + (7 - column) - 1;
                first = index - column;
                step = -1;
                break;
            case 2:
                last = index + (7 - column) - 1;
                first = index - column;
                step = 1;
                break;
            case 3:
                last = length - (7 - column);
                first = column;
                step = -7;
                break;
            case 4:
                last = length - (7 - column);
                first = column;
                step = 7;
                break;
            default:
                break;
        }
        int next = index;
        do {
            if ((next += step) > last) {
                next = first;
            }
            if (next < first) {
                next = last;
            }
        } while (board[next].state == 1 && next != index);
        return next;
    }

    private static void clearSelection() {
        int length = selection.length;
        for (int pos = 0; pos < length; pos++) {
            selection[pos] = -1;
        }
        selectionCount = 0;
    }

    private static void selectTile(int tile) {
        if (!board[tile].selectable) {
            return;
        }
        if (board[tile].state != 1 && (board[tile].queueStart == 0 || board[tile].queuedState != 103) && (board[tile].state != 101
                || board[tile].kind != 201 && board[tile].kind != 202 && board[tile].kind != 203 && board[tile].kind != 204 && board[tile].kind != 205)) {
            stateSwitch: switch (board[tile].state) {
                case 1:
                    return;
                case 21:
                    if (activeEffect != 105) {
                        int selectedPos;
                        if ((selectedPos = findInSelection(tile)) != -1) {
                            removeFromSelection(selectedPos);
                        } else {
                            selection[selectionCount] = tile;
                            selectionCount++;
                            selectCount++;
                        }
                        if (selectedSpecialKind() != 0) {
                            if (canUseWildcard()) {
                                useWildcard();
                                return;
                            }
                            if (canUseColorBomb()) {
                                useColorBomb();
                                return;
                            }
                        } else {
                            int pos;
                            if (activeEffect == 0 && (pos = findInSelection(tile)) != -1) {
                                removeFromSelection(pos);
                            }
                        }
                        queueState(tile, 22, 0);
                        break;
                    }
                    if (activeEffect != 107 && activeEffect != 106) {
                        if (findInSelection(tile) == -1) {
                            selection[selectionCount] = tile;
                            selectionCount++;
                        }
                        return;
                    }
                    if (findInSelection(tile) == -1) {
                        selection[selectionCount] = tile;
                        selectionCount++;
                    }
                    queueState(tile, 0, 0);
                    setTileState(tile, 21);
                    break;
                case 22:
                    if (findInSelection(tile) == -1) {
                        selection[selectionCount] = tile;
                        selectionCount++;
                        selectCount++;
                        queueState(tile, 21, 0);
                        if (activeEffect != 106 && chainActive) {
                            if (advanceChain()) {
                                board[tile].selectable = false;
                                break;
                            }
                            endChain();
                        } else {
                            if (activeEffect != 106 && selectionCount >= 2 && selectionMatches() && gameMode != 2) {
                                startMatch();
                                break;
                            }
                            if (selectedSpecialKind() != 0) {
                                if (canUseWildcard()) {
                                    useWildcard();
                                    break;
                                }
                                if (activeEffect == 102) {
                                    useColorBomb();
                                }
                            }
                        }
                    }
                    return;
                case 31:
                    if (activeEffect != 105) {
                        for (int pos = 0; pos < selectionCount; pos++) {
                            if (selection[pos] == tile) {
                                removeFromSelection(pos);
                            }
                        }
                        setTileState(tile, 22);
                        break;
                    }
                    if (findInSelection(tile) == -1) {
                        selection[selectionCount] = tile;
                        selectionCount++;
                    }
                    return;
                case 33:
                    selectCount++;
                    selection[selectionCount] = tile;
                    selectionCount++;
                    setTileState(tile, 21);
                    if (activeEffect != 107 && activeEffect != 106) {
                        if (chainActive) {
                            if (!advanceChain()) {
                                endChain();
                                break;
                            }
                            board[tile].selectable = false;
                        } else if (selectionCount >= 2 && selectionMatches() && gameMode != 2) {
                            startMatch();
                        } else if (selectionCount >= 2 && selectionMatches() && gameMode == 2) {
                            clearMatchedPair();
                        } else if (selectedSpecialKind() != 0) {
                            if (canUseWildcard()) {
                                useWildcard();
                                break;
                            }
                            if (canUseColorBomb()) {
                                useColorBomb();
                            }
                        } else {
                            if (selectionCount < 2) {
                                break;
                            }
                            combo = 0;
                            if (activeEffect == 105) {
                                dropSelection(2);
                                break;
                            }
                            rejectSelection(2);
                        }
                    } else if (activeEffect == 106 && selectionCount == 5) {
                        endCollector();
                        resetEffect();
                    }
                    return;
                case 101:
                    {
                        if (chainActive && board[tile].kind != 102) {
                            endChain();
                        } else if (chainActive && board[tile].kind == 102) {
                            chainLength = 0;
                            chainActive = false;
                            chainTimer = 0;
                        }
                        int specialTile;
                        if (activeEffect == 0) {
                            int pos = 0;
                            while (true) {
                                if (pos >= selectionCount) {
                                    specialTile = -1;
                                    break;
                                }
                                if (board[selection[pos]].state == 102) {
                                    specialTile = selection[pos];
                                    break;
                                }
                                pos++;
                            }
                        } else {
                            specialTile = effectTile;
                        }
                        int source = specialTile;
                        if (specialTile != -1) {
                            switch (board[source].kind) {
                                case 101:
                                    if (board[tile].kind == 108) {
                                        removeFromSelection(findInSelection(source));
                                        setTileState(source, 103);
                                        break;
                                    }
                                    if (!canUseWildcard()) {
                                        removeFromSelection(findInSelection(source));
                                        setTileState(source, 101);
                                        resetEffect();
                                    }
                                    break;
                                case 102:
                                    if (board[tile].kind == 108) {
                                        removeFromSelection(findInSelection(source));
                                        setTileState(source, 103);
                                        break;
                                    }
                                    if (!canUseColorBomb()) {
                                        removeFromSelection(findInSelection(source));
                                        setTileState(source, 101);
                                        resetEffect();
                                    }
                                    break;
                                case 103:
                                    selection[selectionCount] = tile;
                                    selectionCount++;
                                    setTileState(tile, 102);
                                    break;
                                case 104:
                                    if (board[tile].kind == 108) {
                                        selection[selectionCount] = tile;
                                        selectionCount++;
                                        setTileState(tile, 102);
                                        break;
                                    }
                                    cancelTimeBonus();
                                    break;
                                case 105:
                                    if (board[tile].kind == 108) {
                                        selection[selectionCount] = tile;
                                        selectionCount++;
                                        setTileState(tile, 102);
                                        break;
                                    }
                                    if (board[tile].kind == 105) {
                                        setTileState(source, 103);
                                        break;
                                    }
                                    setTileState(source, 103);
                                    endReveal();
                                    resetEffect();
                                    break;
                                case 106:
                                    if (board[tile].kind == 108) {
                                        selection[selectionCount] = tile;
                                        selectionCount++;
                                        setTileState(tile, 102);
                                        break;
                                    }
                                    if (selectionCount == 0 && (board[tile].kind == 101 || board[tile].kind == 105 || board[tile].kind == 104)) {
                                        cancelCollector();
                                        resetEffect();
                                        break;
                                    }
                                    setTileState(source, 103);
                                    endCollector();
                                    resetEffect();
                                    break;
                                case 107:
                                    if (board[tile].kind == 108) {
                                        selection[selectionCount] = tile;
                                        selectionCount++;
                                        setTileState(tile, 102);
                                        break;
                                    }
                                    if (selectionCount == 0) {
                                        cancelLock();
                                        break;
                                    }
                                    setTileState(source, 103);
                                    endLock();
                                    resetEffect();
                                    break;
                                case 108:
                                    selection[selectionCount] = tile;
                                    selectionCount++;
                                    setTileState(tile, 102);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (findInSelection(tile) == -1) {
                            selection[selectionCount] = tile;
                            selectionCount++;
                            setTileState(tile, 102);
                        }
                        switch (board[tile].kind) {
                            case 101:
                                if (canUseWildcard()) {
                                    useWildcard();
                                }
                                break stateSwitch;
                            case 102:
                                useColorBomb();
                                break stateSwitch;
                            case 103:
                                useShuffle();
                                break stateSwitch;
                            case 104:
                                useTimeBonus();
                                break stateSwitch;
                            case 105:
                                useReveal();
                                break stateSwitch;
                            case 106:
                                useCollector();
                                break stateSwitch;
                            case 107:
                                useLock();
                                break stateSwitch;
                            case 108:
                                useJoker();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                case 102:
                    switch (board[tile].kind) {
                        case 101:
                            for (int pos = 0; pos < selectionCount; pos++) {
                                if (selection[pos] == tile) {
                                    removeFromSelection(pos);
                                }
                            }
                            setTileState(tile, 101);
                            resetEffect();
                            return;
                        case 102:
                            for (int pos = 0; pos < selectionCount; pos++) {
                                if (selection[pos] == tile) {
                                    removeFromSelection(pos);
                                }
                            }
                            setTileState(tile, 101);
                            resetEffect();
                            return;
                        case 103:
                            return;
                        case 104:
                            setTileState(effectTile, 103);
                            extraTime += currentTime - effectStart;
                            resetEffect();
                            return;
                        case 105:
                            for (int pos = 0; pos < selectionCount; pos++) {
                                if (selection[pos] == tile) {
                                    removeFromSelection(pos);
                                }
                            }
                            endReveal();
                            setTileState(tile, 103);
                            resetEffect();
                            return;
                        case 106:
                            if (effectTile == tile) {
                                cancelCollector();
                                break;
                            }
                            for (int pos = 0; pos < selectionCount; pos++) {
                                if (selection[pos] == tile) {
                                    removeFromSelection(pos);
                                }
                            }
                            endCollector();
                            resetEffect();
                            return;
                        case 107:
                            if (effectTile == tile && selectionCount == 0) {
                                cancelLock();
                                return;
                            }
                            endLock();
                            resetEffect();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    private static int findInSelection(int tile) {
        int found = 0;
        int pos;
        for (pos = 0; pos < selectionCount; pos++) {
            if (selection[pos] == tile) {
                found = 1;
                break;
            }
        }
        if (found != 0) {
            return pos;
        }
        return -1;
    }

    private static void dropSelection(int count) {
        for (int pos = count; pos < selectionCount; pos++) {
            selection[pos - count] = selection[pos];
        }
        selection[count] = -1;
        selectionCount -= count;
    }

    private static void removeFromSelection(int pos) {
        if (pos >= 0) {
            for (int next = pos + 1; next < selectionCount; next++) {
                selection[next - 1] = selection[next];
            }
            selection[selectionCount - 1] = -1;
            selectionCount--;
        }
    }

    private static boolean selectionMatches() {
        if (selection[0] >= 0 && selection[1] >= 0) {
            if (board[selection[0]].kind == board[selection[1]].kind) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void clearMatchedPair() {
        int bonus = comboBonus(++combo);
        addScore(1, combo);
        matchesLeft--;
        if (board[selection[0]].state != 21 && board[selection[0]].state != 22) {
            queueState(selection[0], 1, 150);
        } else {
            queueState(selection[0], 1, 0);
        }
        board[selection[0]].selectable = false;
        if (board[selection[1]].state != 21 && board[selection[1]].state != 22) {
            queueState(selection[1], 1, 150);
        } else {
            queueState(selection[1], 1, 0);
        }
        board[selection[1]].selectable = false;
        if (board[selection[0]].kind == 2) {
            clearedKind2 += 2;
        } else if (board[selection[0]].kind == 3) {
            clearedKind3 += 2;
        } else if (board[selection[0]].kind == 1) {
            clearedKind1 += 2;
        }
        if (combo > 1) {
            showComboBonus(combo, bonus);
        }
        dropSelection(2);
    }

    // Moves every row up by one and brings in the waiting row at the bottom.
    private static void shiftRowsUp() {
        int rowStep = 1;
        for (int index = 7; index < 56; index++) {
            copyTile(board[index], board[index - 7]);
        }
        if (options[2] == 1 && rowsLeft > 0) {
            rowsLeft--;
        }
        for (int column = 0; column < 7; column++) {
            copyTile(nextRow[column], board[column + 49]);
            board[column + 49].savedState = board[column + 49].state;
            setTileState(column + 49, 5);
            if (activeEffect == 105 && board[column + 49].kind > 0 && board[column + 49].kind <= 8) {
                queueState(column + 49, 21, 0);
            }
        }
        fillNextRow();
        for (int pos = 0; pos < selectionCount; pos++) {
            selection[pos] = selection[pos] - 7;
        }
        if (effectTile != -1 && effectTile > 7) {
            effectTile -= 7;
        }
    }

    private static void resetEffect() {
        activeEffect = 0;
        effectStart = 0;
        effectDuration = 0;
        effectTile = -1;
    }

    private static void updateEffect() {
        switch (activeEffect) {
            case 104:
            case 105:
            case 107:
                if (currentTime - effectStart >= effectDuration) {
                    finishEffect(activeEffect);
                    resetEffect();
                }
                return;
            case 106:
                {
                    int ready = 0;
                    for (int pos = 0; pos < selectionCount; pos++) {
                        if (board[selection[pos]].state == 31) {
                            ready++;
                        }
                    }
                    if (ready == 5) {
                        finishEffect(activeEffect);
                        resetEffect();
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void finishEffect(int effect) {
        switch (effect) {
            case 104:
                extraTime += 6000;
                setTileState(effectTile, 103);
                return;
            case 105:
                endReveal();
                return;
            case 106:
                endCollector();
                return;
            case 107:
                endLock();
                break;
            default:
                break;
        }
    }

    private static boolean hasItemInBottomRow() {
        for (int tile = 49; tile < 56; tile++) {
            if ((board[tile].state == 101 || board[tile].state == 102) && (board[tile].kind == 201 || board[tile].kind == 202 || board[tile].kind == 203
                    || board[tile].kind == 204 || board[tile].kind == 205)) {
                return true;
            }
        }
        return false;
    }

    private static void collectBottomItems() {
        int scoreType = 0;
        for (int tile = 49; tile < 56; tile++) {
            int found = 0;
            switch (board[tile].kind) {
                case 201:
                    found = 1;
                    scoreType = 10;
                    break;
                case 202:
                    found = 1;
                    scoreType = 11;
                    break;
                case 203:
                    found = 1;
                    scoreType = 12;
                    break;
                case 204:
                    found = 1;
                    scoreType = 13;
                    break;
                case 205:
                    found = 1;
                    scoreType = 14;
                    break;
                default:
                    break;
            }
            if (found != 0) {
                addScore(scoreType, 1);
                itemsCollected++;
                setTileState(tile, 103);
            }
        }
    }

    private static int selectedSpecialKind() {
        for (int pos = 0; pos < selectionCount; pos++) {
            if (pos >= 0 && pos < 56 && selection[pos] >= 0 && (board[selection[pos]].state == 102 || board[selection[pos]].savedState == 102)) {
                return board[selection[pos]].kind;
            }
        }
        return 0;
    }

    private static boolean isSpecialUsable(int kind) {
        switch (kind) {
            case 101:
                return canUseWildcard();
            case 102:
                return canUseColorBomb();
            case 103:
                return checkSpecial(103);
            case 104:
                return checkSpecial(104);
            case 105:
                return checkSpecial(105);
            case 106:
                return checkSpecial(106);
            case 107:
                {
                    boolean usable = false;
                    if (effectTile == 107) {
                        usable = true;
                    }
                    return usable;
                }
            case 108:
                return checkSpecial(108);
            default:
                return false;
        }
    }

    private static void useSpecial(int kind) {
        switch (kind) {
            case 101:
                useWildcard();
                return;
            case 102:
                useColorBomb();
                return;
            case 103:
                useShuffle();
                return;
            case 104:
                useTimeBonus();
                return;
            case 105:
                useReveal();
                return;
            case 106:
                useCollector();
                return;
            case 107:
                useLock();
                return;
            case 108:
                useJoker();
                break;
            default:
                break;
        }
    }

    private static boolean canUseWildcard() {
        if (selectionCount >= 2) {
            if (board[selection[0]].kind == 101
                    && (board[selection[1]].state == 21 || board[selection[1]].state == 22 || board[selection[1]].state == 31 || board[selection[1]].queuedState == 21)
                    || board[selection[1]].kind == 101
                    && (board[selection[0]].state == 31 || board[selection[0]].state == 21 || board[selection[0]].state == 22 || board[selection[0]].queuedState == 21)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void useWildcard() {
        int wildcard = -1;
        int partner = -1;
        for (int pos = 0; pos < selectionCount; pos++) {
            if (board[selection[pos]].state == 102 && board[selection[pos]].kind == 101 || board[selection[pos]].savedState == 102 && board[selection[pos]].kind == 101) {
                wildcard = selection[pos];
            }
        }
        for (int pos = 0; pos < selectionCount; pos++) {
            if (board[selection[pos]].state == 31 || board[selection[pos]].state == 21 || board[selection[pos]].queuedState == 21 || board[selection[pos]].state == 22) {
                partner = selection[pos];
            }
        }
        queueState(wildcard, 103, 0);
        startTileEffect(wildcard, 1, 2);
        queueState(partner, 103, 150);
        startTileEffect(partner, 1, 2);
        dropSelection(2);
        matchesLeft--;
    }

    private static boolean canUseColorBomb() {
        int found = 0;
        for (int pos = 0; pos < selectionCount; pos++) {
            if (board[selection[pos]].kind == 102) {
                found = 1;
                break;
            }
        }
        if (found == 0) {
            return false;
        }
        int normalCount = 0;
        for (int pos = 0; pos < selectionCount; pos++) {
            if (board[selection[pos]].kind > 0 && board[selection[pos]].kind <= 8 && board[selection[pos]].state == 33) {
                return false;
            }
            if (board[selection[pos]].kind > 0 && board[selection[pos]].kind <= 8) {
                normalCount++;
            }
        }
        if (normalCount > 0) {
            return true;
        }
        return false;
    }
}
