import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class LevelEndTest {
    GameHarness game = new GameHarness();

    @After
    public void stop() {
        game.stop();
    }

    void winLevel() {
        game.set("lastScore", 1);
        for (int i = 55; i >= 0; i--) {
            for (int j = i - 1; j >= 0; j--) {
                if (game.tile(i, "type") == 33 && game.tile(j, "type") == 33 && game.tile(i, "kind") == game.tile(j, "kind")) {
                    game.pick(i);
                    game.pick(j);
                    return;
                }
            }
        }
        throw new AssertionError("no pair on the board");
    }

    /** Brings in rows with Next until one is due while the top row is full: the level is lost. */
    void loseLevel() {
        GameHarness.waitFor("game over", () -> {
            if (game.getInt("gameState") == 5) {
                game.press(GameHarness.SOFT_RIGHT);
            }
            return game.getInt("gameState") == 9 && game.getInt("messageId") == 54;
        });
    }

    /** Presses FIRE through the messages until the one wanted is shown. */
    void untilMessage(int id) {
        GameHarness.waitFor("message " + id, () -> {
            if (game.getInt("messageId") == id) {
                return true;
            }
            if (!(Boolean) game.get("isPaused")) {
                game.press(GameHarness.FIRE);
            }
            return false;
        });
    }

    @Test
    public void aWonLevelShowsItsResultAndGoesOnToTheNext() throws Exception {
        game.start().toMainMenu().startQuickPlay(1).play();
        winLevel();
        GameHarness.waitFor("the level result", () -> game.getInt("gameState") == 7 && game.getInt("messageId") == 52);
        int score = game.getInt("baseScore");
        assertTrue(score > 0);
        game.play();
        assertEquals(2, game.getInt("actionCount"));
        assertEquals(GameTest.levelTable(1, 2)[2], game.getInt("lastScore"));
        assertEquals(score, game.getInt("baseScore"));
    }

    @Test
    public void aLostLevelOffersToGoOnAndOtherwiseEndsTheGame() {
        game.start().toMainMenu().startQuickPlay(1).play();
        loseLevel();
        untilMessage(55);
        game.press(GameHarness.SOFT_RIGHT); // Yes: the level again
        game.play();
        assertEquals(1, game.getInt("actionCount"));
        loseLevel();
        untilMessage(55);
        game.press(GameHarness.SOFT_LEFT); // No
        GameHarness.waitFor("the menu", () -> !(Boolean) game.get("inGame") && game.screenId() == 17);
    }

    @Test
    public void winningTheTwelfthLevelOfAModeCompletesIt() {
        game.start().toMainMenu().startQuickPlay(1).play();
        game.set("actionCount", 12);
        winLevel();
        untilMessage(26);
    }
}
