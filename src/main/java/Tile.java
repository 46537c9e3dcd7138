/** One board cell: board[56] (7 x 8) and incomingCells[7]. */
final class Tile {
    /**
     * The tests find a tile's members by these names through reflection, so renaming one breaks
     * them.
     */
    int kind;            // content: 0 none, 1..8 colour, 101..108 item, 201..205 collectible, 501 blocker
    boolean selectable;  // false while a queued change is pending
    /**
     * The tests take 1 as an empty cell and 33 as a face-down tile that can be picked.
     */
    int state;           // state: 1 empty, 4 falling, 5 rising, 21/22 flipping, 31 up, 33 down, 101/102 item, 103 clearing
    int startTime;       // time the state was set
    int shakeDuration;   // shake duration
    int shakeStart;      // shake start time
    int queuedState;     // 0 = none; applied at queueStart + queueDelay
    int queueDelay;
    int queueStart;
    int frameIndex;
    int frameTime;
    int savedState;      // state restored after falling / rising
    int iconIndex;       // image drawn
    int offsetX;         // drawn offset
    int offsetY;         // drawn offset
    int fallDistanceX;   // x twin of fallDistance
    int fallDistance;    // fall amplitude
    int shakeX;
    int shakeY;
}
