import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet inside MicroEmulator (headless, in this JVM) on the phone stand-in of
 * stubs/device, presses the phone's keys on the game screen and reads GameScreen's static fields back.
 */
class GameHarness {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    MIDlet midlet;
    Object screen;

    /** Starts the MIDlet and waits until its game screen is shown; args are more MicroEmulator options. */
    GameHarness start(String... args) {
        String[] all = new String[args.length + 5];
        all[0] = "--device";
        all[1] = "device/device.xml";
        all[2] = "--rms";
        all[3] = "memory";
        System.arraycopy(args, 0, all, 4, args.length);
        all[all.length - 1] = "GameMidlet";
        Headless.main(all);
        return started(null);
    }

    /** Kills the running MIDlet, as the phone would, and starts it again on the same record stores. */
    GameHarness restart() {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started(screen);
    }

    /** Ends the game thread without a word to the MIDlet: nothing is saved that the game did not save itself. */
    void stop() {
        if (screen != null) {
            set("gameThread", null);
        }
    }

    private GameHarness started(Object before) {
        waitFor("the game screen", () -> {
            midlet = MIDletBridge.getCurrentMIDlet();
            screen = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            return screen != null && screen != before && screen.getClass().getName().equals("GameScreen");
        });
        return this;
    }

    /** Waits until the main menu (screen 0) is open. */
    GameHarness toMainMenu() {
        waitFor("the main menu", () -> (Boolean) get("dataLoaded") && screenId() == 0 && (Integer) get("fadeLevel") > 0);
        sleep(150);
        return this;
    }

    void press(int keyCode) {
        call("keyPressed", keyCode);
        sleep(60);
        call("keyReleased", keyCode);
        sleep(120);
    }

    void call(String method, int key) {
        try {
            Method m = screen.getClass().getMethod(method, int.class);
            m.invoke(screen, key);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The open menu screen's id, or -1 when none is open. */
    int screenId() {
        int depth = (Integer) get("screenIndex");
        return depth < 0 ? -1 : ((int[]) get("counts"))[depth];
    }

    /** Action ids of the open menu's visible items. */
    int[] menuItems() {
        int[] items = new int[(Integer) get("fadeLevel")];
        System.arraycopy(get("digitCounts"), 0, items, 0, items.length);
        return items;
    }

    Object get(String field) {
        try {
            Field f = screen.getClass().getDeclaredField(field);
            f.setAccessible(true);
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
