import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

public class AdventureTest {
    GameHarness game = new GameHarness();

    @After
    public void stop() {
        game.stop();
    }

    byte[] progress() {
        return (byte[]) game.get("byteTable");
    }

    /** Waits until the chapter or stage page has slid in: only then do the keys turn pages. */
    void settled() {
        GameHarness.waitFor("the page", () -> game.getInt("animState") == 2 && game.getInt("animStage") == 2);
    }

    /** Main menu -> Adventure -> the chapter (0..5) -> its stage select. */
    void openChapter(int chapter) {
        game.press(GameHarness.FIRE);
        for (int i = 0; i < chapter; i++) {
            settled();
            game.press(GameHarness.RIGHT);
        }
        settled();
        game.press(GameHarness.FIRE);
    }

    /** Presses FIRE through the messages after a stage until the message wanted is shown. */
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

    /** Wins the stage being played: its last pair to go. */
    void winStage() {
        game.play();
        game.set("lastScore", 1);
        for (int i = 55; i >= 0; i--) {
            for (int j = i - 1; j >= 0; j--) {
                if (game.tile(i, "type") == 33 && game.tile(j, "type") == 33 && game.tile(i, "kind") == game.tile(j, "kind")) {
                    game.pick(i);
                    game.pick(j);
                    GameHarness.waitFor("the stage result", () -> game.getInt("gameState") == 7);
                    return;
                }
            }
        }
        throw new AssertionError("no pair on the board");
    }

    @Test
    public void theChapterAndStageSelectStartTheirLevelAndALockedChapterDoesNot() throws IOException {
        game.start().toMainMenu();
        game.press(GameHarness.FIRE);
        assertEquals(19, game.screenId());
        settled();
        game.press(GameHarness.RIGHT); // chapter 2 is locked
        settled();
        game.press(GameHarness.FIRE);
        assertEquals(19, game.screenId());
        game.press(GameHarness.LEFT);
        settled();
        game.press(GameHarness.FIRE);
        assertEquals(20, game.screenId());
        game.press(GameHarness.FIRE);
        GameHarness.waitFor("the stage", () -> (Boolean) game.get("inGame") && game.getInt("gameState") > 0);
        try (DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/b0"))) {
            in.skipBytes(102);
            assertEquals(in.readInt(), game.getInt("actionType"));
            assertEquals(in.readInt(), game.getInt("actionCount"));
        }
        assertTrue((Boolean) game.get("darkTheme"));
        GameHarness.waitFor("the chapter's intro", () -> game.getInt("messageId") == 1);
    }

    @Test
    public void aStageWonIsMarkedWithItsBestScoreAndKeptAcrossARestart() {
        game.start().toMainMenu();
        openChapter(0);
        game.press(GameHarness.FIRE);
        winStage();
        int best = game.getInt("colorCache", 30);
        assertTrue(best > 0);
        assertEquals(1, progress()[1]);
        game.restart().toMainMenu();
        assertEquals(1, progress()[1]);
        assertEquals(best, game.getInt("colorCache", 30));
    }

    @Test
    public void finishingAChapterOpensTheNextAndAModeAndTheLastFinishesTheAdventure() {
        game.start().toMainMenu();
        for (int stage = 1; stage < 8; stage++) {
            progress()[stage] = 1;
        }
        openChapter(0);
        assertEquals(7, game.getInt("levelIndex")); // the stage select offers the stage still to win
        game.press(GameHarness.FIRE);
        winStage();
        assertEquals(1, progress()[0]);
        assertEquals(1, progress()[13]);
        untilMessage(53);
        GameHarness.waitFor("the chapter select", () -> {
            game.press(GameHarness.FIRE);
            return game.screenId() == 19 && !(Boolean) game.get("inGame");
        });
        assertEquals(1, game.getInt("selectedLevel"));
        game.press(GameHarness.SOFT_LEFT);
        game.toMainMenu();
        assertEquals(0, game.getInt("dataTable", 392)); // quick-play mode 2 is open
        assertEquals(1, game.getInt("dataTable", 396));

        progress()[0] = 5;
        progress()[13] = 5;
        for (int stage = 1; stage < 8; stage++) {
            progress()[stage] = 1;
        }
        openChapter(5);
        game.press(GameHarness.FIRE);
        winStage();
        untilMessage(30);
    }
}
