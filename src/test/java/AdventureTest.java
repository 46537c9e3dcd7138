/*
 * Drives the adventure through the real game: openChapter walks from the main menu to a chapter's
 * stage select, and the tests check which screens open, what the first stage sets up against the
 * "b0" resource, and the progress bytes a won stage writes. Each test starts a fresh emulator and
 * stop() ends its game thread afterwards. progress() hands back the game's own array, so a test
 * can mark stages as won before opening a chapter. restart() keeps the in-memory record stores,
 * which is what lets a best score be checked across a restart.
 */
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
        // Reflection returns the live array object, so writes through it change the game's
        // progress directly; the third test relies on that.
        return (byte[]) game.get("savedBytes");
    }

    /** Main menu -> Adventure -> the chapter (0..5) -> its stage select. */
    void openChapter(int chapter) {
        // FIRE on the freshly opened main menu enters Adventure, whose chapter select is screen 19
        // in the first test.
        game.press(GameHarness.FIRE);
        for (int i = 0; i < chapter; i++) {
            // Keys only turn pages once the current page has slid in, so each RIGHT waits for that
            // first.
            game.settled();
            game.press(GameHarness.RIGHT);
        }
        game.settled();
        game.press(GameHarness.FIRE);
    }

    @Test
    public void theChapterAndStageSelectStartTheirLevelAndALockedChapterDoesNot() throws IOException {
        game.start().toMainMenu();
        game.press(GameHarness.FIRE);
        assertEquals(19, game.screenId());
        game.settled();
        // RIGHT moves to the second chapter, and FIRE on it leaves the game on screen 19.
        game.press(GameHarness.RIGHT); // chapter 2 is locked
        game.settled();
        game.press(GameHarness.FIRE);
        assertEquals(19, game.screenId());
        // LEFT goes back to the first chapter, whose FIRE opens the stage select, screen 20.
        game.press(GameHarness.LEFT);
        game.settled();
        game.press(GameHarness.FIRE);
        assertEquals(20, game.screenId());
        game.press(GameHarness.FIRE);
        GameHarness.waitFor("the stage", () -> (Boolean) game.get("inGame") && game.getInt("gameState") > 0);
        // Two consecutive ints after the first 102 bytes of "b0" give the mode and the level
        // number the first stage must set up.
        try (DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/b0"))) {
            in.skipBytes(102);
            assertEquals(in.readInt(), game.getInt("gameMode"));
            // The stage's mode cycles through 1..3: stage 0 gives mode 1, stage 4 gives 4 % 3 + 1
            // = 2.
            assertEquals(game.getInt("selectedStage") % 3 + 1, game.getInt("gameMode")); // the mode its caption names
            assertEquals(in.readInt(), game.getInt("levelNumber"));
        }
        assertTrue((Boolean) game.get("adventureMode"));
        GameHarness.waitFor("the chapter's intro", () -> game.getInt("messageId") == 1);
    }

    @Test
    public void aStageWonIsMarkedWithItsBestScoreAndKeptAcrossARestart() {
        game.start().toMainMenu();
        openChapter(0);
        game.press(GameHarness.FIRE);
        game.play().winLevel();
        // savedValues[30] is read as the stage's best score; any win must leave it above zero.
        int best = game.getInt("savedValues", 30);
        assertTrue(best > 0);
        assertEquals(1, progress()[1]);
        // The record store is in memory and survives restart(), so both the won flag and the best
        // score must come back unchanged.
        game.restart().toMainMenu();
        assertEquals(1, progress()[1]);
        assertEquals(best, game.getInt("savedValues", 30));
    }

    @Test
    public void finishingAChapterOpensTheNextAndAModeAndTheLastFinishesTheAdventure() {
        game.start().toMainMenu();
        for (int stage = 1; stage < 8; stage++) {
            // Marking stages 1..7 as won leaves only stage 7, which the stage select must then
            // preselect.
            progress()[stage] = 1;
        }
        openChapter(0);
        assertEquals(7, game.getInt("selectedStage")); // the stage select offers the stage still to win
        game.press(GameHarness.FIRE);
        game.play().winLevel();
        // Winning the chapter's last stage sets progress()[0] and progress()[13] to 1.
        assertEquals(1, progress()[0]);
        assertEquals(1, progress()[13]);
        game.untilMessage(53);
        // FIRE is pressed through the remaining messages until the chapter select is back with no
        // game running.
        GameHarness.waitFor("the chapter select", () -> {
            game.press(GameHarness.FIRE);
            return game.screenId() == 19 && !(Boolean) game.get("inGame");
        });
        // The chapter cursor now rests on the chapter just opened.
        assertEquals(1, game.getInt("chapterCursor"));
        game.press(GameHarness.SOFT_LEFT);
        game.toMainMenu();
        assertEquals(0, game.getInt("dataTable", 392)); // quick-play mode 2 is open
        assertEquals(1, game.getInt("dataTable", 396));

        // Both counters are set to 5, following how the first chapter's win set them to 1, and all
        // stages are again won, so the last chapter's final stage is the one left to win.
        progress()[0] = 5;
        progress()[13] = 5;
        for (int stage = 1; stage < 8; stage++) {
            progress()[stage] = 1;
        }
        openChapter(5);
        game.press(GameHarness.FIRE);
        game.play().winLevel();
        // Message 30 is expected once the last chapter is done.
        game.untilMessage(30);
    }
}
