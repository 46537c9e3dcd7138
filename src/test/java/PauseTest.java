/*
 * Checks the pause menu: SOFT_LEFT during play leaves the game for screen 2, and board() snapshots
 * all 56 cells so Resume can be checked to bring back the same board. pauseAndChoose answers Yes
 * with SOFT_RIGHT whenever the chosen item opens a confirmation. The tests cover Resume, Restart,
 * Quit and a pause from the platform.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PauseTest {
    GameHarness game = new GameHarness();

    @After
    public void stop() {
        game.stop();
    }

    int[] board() {
        // The snapshot stores cell i as a pair: its state at 2 * i and its kind at 2 * i + 1, 112
        // ints for 56 cells.
        int[] cells = new int[112];
        for (int i = 0; i < 56; i++) {
            cells[2 * i] = game.tile(i, "state");
            cells[2 * i + 1] = game.tile(i, "kind");
        }
        return cells;
    }

    /** In a game: the left soft key opens the pause menu; picks its item (0 Resume .. 4 Quit), answering Yes. */
    void pauseAndChoose(int item) {
        game.press(GameHarness.SOFT_LEFT);
        assertEquals(2, game.screenId());
        for (int i = 0; i < item; i++) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
        if ((Boolean) game.get("confirmOpen")) {
            game.press(GameHarness.SOFT_RIGHT);
        }
    }

    @Test
    public void resumeGoesBackToTheSameBoard() {
        game.start().toMainMenu().startQuickPlay(1).play();
        int[] before = board();
        game.press(GameHarness.SOFT_LEFT);
        assertFalse((Boolean) game.get("inGame"));
        assertArrayEquals(new int[] {9, 35, 4, 6, 10}, game.menuItems());
        assertEquals(123, game.getInt("dataTable", 413)); // "Restart level"
        game.press(GameHarness.FIRE);
        GameHarness.waitFor("the game", () -> (Boolean) game.get("inGame"));
        // Resume needs a moment to settle, and then play must be back in state 5 with no cell
        // changed.
        GameHarness.sleep(300);
        assertEquals(5, game.getInt("gameState"));
        assertArrayEquals(before, board());
    }

    @Test
    public void restartStartsTheLevelAgain() {
        game.start().toMainMenu().startQuickPlay(1).play();
        // Setting 3 pairs left makes a restart visible when the count returns to the level's 10.
        game.set("pairsLeft", 3);
        pauseAndChoose(1);
        GameHarness.waitFor("the level again", () -> (Boolean) game.get("inGame") && game.getInt("pairsLeft") == 10);
        game.play();
    }

    @Test
    public void quitReturnsToTheModeListAndLeavesNoLevelToResume() {
        game.start().toMainMenu().startQuickPlay(1).play();
        pauseAndChoose(4);
        GameHarness.waitFor("the quick-play list", () -> !(Boolean) game.get("inGame") && game.screenId() == 17);
        // After quitting, a restart must not bring a level back; RecordsTest shows that an
        // unfinished level does come back.
        game.restart().toMainMenu();
        GameHarness.sleep(500);
        assertFalse((Boolean) game.get("inGame"));
    }

    @Test
    public void thePhoneTakingTheScreenAwayPausesTheGame() throws Exception {
        game.start().toMainMenu().startQuickPlay(1).play();
        // hideNotify is called as the platform would call it: the game marks itself hidden and
        // opens the pause screen.
        game.screen.getClass().getMethod("hideNotify").invoke(game.screen);
        assertTrue((Boolean) game.get("hidden"));
        assertFalse((Boolean) game.get("inGame"));
        assertEquals(2, game.screenId());
        // showNotify only clears the hidden flag; play comes back only after FIRE on Resume.
        game.screen.getClass().getMethod("showNotify").invoke(game.screen);
        assertFalse((Boolean) game.get("hidden"));
        game.press(GameHarness.FIRE);
        GameHarness.waitFor("the game", () -> (Boolean) game.get("inGame"));
    }
}
