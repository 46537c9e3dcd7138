import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crcValue;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static short[][] huffmanTables;
    private static boolean pngReady = false;
    private static byte[] inflateWindow = new byte[4096];
    private static byte[] inputBuffer = new byte[14601];
    private static int inputPos;
    private static int inputBitBuffer;
    private static int inputBitCount;
    private static byte[] outputBuffer = new byte[14601];
    private static int outputPos;
    private static int outputLength;
    private static int decodeState;
    private static int loadedImageId = -1;
    private static int loadedPackId = -1;
    private static Graphics graphics = null;
    private static int frameCount;
    private static int keyStates;
    private static int keyPressedStates;
    private static int currentTime;
    private static int lastTime;
    private static int[] clipRect = new int[4];
    private static byte[] resourceData;
    private static byte[] textData;
    private static String[] texts = new String[181];
    private static boolean soundEnabled;
    private static DataOutputStream saveStream;
    private static boolean saveDirty;
    private static int[] stateStack = new int[5];
    private static int stateDepth;
    private static int pendingState;
    private static boolean navigationEnabled;
    private static int sceneTimer;
    private static int hiddenLeft;
    private static int hiddenRight;
    private static int hiddenBelow;
    private static int hiddenAbove;
    private static int sceneFlags;
    private static boolean eventPending;
    private static int boundsLeft;
    private static int boundsRight;
    private static int boundsTop;
    private static int boundsBottom;
    private static int spriteCount;
    private static Sprite[] sprites;
    private static int[] drawOrder;
    private static boolean cursorActive;
    private static int cursorIndex;
    private static boolean sceneLocked;
    private static boolean horizontalNavigation;
    private static boolean verticalList;
    private static boolean sceneDirty;
    private static boolean dragging;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    private static int scrollTime;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean scrolling;
    private static boolean transitioning;
    private static int sceneStep;
    private static String statusText;
    private static byte[] progress;
    private static int chosenGang;
    private static int pendingOption;
    private static int activeGang;
    private static int chosenOption;
    private static int selectedLevel;

    /**
     * Compares how well two candidates line up with the reference along one axis.
     * Returns 0 if equal, -1 if the first candidate is better, 1 otherwise.
     */
    private static int compareRatio(int pos, int size, int posA, int sizeA, int posB, int sizeB, int unused,
            int cross, int crossSize, int crossA, int crossSizeA, int crossB, int crossSizeB) {
        int diffA = pos + (size >> 1) - (posA + (sizeA >> 1)) < 0 ? -(pos + (size >> 1) - (posA + (sizeA >> 1)))
                : pos + (size >> 1) - (posA + (sizeA >> 1));
        int diffB = pos + (size >> 1) - (posB + (sizeB >> 1)) < 0 ? -(pos + (size >> 1) - (posB + (sizeB >> 1)))
                : pos + (size >> 1) - (posB + (sizeB >> 1));
        int crossDiffA = cross + (crossSize >> 1) - (crossA + (crossSizeA >> 1)) < 0
                ? -(cross + (crossSize >> 1) - (crossA + (crossSizeA >> 1)))
                : cross + (crossSize >> 1) - (crossA + (crossSizeA >> 1));
        int crossDiffB = cross + (crossSize >> 1) - (crossB + (crossSizeB >> 1)) < 0
                ? -(cross + (crossSize >> 1) - (crossB + (crossSizeB >> 1)))
                : cross + (crossSize >> 1) - (crossB + (crossSizeB >> 1));
        int ratioA = (diffA << 16) / (diffA * diffA + crossDiffA * crossDiffA);
        int ratioB = (diffB << 16) / (diffB * diffB + crossDiffB * crossDiffB);
        if (ratioA == ratioB) {
            return 0;
        }
        if (ratioA > ratioB) {
            return -1;
        }
        return 1;
    }

    /**
     * Picks between the current best sprite and a candidate when moving focus in direction (dx, dy).
     */
    private static int chooseSprite(int dx, int dy, int curX, int curY, int curWidth, int curHeight,
            int candX, int candY, int candWidth, int candHeight, int candidate, int best) {
        if (dx > 0 && candX + candWidth <= curX + curWidth || dx < 0 && candX >= curX
                || dy > 0 && candY + candHeight <= curY + curHeight || dy < 0 && candY >= curY
                || !sprites[candidate & 0xf0ffffff].selectable) {
            return best;
        }
        if (best == -1) {
            return candidate;
        }
        int focused = cursorIndex;
        int focusX = spriteLayoutX(focused);
        int focusY = spriteLayoutY(focused);
        int focusWidth = sprites[focused & 0xf0ffffff].width;
        int focusHeight = sprites[focused & 0xf0ffffff].height;
        int candidateX = spriteLayoutX(candidate);
        int candidateY = spriteLayoutY(candidate);
        int candidateWidth = sprites[candidate & 0xf0ffffff].width;
        int candidateHeight = sprites[candidate & 0xf0ffffff].height;
        int bestX = spriteLayoutX(best);
        int bestY = spriteLayoutY(best);
        int bestWidth = sprites[best & 0xf0ffffff].width;
        int bestHeight = sprites[best & 0xf0ffffff].height;
        if (verticalList) {
            focusX = 0;
            candidateX = 0;
            bestX = 0;
            focusWidth = 1;
            candidateWidth = 1;
            bestWidth = 1;
        }
        boolean preferCandidate;
        if (dy == 0) {
            preferCandidate = compareRatio(focusX, focusWidth, candidateX, candidateWidth, bestX, bestWidth, 0,
                    focusY, focusHeight, candidateY, candidateHeight, bestY, bestHeight) == -1;
        } else if (dx == 0) {
            preferCandidate = compareRatio(focusY, focusHeight, candidateY, candidateHeight, bestY, bestHeight, 0,
                    focusX, focusWidth, candidateX, candidateWidth, bestX, bestWidth) == -1;
        } else {
            preferCandidate = false;
        }
        if (preferCandidate) {
            return candidate;
        }
        return best;
    }

    private static void handleNavigation(int keys) {
        if (!sceneLocked && spriteCount > 0) {
            if (!navigationEnabled) {
                return;
            }
            boolean hadFocus = cursorIndex != -1;
            if (cursorActive && cursorIndex == -1) {
                setFocus(0);
            }
            if (!cursorActive) {
                activateCursor(true);
                if (cursorIndex == -1) {
                    focusFirst(0);
                }
            }
            boolean activated = false;
            if (hadFocus) {
                if (keyMatches(keys, 196616)) {
                    activateSprite(cursorIndex, 0, 0);
                    activated = true;
                }
                if (!activated) {
                    int dx = 0;
                    int dy = 0;
                    if (keyMatches(keys, 131076) && horizontalNavigation) {
                        dx--;
                    }
                    if (keyMatches(keys, 131078) && horizontalNavigation) {
                        dx++;
                    }
                    if (keyMatches(keys, 131072)) {
                        dy--;
                    }
                    if (keyMatches(keys, 131074)) {
                        dy++;
                    }
                    if (dx != 0 || dy != 0) {
                        int best = -1;
                        int curX;
                        int curY;
                        int curWidth;
                        int curHeight;
                        if (cursorIndex != -1) {
                            curX = spriteLayoutX(cursorIndex);
                            curY = spriteLayoutY(cursorIndex);
                            curWidth = sprites[cursorIndex].width;
                            curHeight = sprites[cursorIndex].height;
                        } else {
                            curX = 0;
                            curY = 0;
                            curHeight = 1;
                            curWidth = 1;
                        }
                        hiddenLeft = 0;
                        hiddenRight = 0;
                        hiddenBelow = 0;
                        hiddenAbove = 0;
                        // Measure how far selectable content extends beyond the visible view
                        for (int i = 0; i < spriteCount; i++) {
                            if (sprites[i].excludedFromBounds && sprites[i].selectable) {
                                int screenX = spriteScreenX(i);
                                int screenY = spriteScreenY(i);
                                int width = sprites[i].width;
                                if (screenY + sprites[i].height > boundsTop && screenY < boundsBottom) {
                                    if (screenX < viewX && screenX > boundsLeft) {
                                        int distance;
                                        if ((distance = screenX - boundsLeft) > hiddenLeft) {
                                            hiddenLeft = distance;
                                        }
                                    } else {
                                        int distance;
                                        if (screenX > viewX + viewWidth && screenX < boundsRight
                                                && (distance = boundsRight - screenX) > hiddenRight) {
                                            hiddenRight = distance;
                                        }
                                    }
                                }
                                if (screenX + width > boundsLeft && screenX < boundsRight) {
                                    if (screenY < viewY && screenY > boundsTop) {
                                        int distance;
                                        if ((distance = screenY - boundsTop) > hiddenAbove) {
                                            hiddenAbove = distance;
                                        }
                                    } else {
                                        int distance;
                                        if (screenY > viewY + viewHeight && screenY < boundsBottom
                                                && (distance = boundsBottom - screenY) > hiddenBelow) {
                                            hiddenBelow = distance;
                                        }
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < spriteCount; i++) {
                            if (i != cursorIndex && sprites[i].enabled) {
                                int candX = spriteLayoutX(i);
                                int candY = spriteLayoutY(i);
                                int candWidth = sprites[i].width;
                                int candHeight = sprites[i].height;
                                if (verticalList) {
                                    best = chooseSprite(0, dy, 0, curY, 1, curHeight, 0, candY, 1, candHeight, i, best);
                                } else {
                                    best = chooseSprite(dx, dy, curX, curY, curWidth, curHeight, candX, candY,
                                            candWidth, candHeight, i, best);
                                }
                            }
                        }
                        if (best != -1) {
                            setFocus(best & 0xf0ffffff);
                        }
                        return;
                    }
                }
            }
            return;
        }
    }

    /** Eases from one value to another over 400 time units, clamped to the range between them. */
    private static int easeOut(int from, int to, int time, int unused) {
        if (time < 0) {
            return from;
        }
        if (time > 400) {
            return to;
        }
        int value;
        if ((value = (from * (400 - (time * (-(time << 8) / 400 + 512) >> 8))
                + to * (time * (-(time << 8) / 400 + 512) >> 8)) / 400) < (from < to ? from : to)) {
            value = from < to ? from : to;
        }
        if (value > (from > to ? from : to)) {
            value = from > to ? from : to;
        }
        return value;
    }

    private static int findSpriteIndex(int id) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void markListSprite(int id, boolean flag) {
        int index;
        if ((index = findSpriteIndex(2)) != -1) {
            sprites[index].marked = true;
        }
    }

    private static void setSpriteGeometry(int id, int x, int y, int width, int height) {
        int index;
        if ((index = findSpriteIndex(id)) == -1) {
            return;
        }
        sprites[index].baseX = x;
        sprites[index].baseY = y;
        sprites[index].width = width;
        sprites[index].height = height;
        applyAlignment(sprites[index]);
        boundsLeft = Integer.MAX_VALUE;
        boundsTop = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[i];
            int screenX = spriteScreenX(i);
            int screenY = spriteScreenY(i);
            int right = screenX + sprite.width;
            int bottom = screenY + sprite.height;
            if (screenX < boundsLeft) {
                boundsLeft = screenX;
            }
            if (screenY < boundsTop) {
                boundsTop = screenY;
            }
            if (right > boundsRight) {
                boundsRight = right;
            }
            if (bottom > boundsBottom) {
                boundsBottom = bottom;
            }
        }
    }

    private static void applyAlignment(Sprite sprite) {
        int align = sprite.align;
        int anchor = sprite.anchor;
        int offsetX = 0;
        int offsetY = 0;
        if ((anchor & 0x10) == 0) {
            if ((align & 8) != 0) {
                offsetX = 2;
            }
            if ((align & 1) != 0) {
                offsetX = 1;
            }
            if ((anchor & 8) != 0) {
                offsetX = -offsetX;
            }
        } else {
            if ((align & 4) != 0) {
                offsetX = 1;
            }
            if ((align & 8) != 0) {
                offsetX = -1;
            }
        }
        if ((anchor & 0x20) == 0) {
            if ((align & 0x20) != 0) {
                offsetY = 2;
            }
            if ((align & 2) != 0) {
                offsetY = 1;
            }
            if ((anchor & 2) != 0) {
                offsetY = -offsetY;
            }
        } else {
            if ((align & 0x10) != 0) {
                offsetY = 1;
            }
            if ((align & 0x20) != 0) {
                offsetY = -1;
            }
        }
        sprite.x = sprite.baseX - (offsetX * sprite.width >> 1);
        sprite.y = sprite.baseY - (offsetY * sprite.height >> 1);
    }

    private static void pinToFront(int id, boolean flag) {
        int index;
        if ((index = findSpriteIndex(id)) != -1) {
            sprites[index].pinned = true;
            raiseSprite(index);
        }
    }

    /** Moves the draw-order entry at the given position up to just below the first pinned sprite. */
    private static void raiseInOrder(int position) {
        int index = drawOrder[position];
        int end;
        for (end = position + 1; end < spriteCount && !sprites[drawOrder[end]].pinned; end++) {}
        for (int i = position; i < end - 1; i++) {
            drawOrder[i] = drawOrder[i + 1];
        }
        drawOrder[end - 1] = index;
    }

    private static void raiseSprite(int index) {
        for (int i = 0; i < spriteCount; i++) {
            if (drawOrder[i] == index) {
                raiseInOrder(i);
                return;
            }
        }
    }

    private static void clearScene() {
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite;
            if ((sprite = sprites[i]).data != null) {
                sprite.data = null;
            }
            sprite.label = null;
            sprite.stateTimes = null;
            sprites[i] = null;
        }
        spriteCount = 0;
        cursorIndex = -1;
        sceneDirty = false;
        if (sceneLocked) {
            for (int i = 0; i < spriteCount; i++) {
                onSpriteEvent(i, 6, false);
            }
        }
        sceneLocked = false;
        navigationEnabled = false;
        sceneTimer = 0;
        horizontalNavigation = true;
        verticalList = false;
        sceneStep = 0;
        transitioning = false;
        viewX = 0;
        viewY = 0;
        viewWidth = 240;
        viewHeight = 299;
        scrollTime = 0;
        scrollOffsetY = 0;
        scrollOffsetX = 0;
        scrollSpeedY = 0;
        scrollSpeedX = 0;
        scrolling = false;
        dragging = false;
        sceneFlags = 0;
        boundsLeft = Integer.MAX_VALUE;
        boundsTop = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
    }

    private static int indexOfSpriteId(int id) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void addSprite(int id, String label, int kind, int align, int x, int y, int width, int height) {
        Sprite template = new Sprite();
        template.kind = 0;
        template.id = id;
        template.x = x;
        template.y = y;
        template.width = width;
        template.height = height;
        template.label = label;
        template.actionFlags = 1;
        template.anchor = 5;
        template.data = null;
        template.marked = false;
        boolean excluded = false;
        template.baseX = template.x;
        template.baseY = template.y;
        template.align = align;
        applyAlignment(template);
        sprites[spriteCount] = new Sprite();
        sprites[spriteCount].stateTimes = new int[12];
        for (int i = 0; i < 12; i++) {
            sprites[spriteCount].stateTimes[i] = Integer.MIN_VALUE;
        }
        Sprite sprite = sprites[spriteCount];
        sprite.kind = template.kind;
        sprite.id = template.id;
        sprite.index = template.index;
        sprite.anchor = template.anchor;
        sprite.align = template.align;
        sprite.x = template.x;
        sprite.y = template.y;
        sprite.width = template.width;
        sprite.height = template.height;
        sprite.label = template.label;
        sprite.actionFlags = template.actionFlags;
        sprite.marked = template.marked;
        if (template.data != null) {
            sprite.data = new int[template.data.length];
            for (int i = 0; i < template.data.length; i++) {
                sprite.data[i] = template.data[i];
            }
        } else {
            sprite.data = null;
        }
        sprites[spriteCount].index = spriteCount;
        sprites[spriteCount].state = -1;
        sprites[spriteCount].enabled = true;
        sprites[spriteCount].selectable = true;
        sprites[spriteCount].visible = true;
        sprites[spriteCount].pinned = false;
        for (int i = spriteCount - 1; i >= 0; i--) {
            drawOrder[i + 1] = drawOrder[i];
        }
        drawOrder[0] = spriteCount;
        sprites[spriteCount].excludedFromBounds = excluded;
        if (!excluded) {
            int screenX = spriteScreenX(spriteCount);
            int screenY = spriteScreenY(spriteCount);
            int right = screenX + template.width;
            int bottom = screenY + template.height;
            if (screenX < boundsLeft) {
                boundsLeft = screenX;
            }
            if (screenY < boundsTop) {
                boundsTop = screenY;
            }
            if (right > boundsRight) {
                boundsRight = right;
            }
            if (bottom > boundsBottom) {
                boundsBottom = bottom;
            }
        }
        int index = ++spriteCount - 1;
        onSpriteEvent(index, 6, false);
        raiseInOrder(0);
    }

    /** Screen x of a sprite; the high flag bits of the reference shift it by a multiple of the content width. */
    private static int spriteScreenX(int reference) {
        int span = boundsRight - boundsLeft;
        int shift = 0;
        if ((reference & 0x4000000) != 0) {
            shift = -span << 2;
        }
        if ((reference & 0x8000000) != 0) {
            shift = span << 2;
        }
        int index = reference & 0xf0ffffff;
        int width = sprites[index].width;
        if ((sprites[index].anchor & 4) != 0) {
            return sprites[index].x + shift;
        }
        if ((sprites[index].anchor & 0x10) != 0) {
            return 120 + sprites[index].x - (width >> 1) + shift;
        }
        return 240 - sprites[index].x + shift;
    }

    /** Screen y of a sprite; the high flag bits of the reference shift it by a multiple of the content height. */
    private static int spriteScreenY(int reference) {
        int span = boundsBottom - boundsTop;
        int shift = 0;
        if ((reference & 0x1000000) != 0) {
            shift = -span << 2;
        }
        if ((reference & 0x2000000) != 0) {
            shift = span << 2;
        }
        int index = reference & 0xf0ffffff;
        int height = sprites[index].height;
        if ((sprites[index].anchor & 1) != 0) {
            return sprites[index].y + shift;
        }
        if ((sprites[index].anchor & 0x20) != 0) {
            return 149 + sprites[index].y - (height >> 1) + shift;
        }
        return 299 - sprites[index].y + shift;
    }

    private static void setFocus(int index) {
        if (cursorIndex != index) {
            int previous = cursorIndex;
            onSpriteEvent(previous, 5, false);
            cursorIndex = index;
            onSpriteEvent(index, 4, false);
        }
        if (index != -1) {
            raiseSprite(index);
        }
    }

    private static void onSpriteEvent(int index, int event, boolean force) {
        if (!sceneLocked && index >= 0) {
            if (!sprites[index].enabled && event != 7) {
                return;
            }
            eventPending = true;
            sprites[index].state = event;
            sprites[index].stateTime = currentTime;
            sprites[index].stateTimes[event - 1] = currentTime;
            if (event == 1) {
                int id = sprites[index].id;
                int found;
                if ((sprites[index].actionFlags & 1) != 0
                        && ((found = indexOfSpriteId(id)) < -1 || sprites[found].enabled)) {
                    if (id == 268435456) {
                        clearScene();
                        loadScreen(12, 1);
                    } else if (id == 268435457) {
                        clearScene();
                        loadScreen(13, 1);
                    } else if (id == 268435458) {
                        clearScene();
                        loadScreen(11, 1);
                    }
                    switch (id) {
                        case 0:
                            switch (stateStack[stateDepth]) {
                                case 20:
                                    if (selectedLevel > 0) {
                                        selectedLevel--;
                                    }
                                    return;
                                case 21:
                                    if (stepSelection(true, false)) {
                                        chosenOption = pendingOption;
                                        confirmChoice();
                                    }
                                    return;
                                default:
                                    stepSelection(true, false);
                                    return;
                            }
                        case 1:
                            switch (stateStack[stateDepth]) {
                                case 20:
                                    if (selectedLevel < 7) {
                                        selectedLevel++;
                                    }
                                    return;
                                case 21:
                                    if (stepSelection(false, true)) {
                                        chosenOption = pendingOption;
                                        confirmChoice();
                                    }
                                    return;
                                default:
                                    stepSelection(false, true);
                                    return;
                            }
                        case 2:
                            if (stateStack[stateDepth] == 19 && progress[0] >= chosenGang) {
                                activeGang = chosenGang;
                                changeState(20);
                            }
                            return;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            if (!isLevelUnlocked(activeGang, id - 4) && id != 3 || activeDialog() != -1) {
                                break;
                            }
                            selectedLevel = id - 3;
                            clearScene();
                            startLevel(activeGang, selectedLevel);
                            break;
                        default:
                            return;
                    }
                }
            }
            return;
        }
    }
}
