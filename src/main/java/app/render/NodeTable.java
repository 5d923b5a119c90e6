/*
 * Serializes a glyph outline as contour end indices, instruction bytes, one flag byte per node and
 * raw coordinates, and decodes a single coordinate delta from a reader.
 */
package app.render;

public final class NodeTable extends Glyph
{
    public byte[] instructions;

    /**
     * An empty glyph writes nothing. Otherwise the sections follow the header in a fixed order,
     * with every x value before any y value, so a reader must consume them in the same order.
     */
    @Override
    public final void write(final FontWriter writer) {
        if (this.isEmpty()) {
            return;
        }
        this.writeHeader(writer);
        for (int i = 0; i < this.nodes.length; ++i) {
            if (this.nodes[i].endOfContour) {
                // Each node that ends a contour writes its own index, so contours ending at nodes
                // 3 and 7 write 3 and then 7.
                writer.writeUShort(i);
            }
        }
        final int length = this.instructions.length;
        writer.writeUShort(length);
        ((OutputBuffer) writer.stream.output).write(this.instructions, 0, length);
        final int length2 = this.nodes.length;
        // Flags are unpacked, with one byte per node and no repeat runs: 1 when the node is on the
        // curve, else 0.
        final byte[] array = new byte[length2];
        for (int j = 0; j < this.nodes.length; ++j) {
            array[j] = (byte)(this.nodes[j].onCurve ? 1 : 0);
        }
        ((OutputBuffer) writer.stream.output).write(array, 0, length2);
        for (int k = 0; k < this.nodes.length; ++k) {
            writer.writeShort(this.nodes[k].x);
        }
        for (int l = 0; l < this.nodes.length; ++l) {
            writer.writeShort(this.nodes[l].y);
        }
    }
    
    /**
     * A short delta is an unsigned byte, negated unless isSameOrPositive is set, so 0xC8 with
     * false gives -200. Otherwise isSameOrPositive yields 0 without reading, and a false value
     * reads a signed 16-bit value.
     */
    public static short decodeDelta(final FontReader reader, final boolean isShort, final boolean isSameOrPositive) {
        if (isShort) {
            return (short)((reader.readByte() & 0xFF) * (isSameOrPositive ? 1 : -1));
        }
        if (isSameOrPositive) {
            return 0;
        }
        return reader.readShort();
    }

    public GlyphPoint[] nodes;
}
