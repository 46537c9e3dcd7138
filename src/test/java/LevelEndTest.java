/*
 * Plays quick-play mode 1 through its level ends: a win shows message 52 and carries the score
 * into level 2, a loss leads to message 55, where SOFT_RIGHT replays the level and SOFT_LEFT
 * returns to the quick-play list (screen 17), and levelNumber 12 makes a win finish the mode.
 */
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

    @Test
    public void aWonLevelShowsItsResultAndGoesOnToTheNext() throws Exception {
        game.start().toMainMenu().startQuickPlay(1).play();
        game.winLevel();
        assertEquals(52, game.getInt("messageId"));
        int score = game.getInt("currentScore");
        assertTrue(score > 0);
        game.play();
        assertEquals(2, game.getInt("levelNumber"));
        // Level 2 takes its pair count from its own table row, while the score runs on unchanged.
        assertEquals(GameTest.levelTable(1, 2)[2], game.getInt("pairsLeft"));
        assertEquals(score, game.getInt("currentScore"));
    }

    @Test
    public void aLostLevelOffersToGoOnAndOtherwiseEndsTheGame() {
        game.start().toMainMenu().startQuickPlay(1).play();
        game.loseLevel();
        game.untilMessage(55);
        game.press(GameHarness.SOFT_RIGHT); // Yes: the level again
        game.play();
        assertEquals(1, game.getInt("levelNumber"));
        game.loseLevel();
        game.untilMessage(55);
        game.press(GameHarness.SOFT_LEFT); // No
        GameHarness.waitFor("the menu", () -> !(Boolean) game.get("inGame") && game.screenId() == 17);
    }

    @Test
    public void goingOnAfterALostLevelStartsItAgainFromTheScoreItWasReachedWith() {
        game.start().toMainMenu().startQuickPlay(1).play();
        game.winLevel();
        game.play();
        game.winLevel();
        game.play();
        // The score is taken as level 3 starts; the replay must start again from it, not from the
        // score at the time of the loss.
        int score = game.getInt("currentScore");
        game.loseLevel();
        game.untilMessage(55);
        game.press(GameHarness.SOFT_RIGHT); // Yes: the level again
        game.play();
        assertEquals(3, game.getInt("levelNumber"));
        assertEquals(score, game.getInt("currentScore"));
    }

    @Test
    public void winningTheTwelfthLevelOfAModeCompletesIt() {
        game.start().toMainMenu().startQuickPlay(1).play();
        // Setting the level to 12 makes this win the mode's last, which leads on to message 26.
        game.set("levelNumber", 12);
        game.winLevel();
        game.untilMessage(26);
    }
}
