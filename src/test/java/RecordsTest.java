/*
 * Checks the records kept across restarts: the high-score tables with their name entry, awards
 * earned in play, statistics, the two reset options and resuming a level left unfinished. Scores
 * are forced by writing currentScore before a loss, and savedValues and savedBytes are read before
 * and after restart() to see what reached the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class RecordsTest {
    /**
     * 50 is the character code of '2', which MIDP uses as the key code of the 2 key.
     */
    static final int KEY_2 = 50;

    GameHarness game = new GameHarness();

    @After
    public void stop() {
        game.stop();
    }

    /** Loses a quick-play game of mode 1 with the score given, and waits for the name entry it earns. */
    void endGameWithScore(int score) {
        game.startQuickPlay(1).play();
        game.set("currentScore", score);
        game.loseLevel();
        game.untilMessage(55);
        // A score that earns a table place leads from message 55 to the name entry, and the test
        // waits for its text entry to open.
        game.press(GameHarness.FIRE);
        GameHarness.waitFor("the name entry", () -> (Boolean) game.get("textEntryActive"));
    }

    /** In the name entry: deletes the name offered and types "AB" by multi-tap, then OK. */
    void enterAB() {
        // Each SOFT_LEFT deletes one character, so the offered "Wizzer" takes six presses.
        for (int i = ((String) game.get("inputText")).length(); i > 0; i--) {
            game.press(GameHarness.SOFT_LEFT);
        }
        // Multi-tap: one press of 2 gives A, RIGHT confirms it, and two more presses give B;
        // SOFT_RIGHT then accepts the name.
        game.press(KEY_2);
        game.press(GameHarness.RIGHT);
        game.press(KEY_2);
        game.press(KEY_2);
        assertEquals("AB", game.get("inputText"));
        game.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the menu", () -> !(Boolean) game.get("inGame") && game.screenId() == 17);
        // SOFT_LEFT goes back from the quick-play list to the main menu, where the next step can
        // start.
        game.press(GameHarness.SOFT_LEFT);
        game.toMainMenu();
    }

    /** Main menu -> Awards -> its item (0 Achievements, 1 High scores, 2 Statistics). */
    void openAwards(int item) {
        // Item 2 of the main menu is Awards, and the awards list offers the item given.
        game.choose(2);
        game.choose(item);
    }

    String shownText() {
        return (String) game.get("laidOutText");
    }

    @Test
    public void aHighScoreEnteredByNameJoinsItsTableAndIsKeptAcrossARestart() {
        game.start().toMainMenu();
        endGameWithScore(70000);
        assertEquals("Wizzer", game.get("inputText"));
        enterAB();
        game.restart().toMainMenu();
        openAwards(1);
        assertEquals(12, game.screenId());
        game.settled();
        game.press(GameHarness.RIGHT); // from the adventure table to mode 1's
        game.settled();
        assertTrue(shownText().contains("AB"));
        assertTrue(shownText().contains("70000"));
    }

    @Test
    public void anAwardEarnedInPlayIsShownEarnedAndACountedOneItsProgress() {
        game.start().toMainMenu().startQuickPlay(1).play();
        game.set("levelNumber", 12); // the mode's last level: its award
        game.winLevel();
        game.untilMessage(55);
        // savedValues[1] holds the tiles turned so far, and savedValues[3] shows the award counted
        // once.
        int tilesTurned = game.getInt("savedValues", 1);
        assertTrue(tilesTurned > 0);
        assertEquals(1, game.getInt("savedValues", 3));
        game.press(GameHarness.FIRE); // the game ends on the page of the award earned
        GameHarness.waitFor("the award's page", () -> !(Boolean) game.get("inGame") && game.screenId() == 21);
        // The game ends on award 3's page; two LEFT turns, each after the page settles, lead to
        // award 1, whose text ends with its progress out of 5000.
        assertEquals(3, game.getInt("shownAchievement"));
        game.settled();
        game.press(GameHarness.LEFT);
        game.settled();
        game.press(GameHarness.LEFT);
        game.settled();
        assertEquals(1, game.getInt("shownAchievement"));
        assertTrue(shownText(), shownText().endsWith("(" + tilesTurned + "/5000)"));
    }

    @Test
    public void statisticsCountAPlayedLevel() {
        game.start().toMainMenu().startQuickPlay(1).play();
        game.winLevel();
        // savedValues[15] counts levels won; it is 1 right after the win.
        assertEquals(1, game.getInt("savedValues", 15));
        game.press(GameHarness.SOFT_LEFT);
        // UP from Resume wraps round to Quit, the last item, and SOFT_RIGHT confirms it.
        game.press(GameHarness.UP);
        game.press(GameHarness.FIRE); // quit
        game.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the menu", () -> !(Boolean) game.get("inGame"));
        game.press(GameHarness.SOFT_LEFT);
        game.toMainMenu();
        openAwards(2);
        assertEquals(22, game.screenId());
        assertTrue(shownText().contains("Levels won: 1"));
        // The statistics text is built from the stored values, so its tiles count must match
        // savedValues[16].
        assertTrue(shownText().contains("Tiles turned: " + game.getInt("savedValues", 16)));
    }

    @Test
    public void resetAdventureClearsItsProgressForGoodAndKeepsTheStatistics() {
        game.start().toMainMenu();
        // FIRE opens Adventure, then the first chapter and its first stage; the win sets
        // savedBytes[1] to 1.
        game.press(GameHarness.FIRE);
        game.settled();
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        game.play().winLevel();
        game.restart().toMainMenu();
        assertEquals(1, game.getInt("savedBytes", 1));
        // Item 3 of the main menu, then its item 2, asks to reset the adventure; SOFT_RIGHT
        // answers Yes.
        game.choose(3);
        game.choose(2); // Reset adventure
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, game.getInt("savedBytes", 1));
        game.restart().toMainMenu();
        // The cleared progress is already stored, while levels won in savedValues[15] survive the
        // reset.
        assertEquals(0, game.getInt("savedBytes", 1));
        assertEquals(1, game.getInt("savedValues", 15));
    }

    @Test
    public void resetAllDataClearsTheTablesTheSaveAndTheName() {
        game.start().toMainMenu();
        endGameWithScore(70000);
        enterAB();
        game.choose(3);
        game.choose(3); // Reset all data
        game.press(GameHarness.SOFT_RIGHT);
        // Resetting all data clears the statistics too, so tiles turned reads 0.
        assertEquals(0, game.getInt("savedValues", 16));
        game.press(GameHarness.SOFT_LEFT);
        game.toMainMenu();
        // the same score makes mode 1's table again, and the name offered is the default one
        endGameWithScore(70000);
        // The name entry again offers the default name, and SOFT_RIGHT accepts it unchanged.
        assertEquals("Wizzer", game.get("inputText"));
        game.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the menu", () -> !(Boolean) game.get("inGame"));
        game.press(GameHarness.SOFT_LEFT);
        game.toMainMenu();
        openAwards(1);
        game.settled();
        game.press(GameHarness.RIGHT);
        game.settled();
        // The earlier "AB" entry is gone from mode 1's table.
        assertFalse(shownText().contains("AB"));
    }

    @Test
    public void aLevelLeftUnfinishedResumesAtTheNextStart() {
        game.start().toMainMenu();
        ((byte[]) game.get("savedBytes"))[9] = 2; // mode 1: level 3 to continue
        game.choose(1);
        game.choose(0);
        // With a level to continue, quick-play mode 1 opens screen 13 first, where FIRE continues.
        assertEquals(13, game.screenId());
        game.press(GameHarness.FIRE); // Continue
        GameHarness.waitFor("the level", () -> (Boolean) game.get("inGame") && game.getInt("gameState") > 0);
        assertEquals(3, game.getInt("levelNumber"));
        // The restart comes in the middle of play, with no quit, and the game brings back mode 1's
        // level 3 by itself.
        game.restart();
        GameHarness.waitFor("the level again", () -> (Boolean) game.get("inGame") && game.getInt("gameState") > 0);
        assertEquals(1, game.getInt("gameMode"));
        assertEquals(3, game.getInt("levelNumber"));
    }
}
