/*
 * Table of 16-bit samples held as one short array per row, with the per-row offset added on every
 * get and set.
 */
package app.render;

public final class ShortTable2D extends SampleTable {
    public short[][] rows;
    public short[] loaded;

    public ShortTable2D(int width, int height) {
        super(2, width, height);
        rows = new short[height][];
        for (int i = 0; i < height; i++) {
            rows[i] = new short[width];
        }
        loaded = rows[0];
    }
    @Override
    public final int getFirst(int i) {
        return loaded[i];
    }

    @Override
    public final int getAt(int i, int j) {
        return rows[i][j + offsets[i]];
    }

    @Override
    public final void setAt(int i, int j, int value) {
        // Values are cut to 16 bits: 70000 is stored as 4464, and 40000 reads back as -25536.
        rows[i][j + offsets[i]] = (short) value;
    }
}
