/** An element of slots[]. */
final class Slot {
}
