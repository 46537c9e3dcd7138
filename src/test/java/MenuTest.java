/*
 * Exercises the menus by key presses on the running game and reads back selectedPosition, screenId
 * and the visible action ids: moving and going back, an option kept in the record store, a
 * scrolling text screen, the More games request handed to the emulator, and the exit confirmation.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MenuTest {
    GameHarness game = new GameHarness();

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void movesThroughAMenuOpensAnItemAndGoesBack() {
        game.start().toMainMenu();
        // DOWN selects item 1, and SOFT_RIGHT opens it as FIRE would, giving the quick-play list,
        // screen 17.
        game.press(GameHarness.DOWN);
        assertEquals(1, game.getInt("selectedPosition"));
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(17, game.screenId());
        // modes 2-4 are locked: DOWN skips them and comes round to mode 1
        game.press(GameHarness.DOWN);
        assertEquals(0, game.getInt("selectedPosition"));
        // SOFT_LEFT goes back one screen, and the main menu's cursor is still on item 1.
        game.press(GameHarness.SOFT_LEFT);
        assertEquals(0, game.screenId());
        assertEquals(1, game.getInt("selectedPosition"));
        // Options (a4) with FIRE: the hidden option a2 is not listed
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals(1, game.screenId());
        assertArrayEquals(new int[] {0, 1, 28, 7}, game.menuItems());
    }

    @Test
    public void anOptionToggledIsKeptInItsRecordStoreAcrossARestart() {
        game.start().toMainMenu();
        // Three DOWNs from item 0 reach the same item 3; option 0 reads 1 once that screen is
        // open, and the next FIRE turns it to 0.
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals(1, game.getInt("optionFlags", 0));
        game.press(GameHarness.FIRE);
        assertEquals(0, game.getInt("optionFlags", 0));
        // Both flags read 0 after the restart, so the turned-off value was stored and not reset to
        // the earlier 1.
        game.restart().toMainMenu();
        assertEquals(0, game.getInt("optionFlags", 0));
        assertEquals(0, game.getInt("optionFlags", 2));
    }

    @Test
    public void aTextScreenScrollsWhenLongerThanItsBox() {
        game.start().toMainMenu();
        // Four DOWNs reach item 4 (screen 5); its first FIRE opens the text screen, screen 4.
        for (int i = 0; i < 4; i++) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
        assertEquals(5, game.screenId());
        game.press(GameHarness.FIRE);
        assertEquals(4, game.screenId());
        // A maxScrollLine above zero means the text is longer than its box; each DOWN and UP moves
        // topLine by one line.
        assertTrue(game.getInt("maxScrollLine") > 0);
        game.press(GameHarness.DOWN);
        assertEquals(1, game.getInt("topLine"));
        game.press(GameHarness.UP);
        assertEquals(0, game.getInt("topLine"));
        game.press(GameHarness.SOFT_LEFT);
        assertEquals(5, game.screenId());
    }

    @Test
    public void moreGamesIsOfferedWithItsUrlAndHandsItToThePhone() throws IOException {
        // A temporary jad with the URL property is passed through --propertiesjad, and the menu
        // then lists eight actions.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("X-Mrg-GMG-URL: http://localhost/games\n");
        }
        List<String> messages = new ArrayList<>();
        // The emulator's messages are collected so the URL passed on to the phone can be seen.
        Message.addListener((level, title, text, error) -> messages.add(text));
        game.start("--propertiesjad", jad.getPath()).toMainMenu();
        assertArrayEquals(new int[] {8, 24, 25, 4, 3, 26, 14, 5}, game.menuItems());
        for (int i = 0; i < 6; i++) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
        GameHarness.waitFor("the request", () -> messages.toString().contains("http://localhost/games"));
        // After the platform request the game thread has ended.
        assertTrue(game.ended());
    }

    @Test
    public void exitAsksFirstAndEndsOnlyOnYes() {
        game.start().toMainMenu();
        // SOFT_LEFT on the main menu asks first; SOFT_LEFT in the question answers No and keeps
        // the game running on screen 0.
        game.press(GameHarness.SOFT_LEFT);
        assertTrue((Boolean) game.get("confirmOpen"));
        game.press(GameHarness.SOFT_LEFT);
        assertFalse((Boolean) game.get("confirmOpen"));
        assertEquals(0, game.screenId());
        assertFalse(game.ended());
        game.press(GameHarness.SOFT_LEFT);
        // SOFT_RIGHT answers Yes and ends the game thread.
        game.press(GameHarness.SOFT_RIGHT);
        assertTrue(game.ended());
    }
}
