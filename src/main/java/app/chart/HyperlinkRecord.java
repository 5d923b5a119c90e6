/*
 * Reads and writes a hyperlink stream record holding an address, a location and a frame target,
 * chosen by bit flags after a 16-byte identifier and a version of 2. Reading walks the optional
 * fields in flag order and takes the address from a plain string, a URL moniker or an item
 * moniker. Writing emits the same layout and patches the flags in afterwards. The text-based
 * constructor serializes once to learn the record size, which read later uses to place the stream
 * past the record.
 */
package app.chart;

import app.render.ByteArrays;
import app.render.DecodeParams;
import app.render.MemoryStream;
import app.render.PdfContentWriter;
import app.render.StringFormat;
import app.render.StringUtil;
import app.render.TextEncoding;
import app.render.WpRead;
import app.render.YpRead;

public final class HyperlinkRecord extends StreamRecord {
    /**
     * Sixteen-byte identifiers that are compared against, or written as, the moniker type that
     * precedes an address.
     */
    public static byte[] FILE_MONIKER_ID = new byte[] { -48, -55, -22, 121, -7, -70, -50, 17, -116, -126, 0, -86, 0, 75, -87, 11 };
    public static byte[] URL_MONIKER_ID = new byte[] { -32, -55, -22, 121, -7, -70, -50, 17, -116, -126, 0, -86, 0, 75, -87, 11 };
    public static byte[] ITEM_MONIKER_ID = new byte[] { 3, 3, 0, 0, 0, 0, 0, 0, -64, 0, 0, 0, 0, 0, 0, 70 };

    public String address;
    public String location;
    public String frameTarget;

    public HyperlinkRecord(int type, int flags) { super(type, flags); }


    public HyperlinkRecord(int type, String address, String location, String frameTarget) {
        super(type, 0);
        this.address = address;
        this.location = location;
        this.frameTarget = frameTarget;
        MemoryStream memoryStream = new MemoryStream(0);
        PdfContentWriter pdfContentWriter = new PdfContentWriter(memoryStream, 17);
        write(pdfContentWriter);
        this.size = (int)memoryStream.getPosition();
    }


    @Override
    public final void read(WpRead wpRead) {
        int start = (int)wpRead.stream.getPosition();
        try {
            readHyperlinkData(wpRead);
        } finally {
            // The finally block moves the stream to start plus size, so the next record is read
            // from the right place even when parsing stops early, skips fields or throws.
            wpRead.stream.setPosition((start + this.size));
        }
    }


    public final void readHyperlinkData(WpRead wpRead) {
        if (this.size == 0) {
            return;
        }
        wpRead.readBytes(16);
        // Any version other than 2 leaves the fields as they were.
        if (wpRead.readInt() != 2) {

            return;
        }
        int flags = wpRead.readInt();
        if ((flags & 0x10) != 0) {
            // These lengths count two-byte characters, so a length of 5 reads 10 bytes; this first
            // string is read and dropped.
            StreamText.readString(wpRead, (wpRead.readInt() * 2));
        }
        if ((flags & 0x80) != 0) {
            this.frameTarget = StreamText.readString(wpRead, (wpRead.readInt() * 2));
        }
        if ((flags & 0x1) != 0) {
            String str;
            if ((flags & 0x100) != 0) {
                str = StreamText.readString(wpRead, (wpRead.readInt() * 2));
            } else {
                byte[] monikerId = wpRead.readBytes(16);
                boolean isUrl = ByteArrays.equal(monikerId, URL_MONIKER_ID);
                if (isUrl) {
                    // A URL moniker gives its length in bytes and is cut at its first zero
                    // character.
                    str = StreamText.readString(wpRead, wpRead.readInt());
                    int end = str.indexOf('\000');
                    if (end >= 0) {
                        str = str.substring(0, (0 + end));
                    }
                } else {
                    boolean isItem = ByteArrays.equal(monikerId, ITEM_MONIKER_ID);
                    if (isItem) {
                        wpRead.readShort();
                        int length = wpRead.readInt();
                        // Item moniker layout: a byte path whose length includes a terminating
                        // zero, then five skipped ints, then an optional Unicode path that
                        // replaces it when its block length is positive.
                        if (length == 0) {
                            str = "";
                        } else {
                            byte[] pathBytes = wpRead.readBytes(length);
                            // The last byte is the terminating zero.
                            String path = new String(Encodings.getDefault(false).getChars(pathBytes, 0, (length - 1)));
                            str = path;
                        }
                        wpRead.readShort();
                        wpRead.readShort();
                        for (int j = 0; j < 5; j++) {
                            wpRead.readInt();
                        }
                        if (wpRead.readInt() > 0) {
                            int unicodeLength = wpRead.readInt();
                            wpRead.readShort();
                            byte[] unicodeBytes = wpRead.readBytes(unicodeLength);
                            TextEncoding unicode = TextEncoding.getUnicode();
                            str = unicode.getString(unicodeBytes);
                        }
                    } else {
                        throw new IllegalStateException(StringFormat.format("Unknown hyperlink format. Moniker GUID is {0}.",
                                (new Object[] { (new YpRead(monikerId)).toString() })));
                    }
                }
            }
            this.address = str;
        }
        if ((flags & 0x8) != 0) {
            this.location = StreamText.readString(wpRead, (wpRead.readInt() * 2));
        }
        // Flags 0x20 and 0x40 carry 16 and 8 bytes that are skipped.
        if ((flags & 0x20) != 0) {
            wpRead.readBytes(16);
        }
        if ((flags & 0x40) != 0) {
            wpRead.readBytes(8);
        }
    }


    @Override
    public final void write(PdfContentWriter writer) {
        PdfContentWriter pdfContentWriter = writer;
        DecodeParams decodeParams = (DecodeParams) writer.output;
        // The file moniker identifier fills the 16 bytes the reader skips, followed by version 2
        // and a zero placeholder for the flags.
        byte[] monikerId = FILE_MONIKER_ID;
        decodeParams.write(monikerId, 0, monikerId.length);
        pdfContentWriter.writeInt(2);
        int flagsPosition = (int)pdfContentWriter.getStream().getPosition();
        pdfContentWriter.writeInt(0);
        int flags = 0;
        if (StringUtil.isNotEmpty(this.frameTarget)) {
            UnicodeWriter.writeString(this.frameTarget, pdfContentWriter);
            flags = 0 | 0x80;
        }
        if (StringUtil.isNotEmpty(this.address)) {
            byte[] urlId = URL_MONIKER_ID;
            decodeParams = (DecodeParams) writer.output;
            decodeParams.write(urlId, 0, urlId.length);
            String str = this.address;
            // The byte length counts one extra character, so "ab" writes 6, and the reader trims
            // at the first zero. Flags 0x1|0x2 send the address down the moniker branch on reading
            // because 0x100 stays clear.
            pdfContentWriter.writeInt(((str.length() + 1) * 2));
            UnicodeWriter.writeChars(str, pdfContentWriter);
            flags = flags | 0x1 | 0x2;
        }
        if (StringUtil.isNotEmpty(this.location)) {
            UnicodeWriter.writeString(this.location, pdfContentWriter);
            flags |= 0x8;
        }
        // Go back and fill in the flags once they are known.
        int endPosition = (int)pdfContentWriter.getStream().getPosition();
        pdfContentWriter.getStream().setPosition(flagsPosition);
        pdfContentWriter.writeInt(flags);
        pdfContentWriter.getStream().setPosition(endPosition);
    }
}
