/*
 * Wraps a METAFILEPICT clipboard payload as raw bytes: the stream constructor skips two ints,
 * reads a length, skips two more ints and reads that many bytes, and writeTo writes a type header,
 * the name and the same layout back.
 */
package app.chart;

import app.render.BinaryReader;
import app.render.PdfContentWriter;
import app.render.ReadGuard;

public final class MetafilePictRecord extends ClipboardData {

    public byte[] data;

    public MetafilePictRecord(BinaryReader stream) {
        stream.readInt();
        stream.readInt();
        int length = stream.readInt() - 8;
        // Those 8 bytes are the two ints that follow the length field.
        stream.readInt();
        stream.readInt();
        ReadGuard.ensureAvailable(stream, length);
        this.data = stream.readBytes(length);
    }

    public MetafilePictRecord(byte[] data) {
        this.data = data;
    }

    @Override
    public void writeTo(PdfContentWriter content) {
        content.writeInt(1281);
        content.writeInt(5);
        RecordStrings.writeString(content, "METAFILEPICT");
        content.writeInt(0);
        content.writeInt(0);
        // Adds back the 8 bytes that reading subtracts.
        content.writeInt(this.data.length + 8);
        content.writeInt(0);
        content.writeInt(0);
        content.writeBytes(this.data);
    }
}
