/*
 * Registers the UTF-7 encoding under code page 65000 with its codec.
 */
package app.render;

public final class Utf7Encoding extends CodecEncoding {
    public Utf7Encoding() {
        super(new CodePageInfo(65000, "utf-7", "utf-7", "utf-7", "utf-7", 1200), new Utf7Codec());
    }
}
