/*
 * Reads and writes a font entry of name, alternate name, charset and family in the same order both
 * ways; read needs a DataReader stream and write a PdfContentWriter stream.
 */
package app.chart;

import app.render.DataReader;
import app.render.PdfContentWriter;
import app.render.RecordFlags;

public final class FontRecord extends RecordBase
{
	public String name;
	public String altName;
	public int charset;
	public short family;

	@Override
	public final void read(RecordStream t)
	{
		t.readHeader();
		name = t.readString();
		altName = t.readString();
		charset = ((DataReader)t.stream).readInt();
		family = t.readShort();
	}

	@Override
	public final void write(RecordStream t)
	{
		t.beginRecord((short)22, recordKey);
		t.writeAttribute((short)62, RecordFlags.defaults(), recordKey);

		t.writeShort((short)14);
		byte[] nameBytes = t.getEncoding().getBytes(name);
		byte[] altNameBytes = t.getEncoding().getBytes(altName);

		// The length counts 14 fixed bytes plus the encoded names, e.g. 14 + 5 + 3 = 22 when the
		// names encode to 5 and 3 bytes.
		t.writeLength(14 + (nameBytes.length + altNameBytes.length));

		t.writeString(name);
		t.writeString(altName);

		int charsetValue = this.charset;
		((PdfContentWriter)t.stream).writeInt(charsetValue);

		t.writeShort(family);
	}

	public FontRecord(String key)
	{
		super(key);
	}
}
