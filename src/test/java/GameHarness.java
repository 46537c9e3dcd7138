import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet inside MicroEmulator (headless, in this JVM) on the phone stand-in of
 * stubs/device, presses the phone's keys on the game screen and reads GameScreen's static fields back.
 */
class GameHarness {
    /**
     * Raw key codes handed to the display as the phone's keys; the game must read them as the same
     * keys.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    MIDlet midlet;
    Object screen;

    /** Starts the MIDlet and waits until its game screen is shown; args are more MicroEmulator options. */
    GameHarness start(String... args) {
        // Four fixed options come first and the MIDlet class last; with no args the array has 5
        // slots and the class is at index 4.
        String[] all = new String[args.length + 5];
        all[0] = "--device";
        all[1] = "device/device.xml";
        all[2] = "--rms";
        // Record stores are held in memory, so a restart in this JVM finds whatever the game
        // saved.
        all[3] = "memory";
        System.arraycopy(args, 0, all, 4, args.length);
        all[all.length - 1] = "GameMidlet";
        Headless.main(all);
        // Before the first start, screen is null, so any GameScreen shown counts.
        return started(screen);
    }

    /** Kills the running MIDlet, as the phone would, and starts it again on the same record stores. */
    GameHarness restart() {
        // initMIDlet relaunches the MIDlet on the same record stores.
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started(screen);
    }

    /** Ends the game thread without a word to the MIDlet: nothing is saved that the game did not save itself. */
    void stop() {
        // Clears the static field that ended() reads; no save or exit code of the MIDlet runs.
        if (screen != null) {
            set("gameThread", null);
        }
    }

    private GameHarness started(Object before) {
        waitFor("the game screen", () -> {
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet == null || !midlet.getClass().getName().equals("GameMidlet")) {
                return false;
            }
            screen = Display.getDisplay(midlet).getCurrent();
            // The fields are static, so the old screen would still answer get(). Waiting for a
            // screen other than before makes a restart return only once the new one is shown.
            return screen != null && screen != before && screen.getClass().getName().equals("GameScreen");
        });
        return this;
    }

    /** Waits until the main menu (screen 0) is open. */
    GameHarness toMainMenu() {
        waitFor("the main menu", () -> (Boolean) get("dataLoaded") && screenId() == 0 && (Integer) get("visibleActionCount") > 0);
        sleep(150);
        return this;
    }

    /** From the main menu: opens Quick play and the menu of the mode (1..4), which starts a new game when there is
     * nothing to continue; waits for its board. */
    GameHarness startQuickPlay(int mode) {
        // Quick play is item 1 of the main menu, and mode 1 is item 0 of its list.
        choose(1);
        choose(mode - 1);
        waitFor("the game", () -> (Boolean) get("inGame") && getInt("gameState") > 0);
        return this;
    }

    /** Moves the open menu's cursor to its item at the index given and opens it with FIRE. */
    void choose(int index) {
        // At most 10 DOWN presses. If the index is never reached, for example because a locked
        // item is skipped, FIRE still opens whatever is selected.
        for (int n = 0; n < 10 && getInt("selectedPosition") != index; n++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Presses FIRE through the messages of a level start until play begins (state 5). */
    GameHarness play() {
        waitFor("play", () -> {
            // FIRE is pressed only while play has not begun, so polling stops as soon as state 5
            // is seen.
            if (getInt("gameState") == 5) {
                return true;
            }
            press(FIRE);
            return false;
        });
        return this;
    }

    /** The state or content (kind) of board cell i. */
    int tile(int i, String member) {
        try {
            // board is a static array of Tile; members are read by name, so these strings must
            // match Tile's fields.
            Object tile = Array.get(get("board"), i);
            Field f = tile.getClass().getDeclaredField(member);
            f.setAccessible(true);
            return f.getInt(tile);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a member of board cell i, as a level could have dealt it. */
    void setTile(int i, String member, int value) {
        try {
            Object tile = Array.get(get("board"), i);
            Field f = tile.getClass().getDeclaredField(member);
            f.setAccessible(true);
            f.setInt(tile, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the board cursor to cell i (along its column, then its row) and turns that tile with FIRE. */
    void pick(int i) {
        // Row is i / 7 and column i % 7: cell 41 is row 5, column 6. After at most 16 and 8
        // presses, FIRE is pressed whether or not the cursor got there.
        for (int n = 0; n < 16 && getInt("cursorRow") != i / 7; n++) {
            press(getInt("cursorRow") > i / 7 ? UP : DOWN);
        }
        for (int n = 0; n < 8 && getInt("cursorCol") != i % 7; n++) {
            press(getInt("cursorCol") > i % 7 ? LEFT : RIGHT);
        }
        press(FIRE);
    }

    /** Two face-down tiles, of the same colour or not. */
    int[] pair(boolean same) {
        // Searches from the highest-numbered cells down; both tiles must be face down (33).
        for (int i = 55; i >= 0; i--) {
            for (int j = i - 1; j >= 0; j--) {
                if (tile(i, "state") == 33 && tile(j, "state") == 33 && (tile(i, "kind") == tile(j, "kind")) == same) {
                    return new int[] {i, j};
                }
            }
        }
        throw new AssertionError("no pair on the board");
    }

    /** Wins the level being played: its last pair to go is turned up (mode 2, won on an empty board: the rest of the
     * board is cleared first); waits for the result (state 7, or 8 after a mode's last level). */
    void winLevel() {
        set("pairsLeft", 1);
        int[] pair = pair(true);
        // Emptying every other cell makes turning up this pair leave mode 2's board empty.
        if (getInt("gameMode") == 2) {
            for (int i = 0; i < 56; i++) {
                if (i != pair[0] && i != pair[1]) {
                    setTile(i, "state", 1);
                }
            }
        }
        pick(pair[0]);
        pick(pair[1]);
        waitFor("the level result", () -> getInt("gameState") == 7 || getInt("gameState") == 8);
    }

    /** Brings in rows with Next until one is due while the top row is full: the level is lost. */
    void loseLevel() {
        waitFor("game over", () -> {
            // Next is pressed only during play (state 5); in any other state the loop just polls
            // until game over with message 54.
            if (getInt("gameState") == 5) {
                press(SOFT_RIGHT);
            }
            return getInt("gameState") == 9 && getInt("messageId") == 54;
        });
    }

    /** Presses FIRE through the game's messages until the one wanted is shown, its box open. */
    void untilMessage(int id) {
        waitFor("message " + id, () -> {
            if ((Boolean) get("panelOpening")) {
                return false; // the box is opening: a key now would only open it at once
            }
            if (getInt("messageId") == id) {
                return true;
            }
            press(FIRE);
            return false;
        });
    }

    /** Waits until a page of the chapter, stage, award or score screens has slid in: only then do keys turn pages. */
    void settled() {
        waitFor("the page", () -> getInt("pageSlideState") == 2 && getInt("pageSlidePhase") == 2);
    }

    /** Presses and releases a key of the phone, through the display as the phone hands it on; each event is
     * awaited until the game thread has taken it, as a player's slower fingers would give it time to. */
    void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        taken();
        // A press can end the MIDlet, for example Exit; then there is no release to send.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            display.keyReleased(keyCode);
            taken();
        }
    }

    private void taken() {
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            return; // the key ended the MIDlet
        }
        boolean[] delivered = {false};
        // delivered turns true only once the event thread has run past the key event, and
        // keyQueueLength 0 then shows the game thread has taken it.
        Display.getDisplay(midlet).callSerially(() -> delivered[0] = true);
        waitFor("the key to be taken", () -> delivered[0] && getInt("keyQueueLength") == 0);
        sleep(30);
    }

    /** The open menu screen's id, or -1 when none is open. */
    int screenId() {
        int depth = (Integer) get("screenDepth");
        return depth < 0 ? -1 : ((int[]) get("screenStack"))[depth];
    }

    /** Action ids of the open menu's visible items. */
    int[] menuItems() {
        int[] items = new int[(Integer) get("visibleActionCount")];
        System.arraycopy(get("visibleActions"), 0, items, 0, items.length);
        return items;
    }

    Object get(String field) {
        try {
            Field f = screen.getClass().getDeclaredField(field);
            f.setAccessible(true);
            // get(null) works because these are static fields of GameScreen.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int getInt(String field) {
        return ((Number) get(field)).intValue();
    }

    void set(String field, Object value) {
        try {
            Field f = screen.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** True once the MIDlet has ended its game thread (exit, or a platform request that needs it to leave). */
    boolean ended() {
        return get("gameThread") == null;
    }

    int getInt(String field, int index) {
        return ((Number) Array.get(get(field), index)).intValue();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) {
        // Each wait gives up after 10 s, polling every 20 ms. The timeout's AssertionError is an
        // Error, so the catch below does not wrap it; exceptions from the condition, such as a
        // failed cast, become assertion failures.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
