/*
 * Reads text from a byte stream by decoding it in chunks. fillBuffer reads up to 1024 bytes,
 * strips a matching preamble or a recognized byte-order mark (which may replace the encoding and
 * decoder), and decodes into charBuffer. readLine, readToEnd and peek consume the window between
 * charStart and charEnd and call fillBuffer when it is empty. Each fill discards that window and
 * starts a new one at index 0. After close, those three methods throw IllegalStateException.
 */
package app.render;

public class StreamReader extends TextReader {
    /**
     * True while the start of the stream is still being compared with the encoding's preamble;
     * bytePos counts the preamble bytes matched so far.
     */
    public boolean preambleMatched;
    public boolean detectPreamble;
    public boolean endOfStream;
    public byte[] preamble;
    public DecodeParams stream;
    public Encoding encoding;
    public Decoder decoder;
    public byte[] byteBuffer;
    public char[] charBuffer;
    /**
     * Unread characters are charBuffer from charStart up to, but not including, charEnd.
     */
    public int charStart;
    public int charEnd;
    /**
     * Number of valid bytes at the front of byteBuffer.
     */
    public int byteCount;
    public int bytePos;

    public StreamReader() {
    }

    public StreamReader(DecodeParams stream) {
        this(stream, Encoding.getUtf8(), true);
    }

    public StreamReader(DecodeParams stream, Encoding encoding, boolean detectEncodingFromByteOrderMarks) {
        if (stream == null || encoding == null) {
            throw new NullPointerException(stream == null ? "stream" : "encoding");
        }
        this.stream = stream;
        this.encoding = encoding;
        decoder = encoding.getDecoder();
        byteBuffer = new byte[1024]; // 1k byte buffer for streams
        // Sized for the most characters the encoding can produce from the buffer plus two bytes.
        charBuffer = new char[encoding.getMaxCharCount(1026)]; // byteBuffer.length + 2
        byteCount = 0;
        bytePos = 0;
        detectPreamble = true;
        preamble = encoding.getPreamble();
        // Matching is attempted only when the encoding has a preamble.
        preambleMatched = preamble.length > 0;
        endOfStream = false;
    }

    @Override
    public final void close() {
        // Fields are cleared even if closing the stream throws; a second close finds stream null
        // and does nothing.
        try {
            if (stream != null)
                stream.close();
        } finally {
            if (stream != null) {
                stream = null;
                encoding = null;
                decoder = null;
                byteBuffer = null;
                charBuffer = null;
                charStart = 0;
                charEnd = 0;
            }
        }
    }

    @Override
    public final String readToEnd() {
        if (stream == null)
            throw new IllegalStateException("StreamReader Closed");
        // Appends the unread window, marks it consumed, and refills until a fill decodes nothing.
        StringBuilder builder = new StringBuilder(charEnd - charStart);
        do {
            builder.append(charBuffer, charStart, charEnd - charStart);
            charStart = charEnd;
            fillBuffer();
        } while (charEnd > 0);
        return builder.toString();
    }

    @Override
    public final String readLine() {
        if (stream == null)
            throw new IllegalStateException("StreamReader Closed");

        StringBuilder builder = null;

        // Returns null only when nothing is buffered and no more characters can be decoded.
        if (charStart == charEnd)
            if (fillBuffer() == 0) return null;

        search:
        for (;;) {
            int ip = charStart;
            char c;

            while (true) {
                c = charBuffer[ip];

                if (c == '\r' || c == '\n')
                    break;

                ++ip;
                // The window ended before a line break, so the partial line is saved and the
                // search continues in the next fill. If the stream has ended, the text without a
                // terminator is returned.
                if (ip >= charEnd) {
                    int len = charEnd - charStart;
                    if (builder == null)
                        builder = new StringBuilder(len + 80);
                    builder.append(charBuffer, charStart, len);

                    if (fillBuffer() <= 0)
                        return builder.toString();

                    // retry character search
                    continue search;
                }
            }

            String line;
            if (builder != null) {
                line = builder.append(charBuffer, charStart, ip - charStart).toString();
            } else {
                line = new String(charBuffer, charStart, ip - charStart);
            }

            // Skips the break, and a CR followed by LF consumes both. This holds even when the LF
            // starts the next fill, in which case fillBuffer has reset charStart to 0. For
            // example, "a\r\nb" yields "a" then "b".
            charStart = ++ip;
            if (c == '\r' && (charStart < charEnd || fillBuffer() > 0) && charBuffer[charStart] == '\n')
                charStart++;

            return line;
        }
    }

    @Override
    public final int peek() {
        if (stream == null)
            throw new IllegalStateException("StreamReader Closed");
        // endOfStream lets a known end return -1 without another read; peek never advances
        // charStart.
        if (charStart == charEnd && (endOfStream || fillBuffer() == 0))
            return -1;
        return charBuffer[charStart];
    }

    public final int fillBuffer() {
        // Unread characters are dropped, so callers only refill an empty window. The byte count
        // carries over only while preamble bytes are still being matched.
        charEnd = charStart = 0;
        if (!preambleMatched) byteCount = 0;

        // Loops until at least one character is decoded or a read returns 0.
        do {
            if (preambleMatched) {
                int n = stream.read(byteBuffer, bytePos, byteBuffer.length - bytePos);
                if (n == 0) {
                    // The kept preamble bytes are decoded once, then dropped, so a later fill does
                    // not decode them again.
                    if (byteCount > 0) {
                        charEnd += decoder.getChars(byteBuffer, 0, byteCount, charBuffer, charEnd);
                        bytePos = byteCount = 0;
                    }
                    return charEnd;
                }
                byteCount += n;
            } else if ((byteCount = stream.read(byteBuffer, 0, byteBuffer.length)) == 0)
                return charEnd;

            // A read shorter than the buffer marks the end of the stream for peek.
            endOfStream = byteCount < byteBuffer.length;

            if (preambleMatched) {
                int len = byteCount > preamble.length ? preamble.length : byteCount;

                // Compares bytes from bytePos up to the smaller of byteCount and the preamble
                // length. A mismatch stops matching and leaves all bytes for decoding. A full
                // match removes the preamble and also turns off byte-order-mark detection.
                for (int i = 0, remain = len - bytePos; i < remain; i++) {
                    if (byteBuffer[bytePos] != preamble[bytePos]) {
                        bytePos = 0;
                        preambleMatched = false;
                        break;
                    } else {
                        bytePos++;
                    }
                }

                if (preambleMatched && bytePos == preamble.length) {
                    skipBytes(preamble.length);
                    bytePos = 0;
                    preambleMatched = false;
                    detectPreamble = false;
                }
            }

            if (!preambleMatched) {
                // Detection runs on the first fill with at least two bytes. Only a fill of exactly
                // two unrecognized bytes re-arms it, since the longer signatures need more bytes.
                if (detectPreamble && byteCount >= 2) {
                    boolean updateEncoding = false;

                    if (byteCount >= 2) {
                        detectPreamble = false;
                    }

                    boolean isStreaming = true;
                    if (byteBuffer[0] == (byte) 0xFE && byteBuffer[1] == (byte) 0xFF) {
                        // [FE FF], big-endian UTF-16 BOM
                        encoding = new BigEndianUnicodeEncoding(isStreaming);
                        skipBytes(2);
                        updateEncoding = true;
                    } else if (byteBuffer[0] == (byte) 0xFF && byteBuffer[1] == (byte) 0xFE) {
                        // [FF FE 00 00] can be either a UTF-32 BOM or a UTF-16 BOM followed by a NULL char
                        if (byteCount >= 4 && byteBuffer[2] == 0 && byteBuffer[3] == 0) {
                            encoding = new Utf32Encoding(isStreaming);
                            skipBytes(4);
                        } else {
                            encoding = new UnicodeEncoding(isStreaming);
                            skipBytes(2);
                        }
                        updateEncoding = true;
                    } else if (byteCount >= 3 && byteBuffer[0] == (byte) 0xEF && byteBuffer[1] == (byte) 0xBB && byteBuffer[2] == (byte) 0xBF) {
                        encoding = Encoding.getUtf8();
                        skipBytes(3);
                        updateEncoding = true;
                    } else if (byteCount >= 4 && byteBuffer[0] == 0 && byteBuffer[1] == 0 && byteBuffer[2] == (byte) 0xFE && byteBuffer[3] == (byte) 0xFF) {
                        encoding = new BigEndianUtf32Encoding(isStreaming);
                        skipBytes(4);
                        updateEncoding = true;
                    } else if (byteCount >= 5 && byteBuffer[0] == 0x2B && byteBuffer[1] == 0x2F && byteBuffer[2] == 0x76 &&
                            byteBuffer[3] == 0x38 && byteBuffer[4] == 0x2D) {
                        // For this five-byte signature the encoding is replaced only if its code
                        // page differs, but the signature is skipped either way.
                        if (encoding.info.codePage != 65000) {
                            encoding = Encoding.getEncoding(65000);
                            updateEncoding = true;
                        }
                        skipBytes(5);
                    } else if (byteCount == 2) {
                        detectPreamble = true;
                    }

                    // A new encoding needs a new decoder and a char buffer sized for its own
                    // maximum output.
                    if (updateEncoding) {
                        decoder = encoding.getDecoder();
                        charBuffer = new char[encoding.getMaxCharCount(byteBuffer.length + 2)];
                    }
                }

                charEnd += decoder.getChars(byteBuffer, 0, byteCount, charBuffer, charEnd);
            }
        } while (charEnd == 0);

        return charEnd;
    }

    /**
     * Drops the first n bytes by shifting the rest down. For example, byteCount 10 and n 3 move
     * bytes 3..9 to 0..6 and leave a count of 7. n must not exceed byteCount, or the copy length
     * is negative and System.arraycopy throws.
     */
    public final void skipBytes(int n) {
        System.arraycopy(byteBuffer, n, byteBuffer, 0, byteCount - n);
        byteCount -= n;
    }
}
