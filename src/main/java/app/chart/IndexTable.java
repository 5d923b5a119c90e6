/*
 * Holds parallel arrays of integer keys and values. They are either read from a binary table (a
 * version, a count and key/value pairs) or allocated empty at a given size.
 */
package app.chart;

import app.render.DataReader;

public final class IndexTable {
    public int version;
    public int[] keys;
    public int[] values;

    public IndexTable(DataReader reader) {
        this.version = reader.readUnsignedShort() & 0xFFFF;

        int count = reader.readUnsignedShort() & 0xFFFF;

        this.keys = new int[count];

        this.values = new int[count];

        // A 16-bit field between the count and the pairs is read and discarded so that the pairs
        // start at the right position.
        reader.readUnsignedShort();

        for (int i = 0; i < count; i++) {
            this.keys[i] = reader.readInt();
            this.values[i] = reader.readInt();
        }
    }

    public IndexTable(int version, int size) {
        this.version = version;
        this.keys = new int[size];
        this.values = new int[size];
    }
}
