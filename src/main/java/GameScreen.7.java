import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] frameBuffer;

    private static int pixelCount;

    private static int tickCount;

    private static int cursorIndex;

    private static byte[] iendTag = "IEND".getBytes();

    private static byte[] dataChunkType = "IDAT".getBytes();

    private static byte[] readBuffer = new byte[4096];

    private static byte[] dataBuffer = new byte[14601];

    private static byte[] scratchBuffer = new byte[14601];

    private static int frameCount;

    private static int lastScreen = -1;

    private static int lastKey2 = -1;

    private static int clipX;

    private static int clipY;

    private static int scrollOffset;

    private static int pendingCount;

    private static int statusCode;

    private static int currentTime;

    private static int clockMs;

    private static int stepCounter;

    private static boolean isGameOver;

    private static int averageStep;

    private static int cursorCol2;

    private static int[] pendingInputs = new int[4];

    private static int[] highScores;

    private static boolean clockEnabled;

    private static String[] strings = new String[181];

    private static boolean busy2;

    private static int boardY;

    private static int achievementFlag;

    private static int cursorLast;

    private static int entryFlag;

    private static int cursorSaved;

    private static short[] lineStarts = new short[250];

    private static int cameraX;

    private static int cameraY2;

    private static int maxEdit;

    private static int[] cardBuffer;

    private static int[] columnHeights;

    private static int[] achievementFlags;

    private static int mapId;

    private static int levelStartTime;

    private static int stageIndex;

    private static int stageProgress;

    private static Tile[] cells;

    private static int baseScore;

    private static boolean darkTheme;
    private static int bonusLevel;
    private static int bonusSub;

    private static int actionType;
    private static int actionCount;

    private static int gameState;

    private static int displayScore;

    private static int scoreTimestamp;

    private static int[] colorCache;

    private static boolean isPaused;

    private static boolean blocked;

    private static boolean comboPending;

    private static int levelTimer;

    private static boolean hasScore;

    private static int cascadeTimer;

    private static int lastTime;

    private static boolean hideLeft;
    private static boolean hideRight;

    private static boolean bonusActive2;

    private static boolean bonusPending;

    private static int[] enemyFlags;

    private static boolean doubleDraw;

    private static int lastRedrawTime;

    private static int sequenceIndex;

    private static void drawMessage(int id) {
        if (id == 7) {
            showMessage(strings[133]);
        } else if (id >= 9 && id <= 12) {
            showMessage(strings[134 + (id - 9)]);
        } else if (id >= 26 && id <= 30) {
            showMessage(strings[138 + (id - 26)]);
        } else if (id >= 1 && id <= 6) {
            showMessage(strings[31 + (id - 1)]);
        } else if (id >= 44 && id <= 51) {
            String text = "";
            if (darkTheme) {
                int n = bonusSub + 1;
                int i;
                if ((i = colorCache[30 + (bonusLevel << 3) + bonusSub]) > 0) {
                    replacePlaceholder(strings[165], new StringBuffer().append(i).toString(), 1);
                }
                String s = "";
                switch (bonusLevel) {
                    case 0:
                        s = strings[25];
                        break;
                    case 1:
                        s = strings[26];
                        break;
                    case 2:
                        s = strings[27];
                        break;
                    case 3:
                        s = strings[28];
                        break;
                    case 4:
                        s = strings[29];
                        break;
                    case 5:
                        s = strings[30];
                        break;
                }

                switch (actionType) {
                    case 1:
                        {
                            String[] ss = {
                                    s,
                                    new StringBuffer().append(n).toString(),
                                    new StringBuffer().append(getSpriteY(1, actionCount - 1)).toString(),};
                            text = formatString(strings[161], ss);
                            break;
                        }
                    case 2:
                        {
                            String[] ss = {s, new StringBuffer().append(n).toString(),};
                            text = formatString(strings[162], ss);
                            break;
                        }
                    case 3:
                        {
                            String[] ss = {
                                    s,
                                    new StringBuffer().append(n).toString(),
                                    new StringBuffer().append(getSpriteY(3, actionCount - 1)).toString(),};
                            text = formatString(strings[163], ss);
                            break;
                        }
                    case 4:
                        {
                            String[] ss = {
                                    s,
                                    new StringBuffer().append(n).toString(),
                                    new StringBuffer().append(getSpriteY(4, actionCount - 1)).toString(),};
                            text = formatString(strings[164], ss);
                            break;
                        }
                }
            } else {
                int i = actionCount;
                switch (actionType) {
                    case 1:
                        {
                            String[] ss = {
                                    new StringBuffer().append(i).toString(),
                                    new StringBuffer().append(getSpriteY(1, actionCount - 1)).toString(),};
                            text = formatString(strings[157], ss);
                            break;
                        }
                    case 2:
                        {
                            String[] ss = {new StringBuffer().append(i).toString(),};
                            text = formatString(strings[158], ss);
                            break;
                        }
                    case 3:
                        {
                            String[] ss = {
                                    new StringBuffer().append(i).toString(),
                                    new StringBuffer().append(getSpriteY(3, actionCount - 1)).toString(),};
                            text = formatString(strings[159], ss);
                            break;
                        }
                    case 4:
                        {
                            String[] ss = {
                                    new StringBuffer().append(i).toString(),
                                    new StringBuffer().append(getSpriteY(4, actionCount - 1)).toString(),};
                            text = formatString(strings[160], ss);
                            break;
                        }
                }
            }
            showMessage(text);
        } else if (id >= 13 && id <= 25) {
            showMessage(strings[144 + (id - 13)]);
        } else if (id >= 31 && id <= 43) {
            showMessage(strings[54 + (id - 31)]);
        } else if (id == 53) {
            showMessage(strings[143]);
        } else if (id == 8) {
            showMessage(strings[167]);
        } else if (id == 52) {
            if (darkTheme) {
                String s = "";
                if (hasScore) {
                    s = replacePlaceholder(strings[166], new StringBuffer().append(colorCache[30 + (bonusLevel << 3) + bonusSub])
                            .toString(), 1);
                }
                String[] ss = {new StringBuffer().append(getCoinTotal()).toString(), s};
                String s2;
                showMessage(s2 = formatString(strings[129], ss));
            } else {
                showMessage(strings[128]);
            }
        } else if (id == 54) {
            showMessage(strings[130]);
        } else if (id == 55) {
            showMessage(strings[179]);
        } else if (id == 56) {
            showMessage(strings[180]);
        }

        // mark this message as shown
        achievementFlags[id] = 2;
        isPaused = true;
        blocked = false;
    }

    private static void clearMessageStates() {
        for (int id = 0; id < 57; id++) {
            achievementFlags[id] = 0;
        }
    }

    private static void advanceStage() {
        final int index = cardBuffer[stageIndex];
        int distance;
        int column;
        // animation table: [frameCount, frameDuration, frames...]
        if ((column = (distance = clockMs - levelStartTime) / columnHeights[index + 1]) > columnHeights[index] - 1) {
            stageProgress++;
        }
    }

    private static void initSprite(final Tile tile, final int type, final int kind, final int timeA, final int timeB) {
        tile.type = type;
        tile.active = true;
        tile.kind = kind;
        tile.startTime = timeA;
        tile.timerA = 0;
        tile.timerB = 0;
        tile.valueA = 0;
        tile.valueB = 0;
        tile.timeA = 0;
        tile.frameIndex = 0;
        tile.frameTime = 0;
        tile.extraA = 0;
        tile.iconIndex = 0;
        tile.extraB = 0;
        tile.posA = 0;
        tile.posB = 0;
        tile.posC = 0;
        tile.extraC = 0;
        tile.extraD = 0;
    }

    private static void copySprite(final Tile from, final Tile to) {
        to.type = from.type;
        to.active = from.active;
        to.kind = from.kind;
        to.startTime = from.startTime;
        to.timerA = from.timerA;
        to.timerB = from.timerB;
        to.valueA = from.valueA;
        to.valueB = from.valueB;
        to.timeA = from.timeA;
        to.frameIndex = from.frameIndex;
        to.frameTime = from.frameTime;
        to.extraA = from.extraA;
        to.iconIndex = from.iconIndex;
        to.extraB = from.extraB;
        to.posA = from.posA;
        to.posB = from.posB;
        to.posC = from.posC;
        to.extraC = from.extraC;
        to.extraD = from.extraD;
    }

    private static void setSpriteBase(int index, int kind) {
        cells[index].kind = kind;
        cells[index].startTime = clockMs;
    }

    private static void startSpriteTimer(int index, int kind) {
        cells[index].timerA = 500;
        cells[index].timerB = clockMs;
    }

    private static void addSpriteOffset(int index, int delta) {
        cells[index].posA += delta;
        cells[index].posC += delta;
    }

    private static void setSpriteMotion(int index, int direction, int speed) {
        cells[index].valueA = direction;
        cells[index].valueB = speed;
        cells[index].timeA = clockMs;
    }

    private static void resetSpriteMotion(int index) {
        setSpriteBase(index, cells[index].valueA);
        cells[index].valueA = 0;
        cells[index].valueB = 0;
        cells[index].timeA = 0;
    }

    private static void setSpriteFrame(int index, int frameIndex, int frameTime) {
        cells[index].frameIndex = frameIndex;
        cells[index].frameTime = frameTime;
    }

    private static void setSpriteIcon(int index) {
        int iconIndex = 0;
        if (cells[index].type >= 1 && cells[index].type <= 8) {
            iconIndex = 25 + (cells[index].type - 1);
        } else if (cells[index].type >= 101 && cells[index].type <= 108) {
            iconIndex = 1 + (cells[index].type - 101);
        } else if (cells[index].type >= 201 && cells[index].type <= 205) {
            iconIndex = 9 + (cells[index].type - 201);
        } else if (cells[index].type == 501) {
            iconIndex = 33;
        }
        cells[index].iconIndex = iconIndex;
    }

    private static int mapItemIcon(int type) {
        switch (type) {
            case 1:

            case 2:

            case 3:

            case 4:

            case 5:

            case 6:

            case 7:

            case 8:
            case 108:
                return 34;

            case 101:
                return 35;

            case 102:
                return 36;

            case 103:
                return 37;

            case 104:
                return 38;

            case 105:
                return 40;

            case 106:
                return 39;

            case 107:
                return 41;
        }
        return -1;
    }

    private static int updateSpriteLevel(int index, int colIdx) {
        int columnIndex = cardBuffer[colIdx];
        int elapsed;
        int level;
        if ((level = (elapsed = clockMs - cells[index].startTime) / columnHeights[columnIndex + 1]) > columnHeights[
                columnIndex] - 1) {
            level = columnHeights[columnIndex] - 1;
        }
        if (columnHeights[columnIndex] == 0) {
            level = 0;
        } else {
            cells[index].iconIndex = columnHeights[columnIndex + 2 + level];
        }
        return level;
    }

    private static boolean canSpriteMove(int index) {
        if (cells[index].kind != 21 && cells[index].kind != 22 && cells[index].kind != 5 && cells[index].kind == 102) {
            switch (cells[index].type) {
                case 103:
                    return false;
                case 108:
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    private static void setGameState(int state) {
        gameState = state;
        switch (gameState) {
            case 1:
                resetState();
                clearMessageStates();
                initMenuLayout();
                initSoundState();
                initEffects();
                initPlayer();
                return;

            case 2:
                if ((mapId = indexOfFlag()) > 0) {
                    drawMessage(mapId);
                }
                return;

            case 3:
                resetState();
                clearMessageStates();
                initMenuLayout();
                initSoundState();
                initEffects();
                initPlayer();
                return;

            case 4:
                if ((mapId = indexOfFlag()) > 0) {
                    drawMessage(mapId);
                }
                return;

            case 5:
                comboPending = false;

                setCursor(0, true);

                for (int j = 0; j < 56; j++) {
                    if (cells[j].kind == 101 && cells[j].type > 200 && cells[j].type <= 205) {
                        setSpriteBase(j, 102);
                    }
                }
                levelTimer = clockMs;

                displayScore = baseScore;
                scoreTimestamp = 0;

                hideLeft = false;
                hideRight = false;

                bonusActive2 = false;
                bonusPending = false;

                clearSelection();

                doubleDraw = true;
                lastRedrawTime = clockMs;
                sequenceIndex = 0;
                return;

            case 6:
                resetBonusCells();

                clampCamera();

                achievementFlags[52] = 1;

                cascadeTimer = clockMs;
                lastTime = clockMs;

                hideLeft = false;

                if (actionType != 2) {
                    for (int j = 0; j < enemyFlags.length; j++) {
                        enemyFlags[j] = 0;
                    }
                }
                return;

            case 7:
                if ((mapId = indexOfFlag()) > 0) {
                    drawMessage(mapId);
                }
                return;

            case 8:
                resetBonusCells();

                clampCamera();

                lastTime = clockMs;
                return;

            case 9:

                achievementFlags[55] = 1;
                if ((mapId = indexOfFlag()) > 0) {
                    drawMessage(mapId);
                }
                return;
        }
    }
}
