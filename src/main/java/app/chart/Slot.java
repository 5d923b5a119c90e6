/*
 * Pairs an owner with an index and flag bits. EMPTY is a shared instance with no owner and a zero
 * index and zero flags.
 */
package app.chart;

public final class Slot {

    public static Slot EMPTY = new Slot(null, 0, false, 0);

    public SlotOwner owner;

    public int index;

    public int flags;

    public Slot(SlotOwner owner, int index, boolean whiteSpace, int flags) {
        this.owner = owner;
        this.index = index;
        this.flags = flags;
    }
}
