/*
 * Holds two ints, set directly or read in order (first, then second) from a DataReader.
 */
package app.render;

public final class IntPair {
    public int first;
    public int second;

    public IntPair(int a, int b) {
        first = a;
        second = b;
    }

    public IntPair(DataReader stream) {
        first = stream.readInt();
        second = stream.readInt();
    }
}
