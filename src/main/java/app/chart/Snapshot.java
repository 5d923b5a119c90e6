/*
 * Pairs an index with shape properties and can duplicate itself.
 */
package app.chart;

public final class Snapshot implements Cloneable {

    public int index;
    public ShapeProps state;

    public Snapshot(int index, ShapeProps state) {
        this.index = index;
        this.state = state;
    }

    public Snapshot copy() {
        Snapshot clone;
        try {
            clone = (Snapshot) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        // super.clone copies fields shallowly; state then gets its own copy, while a null state
        // stays null.
        if (this.state != null) {
            clone.state = this.state.copy();
        }
        return clone;
    }
}
