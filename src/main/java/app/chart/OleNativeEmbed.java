/*
 * Holds an embedded native OLE payload read as an int length followed by that many bytes, and
 * writes it back in the same length-prefixed form.
 */
package app.chart;

import app.render.OleStreamEntry;
import app.render.PdfContentWriter;
import app.render.WpRead;

public final class OleNativeEmbed
        extends OleStreamEntry
{
    public byte[] oleData;


    public OleNativeEmbed(WpRead wpRead) {
        super(6);
        this.oleData = wpRead.readBytes(wpRead.readInt());
    }


    @Override
    public final String getClassName() { return "\001Ole10Native"; }


    @Override
    public final void writeTo(PdfContentWriter pdfContentWriter) {
        pdfContentWriter.writeInt(this.oleData.length);
        pdfContentWriter.writeBytes(this.oleData);
    }
}
