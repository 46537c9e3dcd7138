/*
 * Checks quick-play rules on live boards. levelTable reads a mode's level row from "b0" so the
 * setup can be compared with the data. startMode unlocks modes 2-4 through the progress bytes
 * before starting one, and filled counts the cells of the 56 whose state is not 1 (empty). Tests
 * plant tiles with setTile, move the board cursor with pick and then wait for the game thread to
 * act, because the game thread runs apart from the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

public class GameTest {
    GameHarness game = new GameHarness();

    @After
    public void stop() {
        game.stop();
    }

    /** Level row of a mode's table in "b0": 8 ints. */
    static int[] levelTable(int mode, int level) throws IOException {
        // Each row is 8 four-byte ints (32 bytes) and 384 bytes are 12 such rows, so mode 2 level
        // 1 starts at 486 + 384 = 870 and mode 1 level 3 at 486 + 64 = 550.
        try (DataInputStream in = new DataInputStream(GameTest.class.getResourceAsStream("/b0"))) {
            in.skipBytes(486 + 384 * (mode - 1) + 32 * (level - 1));
            int[] row = new int[8];
            for (int i = 0; i < 8; i++) {
                row[i] = in.readInt();
            }
            return row;
        }
    }

    /** Opens quick-play modes 2-4 as the adventure would, then starts a game of the mode. */
    GameHarness startMode(int mode) {
        game.start().toMainMenu();
        // The byte written below takes effect only when the main menu reads the progress again, so
        // the test leaves to the Adventure map and returns.
        if (mode > 1) {
            ((byte[]) game.get("savedBytes"))[13] = 3;
            game.press(GameHarness.SOFT_RIGHT); // to the Adventure map and back: the main menu reads the progress again
            game.press(GameHarness.SOFT_LEFT);
            game.toMainMenu();
        }
        // play() presses FIRE through the level-start messages, so every test begins in state 5
        // with play running.
        return game.startQuickPlay(mode).play();
    }

    int filled() {
        int n = 0;
        for (int i = 0; i < 56; i++) {
            // Every cell counts as filled unless its state is 1, whatever its kind.
            n += game.tile(i, "state") != 1 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aQuickPlayGameIsSetUpToItsLevelTable() throws IOException {
        int[] table = levelTable(1, 1);
        startMode(1);
        assertEquals(1, game.getInt("gameMode"));
        // Each row holds 7 cells, so table[1] rows give 7 * table[1] filled cells; table[2] is the
        // pair count, and table[0] is the interval in seconds.
        assertEquals(7 * table[1], filled());
        assertEquals(table[2], game.getInt("pairsLeft"));
        assertEquals(table[0] * 1000, game.getInt("intervalMs"));
        for (int i = 0; i < 56; i++) {
            int kind = game.tile(i, "kind");
            // Every tile that is not empty must use a colour from 1 up to table[3].
            assertTrue(game.tile(i, "state") == 1 || kind >= 1 && kind <= table[3]);
        }
        game.stop();

        // mode 2: a board of pairs against the clock
        table = levelTable(2, 1);
        startMode(2);
        assertEquals(2, game.getInt("gameMode"));
        assertEquals(7 * table[1], filled());
        assertEquals(table[0] * 1000, game.getInt("intervalMs"));
        // Only face-down tiles (state 33) are counted per kind, in an array indexed by kind 0..8;
        // an even count for every colour lets the board be cleared in pairs.
        int[] count = new int[9];
        for (int i = 0; i < 56; i++) {
            count[game.tile(i, "kind")] += game.tile(i, "state") == 33 ? 1 : 0;
        }
        for (int kind = 1; kind <= 8; kind++) {
            assertEquals(0, count[kind] % 2);
        }
    }

    @Test
    public void aMatchRemovesThePairAndScores() throws IOException {
        startMode(1);
        int[] pair = game.pair(true);
        game.pick(pair[0]);
        game.pick(pair[1]);
        // One match removes two cells and takes pairsLeft from 10 to 9; table[6] is the score a
        // match adds.
        int left = 7 * levelTable(1, 1)[1] - 2;
        GameHarness.waitFor("the pair to go", () -> game.getInt("pairsLeft") == 9 && filled() == left);
        assertEquals(levelTable(1, 1)[6], game.getInt("currentScore"));
    }

    @Test
    public void aMismatchTurnsBothTilesBack() {
        startMode(1);
        int[] pair = game.pair(false);
        game.pick(pair[0]);
        game.pick(pair[1]);
        // After a mismatch both cells return to face-down (33), and neither the pair count nor the
        // score changes.
        GameHarness.waitFor("both turned back", () -> game.tile(pair[0], "state") == 33 && game.tile(pair[1], "state") == 33);
        assertEquals(10, game.getInt("pairsLeft"));
        assertEquals(0, game.getInt("currentScore"));
    }

    @Test
    public void aRowRisesOnNextAndWhenItsTimeIsUp() {
        startMode(1);
        int before = filled();
        // SOFT_RIGHT brings in one row of 7 at once; the interval is then cut to 500 ms so the
        // next timed row arrives well within the 10-second wait.
        game.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("a row", () -> filled() == before + 7);
        game.set("intervalMs", 500);
        GameHarness.waitFor("a row on time", () -> filled() == before + 14);
    }

    @Test
    public void aColourBombClearsEveryTileOfTheColourPicked() {
        startMode(1);
        // The bomb goes to cell 41 (row 5, column 6) and the colour is taken from cell 48 just
        // below it (row 6, column 6); after both are picked, no tile that is not empty may keep
        // that colour or the bomb's kind.
        int bomb = 41;
        game.setTile(bomb, "kind", 102);
        game.setTile(bomb, "state", 101);
        int gem = 48;
        int colour = game.tile(gem, "kind");
        game.pick(bomb);
        game.pick(gem);
        GameHarness.waitFor("the colour to go", () -> {
            for (int i = 0; i < 56; i++) {
                if (game.tile(i, "state") != 1 && (game.tile(i, "kind") == colour || game.tile(i, "kind") == 102)) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void anItemInUseMovesUpWithItsTileWhenARowRises() {
        startMode(1);
        // Rows are added until 49 cells are filled, leaving only the top row (cells 0..6) empty.
        while (filled() < 49) {
            game.press(GameHarness.SOFT_RIGHT);
        }
        // Cell 7 is row 1, column 0; when the next row rises it moves up 7 places to cell 0, and
        // both the tile and itemTile must follow it there.
        game.setTile(7, "kind", 106);
        game.setTile(7, "state", 101);
        game.pick(7); // the collector, in the top row that tiles fill
        GameHarness.waitFor("the collector", () -> game.getInt("activeEffect") == 106);
        game.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("a row", () -> filled() == 56);
        assertEquals(106, game.tile(0, "kind"));
        assertEquals(0, game.getInt("itemTile"));
    }

    @Test
    public void whenGravityTurnsTheBoardTheCursorFollowsItsTile() {
        startMode(4);
        ((byte[]) game.get("optionFlags"))[2] = 1; // the option "cursor follows"
        game.setTile(41, "state", 1); // column 6 keeps one tile, column 0 three
        game.setTile(48, "state", 1);
        // Cell 35 is row 5, column 0.
        game.pick(35);
        boolean turned = (Boolean) game.get("boardFlipped");
        // Moving the last flip 17000 ms back makes the next turn due at once.
        game.set("lastFlipTime", game.getInt("playTime") - 17000);
        GameHarness.waitFor("the board to turn", () -> (Boolean) game.get("boardFlipped") != turned);
        // The cursor is expected at row 7, column 0, the bottom-left cell 49.
        assertEquals(7, game.getInt("cursorRow"));
        assertEquals(0, game.getInt("cursorCol"));
    }

    @Test
    public void bonusTilesScoreOnceWhenTheyReachTheBottomRow() {
        startMode(1);
        // Cell 52 is row 7, column 3, in the bottom row, so the bonus counts at once: kind 201
        // gives 250, and kind 202 at cell 50 brings the total to 1000.
        game.setTile(52, "kind", 201);
        game.setTile(52, "state", 101);
        GameHarness.waitFor("the first bonus", () -> game.getInt("currentScore") == 250);
        game.setTile(50, "kind", 202);
        game.setTile(50, "state", 101);
        GameHarness.waitFor("the second bonus", () -> game.getInt("currentScore") >= 1000);
        // Waiting 300 ms more and still finding exactly 1000 shows that neither bonus counted
        // twice.
        GameHarness.sleep(300);
        assertEquals(1000, game.getInt("currentScore"));
    }

    @Test
    public void aLevelIsWonWhenItsPairsAreCleared() {
        startMode(1);
        game.winLevel();
        // Message 52 follows a win; savedBytes[9] of 1 marks mode 1's level 2 to continue, as a
        // value of 2 marks level 3 in RecordsTest.
        assertEquals(52, game.getInt("messageId"));
        assertEquals(1, game.getInt("savedBytes", 9));
        assertEquals(2, game.getInt("levelNumber"));
    }

    @Test
    public void aLevelIsLostWhenARowIsDueWithTheTopRowFull() {
        startMode(1);
        for (int i = 0; i < 5; i++) {
            game.press(GameHarness.SOFT_RIGHT);
        }
        // A full board alone does not end the level: state stays 5 until one more row is due.
        GameHarness.waitFor("a full board", () -> filled() == 56);
        assertEquals(5, game.getInt("gameState"));
        game.press(GameHarness.SOFT_RIGHT);
        // The next row due with the top row full gives state 9 with message 54.
        GameHarness.waitFor("game over", () -> game.getInt("gameState") == 9 && game.getInt("messageId") == 54);
    }
}
