/** One element of the current screen (sprites[], drawn in drawOrder). */
final class Sprite {
    int kind;              // 0 = drawn by drawScreenItems
    int id;                // what the element is: prev, next, panel, level, ...
    int index;
    int anchor;
    int align;
    int x;
    int y;
    int width;
    int height;
    String label;
    int actionFlags;       // &1: run the id's action on event 1
    boolean marked;
    int[] data;
    int baseX;
    int baseY;
    int[] stateTimes;      // [event - 1] = time of that event
    int state;             // -1 or last event
    int stateTime;
    boolean enabled;
    boolean selectable;
    boolean visible;
    boolean pinned;
    boolean fixed;         // not scrolled, not part of the content bounds
}
