/*
 * Reads a Palm-database ebook and, through other constructors, moves a layout rectangle clear of
 * sibling rectangles. The constructor chosen decides the role, and the untyped fields are cast to
 * match that role. For import, readDocument calls openStreams to load the database and header and
 * run initializeDecoder. It then loads Huffman tables only for compression 17480, decompresses
 * every text record and hands the bytes to appendText, then sets metadata and the cover. For
 * layout, snapToBoundary builds a resolver, calls init and calls advanceMarker repeatedly, feeding
 * each packed (x, y) position back in, until a StopFlag reports stopped.
 */
package app.chart;

import app.render.BinaryReader;
import app.render.BookHeader;
import app.render.ByteStream;
import app.render.DecodeParams;
import app.render.ElementStack;
import app.render.ExthRecord;
import app.render.PackedPoint;
import app.render.PalmDatabase;
import app.render.Rect3;
import app.render.StringUtil;
import app.render.TextDecoder;
import app.util.StopFlag;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class BookDecoder implements DocumentImporter, PositionScanner {
    /**
     * Shared slots whose real types depend on the role. For import they hold ImportContext,
     * ZipStreamReader, PalmDatabase, ZipLocalHeader and ElementStack or HuffCdicDecoder. For
     * layout they hold LayoutItem, the item's own Rect3, a list of sibling Rect3s, a bounds Span
     * and a slot Span.
     */
    public Object context, range, source, header, state;

    public BookDecoder(ImportContext reader, DataSource rootItem, final RecordStore decompressor, BookHeader header) {
        // state starts as an ElementStack; readEncodingTables replaces it with a HuffCdicDecoder
        // when Huffman compression is used.
        this.state = new ElementStack<>();
        this.context = reader;
        this.range = rootItem;
        this.source = decompressor;
        this.header = header;
    }

    @Override
    public void readDocument() throws ImportException {
        openStreams();

        // Encryption 0 goes on, 1 and 2 raise ImportException with code 1, and any other value
        // raises IllegalStateException before any text is read.
        final int encType = ((ZipLocalHeader) header).encryption;
        if (encType == 0) {
            // No encryption.
        } else if (encType == 1) {
            throw new ImportException("Old MobiPocket encryption is not yet supported.", 1);
        } else if (encType == 2) {
            throw new ImportException("MobiPocket encryption is not yet supported.", 1);
        } else
            throw new IllegalStateException("Unknown encryption.");

        // The tables must be built here, before decompressRecords, because its 17480 case casts
        // state to HuffCdicDecoder.
        if (((ZipLocalHeader) header).compression == 17480)
            readEncodingTables();

        // The caller's title and importer are saved so that appendText runs with an empty title
        // and this decoder as importer; the finally block restores them even when decoding throws.
        final String parentTitle = ((ImportContext) context).title;
        final DocumentImporter parentLinkTarget = ((ImportContext) context).importer;

        try {
            ((ImportContext) context).title = "";
            ((ImportContext) context).importer = this;

            final byte[] text = decompressRecords();

            appendText(text);
        } finally {
            ((ImportContext) context).title = parentTitle;
            ((ImportContext) context).importer = parentLinkTarget;
        }

        // Metadata and the cover are applied only after the text has been appended successfully.
        setAuthor();
        setDescription();

        insertCoverImage();
    }

    /**
     * Author comes from the EXTH record that findExth returns for type 100; nothing is written
     * unless the decoded text passes StringUtil.hasText.
     */
    public void setAuthor() {
        final TextDecoder strings = ((ZipLocalHeader) header).textDecoder;

        String author = "";
        if (((ZipLocalHeader) header).exthRecords != null) {
            final ExthRecord exthAuthor = ((ZipLocalHeader) header).findExth(100);
            if (exthAuthor != null)
                author = strings.decode(exthAuthor.data);
        }

        if (StringUtil.hasText(author))
            ((ImportContext) context).metadata.getField("Author").setValue(author);
    }

    /**
     * Every EXTH record of type 103 is decoded in list order and joined with newlines, so records
     * "A" and "B" give "A\nB".
     */
    public void setDescription() {
        final TextDecoder strings = ((ZipLocalHeader) header).textDecoder;

        String description = "";
        if (((ZipLocalHeader) header).exthRecords != null) {
            final StringBuilder descBuilder = new StringBuilder();
            for (final ExthRecord exthEntry : ((ZipLocalHeader) header).exthRecords) {
                if (exthEntry.type == 103) {
                    if (descBuilder.length() > 0)
                        descBuilder.append('\n');
                    descBuilder.append(strings.decode(exthEntry.data));
                }
            }
            description = descBuilder.toString();
        }

        if (StringUtil.hasText(description))
            ((ImportContext) context).metadata.setDescription(description);
    }

    /**
     * EXTH type 201 supplies the record index of the cover; a missing record, no EXTH list or a
     * negative value gives -1 and no image is inserted.
     */
    public void insertCoverImage() {
        final int imgRecIndex;
        if (((ZipLocalHeader) header).exthRecords != null) {
            final ExthRecord exthCoverOffset = ((ZipLocalHeader) header).findExth(201);
            if (exthCoverOffset != null) {
                final int coverOffset = exthCoverOffset.intValue();
                if (coverOffset < 0)
                    imgRecIndex = -1;
                else
                    imgRecIndex = coverOffset;
            } else
                imgRecIndex = -1;
        } else
            imgRecIndex = -1;

        if (imgRecIndex == -1)
            return;

        final ImageInserter imgInserter = new ImageInserter((ImportContext) context);

        // The index goes unchanged to the subclass's getRecordBytes, which resolves it to image
        // bytes.
        imgInserter.setImageData(getRecordBytes(imgRecIndex));
        imgInserter.insert(1, true);
    }

    public byte[] decompressRecords() {
        final ByteStream output = new ByteStream(0);

        // Text records follow the header record, so record i is read from firstRecord + 1 + i;
        // each is trimmed of trailing entries before decoding.
        for (int recordIndex = 0; recordIndex < ((ZipLocalHeader) header).textRecordCount; recordIndex++) {
            final byte[] recText = ((PalmDatabase) source).readRecord((ZipStreamReader) range,
                ((ZipLocalHeader) header).firstRecord + 1 + recordIndex);

            final int dataLength = trailingLength(recText);

            switch (((ZipLocalHeader) header).compression) {
            // Compression 1 copies the trimmed bytes as they are; a compression value not handled
            // by any case adds nothing for the record.
            case 1: {
                output.write(recText, 0, dataLength);
                break;
            }
            case 2: {
                // PalmDoc LZ77 compression.
                final int recEnd = Math.min(Math.max(dataLength, 0), recText.length);
                if (recEnd == 0)
                    break;

                final Lz77Buffer lz77DecompOut = new Lz77Buffer();

                int j = 0;
                while (j < recEnd) {
                    byte cmd = recText[j++];
                    // A zero byte is emitted as a literal zero.
                    if (cmd == 0)
                        lz77DecompOut.append(cmd);
                    else if ((cmd & 0xFF) <= 8) {
                        // Values 1 to 8 mean that many raw bytes follow and are copied as they
                        // are.
                        int key = cmd & 0xFF;
                        lz77DecompOut.copyFrom(recText, recEnd, j, key);
                        j += key;
                    } else if ((cmd & 0xFF) >= 0x80 && (cmd & 0xFF) <= 0xBF) {
                        if (j < recEnd) {
                            // The two bytes form a 14-bit reference: bits 3-13 give the distance
                            // back and the low 3 bits plus 3 give the length. For example, 0x80
                            // 0x2B gives ref 43, distance 5 and length 6. A command cut off by the
                            // end of the record is dropped.
                            int ref = ((cmd & 0x3F) << 8) | (recText[j++] & 0xFF);
                            int key = lz77DecompOut.length - ((ref & 0x3FF8) >> 3);
                            int key2 = (ref & 7) + 3;

                            byte[] key3 = lz77DecompOut.data;
                            lz77DecompOut.copyFrom(key3, key3.length, key, key2);
                        }
                    } else if ((cmd & 0xFF) > 0xBF) {
                        // A byte of 0xC0 or above expands to a space followed by the byte with its
                        // top bit cleared, so 0xE1 yields 0x20, 0x61.
                        lz77DecompOut.append((byte) 32);
                        lz77DecompOut.append((byte) (cmd ^ 0x80));
                    } else
                        lz77DecompOut.append(cmd);
                }
                output.write(lz77DecompOut.data, 0, lz77DecompOut.length);
                break;
            }
            case 17480: {
                // HUFF/CDIC compression.
                ((HuffCdicDecoder) state).decode(recText, dataLength, output);
                break;
            }
            }
        }

        return output.toByteArray();
    }

    /**
     * Strips trailing entries flagged in extraFlags, testing bits 15 down to 0. Each set bit from
     * 15 to 1 removes a size read backward from the current end: 7 bits per byte, the last byte
     * least significant, stopping after a byte with its high bit set. Trailing bytes 0x82, 0x04
     * therefore remove 4 + (2 << 7) = 260. Bit 0 removes the final byte plus its low two bits'
     * count, so a last byte of 0x02 removes 3. A negative result throws.
     */
    public int trailingLength(final byte[] recordBytes) {
        int length = recordBytes.length;
        long flagsShifted = 1 << 15;
        while (flagsShifted != 0) {
            long test = ((ZipLocalHeader) header).extraFlags & 0xFFFFFFFFL & flagsShifted;
            flagsShifted >>= 1;
            if (test != 0) {
                if (flagsShifted != 0) {
                    long vlqLength = 0;
                    for (int j = length - 1, shiftBase = 0; j >= 0; j--, shiftBase++) {
                        vlqLength += (recordBytes[j] & 0xFF & 0x7F) << shiftBase * 7;
                        if ((recordBytes[j] & 0xFF & 0x80) != 0)
                            break;
                    }
                    length -= (int) vlqLength;
                } else {
                    length--;
                    length -= recordBytes[length] & 0xFF & 0x3;
                    break;
                }
            }
        }
        if (length < 0)
            throw new IllegalStateException("Invalid text record trailing data.");
        return length;
    }

    public abstract byte[] getRecordBytes(int recordIndex);

    public abstract void appendText(byte[] text);

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public DecodeParams getRecordHeader() {
        return null;
    }

    public void openStreams() {
        // Both the database and the header are rebuilt from the stream at offset 0, replacing
        // whatever the constructor stored.
        source = new PalmDatabase((ZipStreamReader) range);

        ((PalmDatabase) source).load((ZipStreamReader) range, 0);
        header = new ZipLocalHeader((ZipStreamReader) range, 0);

        // Subclass hook, run after source and header are set.
        initializeDecoder();
    }

    public abstract void initializeDecoder();

    public void readEncodingTables() {
        final HuffCode[] encTables = new HuffCode[256];
        // Slot 0 stays zero and slots 1 to 32 hold the min and max values per code length.
        final int[] minCodeLengths = new int[33], maxCodeLengths = new int[33];

        // The first HUFF record holds the code tables; the next huffRecordCount - 1 records each
        // hold a CDIC chunk, and their phrases are appended in record order into one list.
        byte[] readBuffer = ((PalmDatabase) source).readRecord((ZipStreamReader) range,
            ((ZipLocalHeader) header).toRecordIndex(((ZipLocalHeader) header).huffRecord));
        final ByteStream byteStream1 = new ByteStream(readBuffer, true);
        try {
            readHuffTables(new BinaryReader(byteStream1, 0), encTables, minCodeLengths,
                maxCodeLengths);
        } finally {
            byteStream1.close();
        }

        final ArrayList<Phrase> phraseToc = new ArrayList<>();
        for (int tocRecIndex = 0; tocRecIndex < ((ZipLocalHeader) header).huffRecordCount - 1; tocRecIndex++) {
            final int recIndex = ((ZipLocalHeader) header).toRecordIndex(((ZipLocalHeader) header).huffRecord)
                + tocRecIndex + 1;
            readBuffer = ((PalmDatabase) source).readRecord((ZipStreamReader) range, recIndex);
            final ByteStream byteStream3 = new ByteStream(readBuffer, true);
            try {
                readPhraseIndex(new BinaryReader(byteStream3, 0), phraseToc);
            } finally {
                byteStream3.close();
            }
        }

        state = new HuffCdicDecoder(encTables, minCodeLengths, maxCodeLengths, phraseToc);
    }

    public static void readHuffTables(final BinaryReader src, final HuffCode[] mainTable,
        final int[] minCodeLengths, final int[] maxCodeLengths) {
        final int HUFF2_ID = 1213548102;
        // Rejects the record unless the identifier and a header length of 24 match.
        if (src.readInt() != HUFF2_ID)
            throw new IllegalStateException("Unexpected HUFF header ID.");
        final int headerLength = src.readInt();
        if (headerLength != 24)
            throw new IllegalStateException("Invalid HUFF header size.");

        final int tableOff1 = src.readInt();
        final int tableOff2 = src.readInt();

        // Skipped header fields.
        src.readInt();
        src.readInt();

        // Both table offsets are read as unsigned and are absolute within the record.
        src.source.stream.seek(tableOff1 & 0xFFFFFFFFL);
        for (int i = 0; i < 256; i++) {
            final int v = src.readInt();
            mainTable[i] = new HuffCode(v);
        }

        src.source.stream.seek(tableOff2 & 0xFFFFFFFFL);
        minCodeLengths[0] = 0;
        maxCodeLengths[0] = 0;
        // Reads 32 min/max pairs into slots 1 to 32.
        for (int i = 0; i < 32; i++) {
            int mincodeBE = src.readInt();
            minCodeLengths[i + 1] = mincodeBE;
            int maxcodeBE = src.readInt();
            maxCodeLengths[i + 1] = maxcodeBE;
        }
    }

    public static void readPhraseIndex(final BinaryReader src, final ArrayList<Phrase> phraseToc) {
        final int CDIC_ID = 1128548675;
        if (src.readInt() != CDIC_ID)
            throw new IllegalStateException("Unexpected CDIC header ID.");
        final int headerLength = src.readInt();
        if (headerLength != 16)
            throw new IllegalStateException("Invalid CDIC header size.");

        // The total phrase count is unsigned and must fit in an int.
        final long total = ((long) src.readInt()) & 0xFFFFFFFFL;
        if (total > Integer.MAX_VALUE)
            throw new IllegalStateException("Invalid total number of phrases.");

        final long keyBitLength = ((long) src.readInt()) & 0xFFFFFFFFL;
        if (keyBitLength > 15)
            throw new IllegalStateException("Invalid entry length.");
        // With keyBitLength capped at 15, one chunk holds at most 32768 entries.
        final long entryCount = (1 << keyBitLength);

        // Each chunk reads only what remains of the total. With total 5000 and 12 key bits, the
        // first chunk reads 4096 and the second reads min(4096, 904) = 904.
        final int phraseEnd = (int) Math.min(entryCount, total - phraseToc.size());
        for (int phraseIndex = 0; phraseIndex < phraseEnd; phraseIndex++) {
            final short encodedLength = src.readShort();
            final long prevPosition = src.source.stream.getPosition();
            // Each 16-bit entry is an offset from the header start; the word found there holds a
            // flag in its top bit and the phrase length in its low 15 bits.
            src.source.stream.seek((((long) headerLength)) + (encodedLength & 0xFFFF));
            final int encodedLengthBE = src.readShort() & 0xFFFF;
            final int normalFlag = encodedLengthBE & 0x8000;
            final byte[] phraseBuf = src.readBytes(encodedLengthBE & 0x7FFF);
            // Returning to the saved position lets the next offset be read in sequence.
            src.source.stream.seek(prevPosition);

            // A clear top bit marks the phrase with true.
            final Phrase phrase = new Phrase(phraseBuf, normalFlag == 0 ? true
                : false);
            phraseToc.add(phrase);
        }
    }

    public boolean isInRange(int x, final int w) {
        // Fails when x lies left of the own rectangle; otherwise the far edge, adjusted by width
        // and the item's start offset, must not pass the bounds end.
        if (x < ((Rect3) range).x)
            return false;
        return w + ((Rect3) range).width - ((LayoutItem) context).getStartOffset() <= ((Span) header).end;
    }

    public boolean isWithinLimit(final int x) {
        return ((Span) header).start <= ((LayoutItem) context).getEndOffset() + x;
    }

    /**
     * The position packs x in its low 32 bits and y in its high 32 bits. The own rectangle is
     * placed there and every sibling that strictly intersects it (touching edges do not count)
     * widens the span to min left and max getRight(). With no overlap, the span runs from x +
     * width back to x.
     */
    public Span findOverlap(final long fromPos) {
        final int x = (int) fromPos;
        final int y = (int) (fromPos >> 32);

        int newLeft = x + ((Rect3) range).width;
        int newTop = x;

        final Iterator<Rect3> overlapScanner = ((Iterable<Rect3>) source).iterator();
        while (overlapScanner.hasNext()) {
            final Rect3 item = overlapScanner.next();
            if (item.x < x + ((Rect3) range).width && x < item.x + item.width
                && item.y < y + ((Rect3) range).height && y < item.y + item.height) {
                newLeft = Math.min(newLeft, item.x);
                newTop = Math.max(newTop, item.getRight());
            }
        }
        return new Span(newLeft, newTop);
    }

    /**
     * Ignores the style and uses the item's own bounds.
     */
    public Span getDefaultBounds(final ComputedStyle style) {
        return ((LayoutItem) context).getBounds();
    }

    /**
     * Must run before advanceMarker, because isInRange and isWithinLimit read the Span stored in
     * header.
     */
    public void init() {
        final ComputedStyle baseStyle = ((LayoutItem) context).element.getStyle();
        header = getDefaultBounds(baseStyle);
        state = createSlot(baseStyle);
    }

    public abstract Span createSlot(ComputedStyle baseStyle);

    public abstract void reset();

    public static Placement snapToBoundary(final LayoutItem item, final Placement mode) {
        final Rect3 range = mode.bounds;
        // Negative sizes or a zero height leave the placement as it is.
        if (range.width < 0 || range.height < 0)
            return mode;
        else if (range.height == 0)
            return mode;

        final BookDecoder sink;
        // Vertical flows use the vertical resolver and all others use the horizontal one.
        if (item.getContainer().getFlow().isVertical())
            sink = new VerticalOverlapResolver(item, range);
        else
            sink = new HorizontalOverlapResolver(item, range);
        sink.init();

        long fromPos = mode.getPosition();
        boolean done = false;
        do {
            // A fresh flag each pass starts unset; advanceMarker sets it when no move is possible
            // or no overlap remains.
            StopFlag state = new StopFlag(done, 0);
            long toPos = sink.advanceMarker(fromPos, state);
            done = state.stopped;
            fromPos = toPos;
        } while (!done);

        // An unchanged position returns the same Placement object; otherwise the placement is
        // shifted by the offset from its bounds origin.
        if (PackedPoint.equal(fromPos, mode.getPosition()))
            return mode;
        else
            return mode.moveBy((int) fromPos - range.x, (int) (fromPos >> 32) - range.y);
    }

    public BookDecoder(final DecodeParams source, ImportContext reader) {
        this.context = reader;
        // Only context and range are set here; openStreams fills source and header later.
        this.range = new ZipStreamReader(source);
    }

    public int getLevel() {
        return ((LayoutItem) context).props.level;
    }

    public BookDecoder(final LayoutItem source, Rect3 range) {
        this.context = source;
        this.range = range;

        // Collects the bounds of siblings that shouldSkip keeps, dropping rectangles of negative
        // width or height; zero-size rectangles are kept.
        final ArrayList<Rect3> itemRanges
            = new ArrayList<Rect3>();
        final Iterator<LayoutItem> siblingItemIt
            = ((LayoutItem) this.context).getSiblings().iterator();
        while (siblingItemIt.hasNext()) {
            final LayoutItem item = siblingItemIt.next();
            if (shouldSkip(item))
                continue;

            final Rect3 r = item.getPlacement().bounds;
            if (r.width >= 0 && r.height >= 0)
                itemRanges.add(r);
        }
        this.source = itemRanges;
    }

    /**
     * A true result means the sibling is ignored as an obstacle. Null, invisible and self items
     * are always skipped. An item anchored (property 1024) to a different non-null anchor is
     * skipped; an unanchored one is decided by canMerge. Items sharing an anchor, or both
     * unanchored, are skipped only when both allow overlap.
     */
    public boolean shouldSkip(final LayoutItem item) {
        if (item == null)
            return true;
        if (!item.isVisible())
            return true;

        final LayoutItem myItem = (LayoutItem) context;
        boolean canMerge = true;
        myItem.ensureLayout();
        item.ensureLayout();
        myItem.getContainer();
        item.getContainer();
        if (myItem != item) {
            final FloatAnchor anchor = (FloatAnchor) myItem.element.getProperty(1024);
            if (anchor != null) {
                myItem.element.getProperty(1024);
                final FloatAnchor itemAnchor = (FloatAnchor) item.element.getProperty(1024);
                if (itemAnchor != anchor) {
                    if (itemAnchor != null)
                        return canMerge;
                    return canMerge(myItem, item);
                }
                if (myItem.props.overlapAllowed && item.props.overlapAllowed)
                    return canMerge;
            } else {
                if ((FloatAnchor) item.element.getProperty(1024) != null)
                    return canMerge(item, myItem);
                if (myItem.props.overlapAllowed && item.props.overlapAllowed)
                    return canMerge;
            }
            canMerge = false;
        }
        return canMerge;
    }

    public int getHeight() {
        return ((Rect3) range).height;
    }

    /**
     * True except when left is anchored and right forbids overlap; then it holds only if right's
     * wrap type is not 25604 and its level is 2.
     */
    public static boolean canMerge(final LayoutItem left, final LayoutItem right) {
        left.element.getProperty(1024);
        right.element.getProperty(1024);
        if (left.isAnchored() && !right.props.overlapAllowed) {
            right.element.getProperty(1024);
            return right.getWrapType() != 25604 && right.props.level == 2;
        }
        return true;
    }

    public boolean hasOffsets() {
        return (Span) state != null;
    }

    public LayoutNode peekPending() {
        if (((ElementStack) state).size() > 0) {
            return ((LayoutNode) ((ElementStack) state).peek());
        }
        else
            return null;
    }

    public abstract boolean canStepBackward(int x, int y);

    public abstract boolean canStepForward(int x, int y);

    public abstract LayoutNode getElementAt(int minWord);

    public abstract long fallbackPosition(long baseStyle);

    /**
     * Stops and returns pos unchanged when no overlap of positive length remains. Otherwise it
     * first tries x at the overlap end; if that is out of range, it tries the offset left of the
     * obstacle. If that fails too, x resets to the rectangle's x and the row moves by findNext, or
     * failing that findPrevious, each guarded by its check. When neither step is allowed,
     * fallbackPosition decides the result.
     */
    public long advanceMarker(final long pos, final StopFlag listener) {
        Span range = findOverlap(pos);
        listener.stopped = !(range.length() > 0);
        if (listener.stopped)
            return pos;

        int rangeY = (int) (pos >> 32);

        int x = range.end;
        if (!isInRange((int) pos, x)) {
            x = computeOffset(pos, range.start);
            if (!isWithinLimit(x)) {
                x = ((Rect3) this.range).x;

                int rangeY2 = findNext(rangeY);
                if (!canStepBackward(rangeY, rangeY2)) {
                    rangeY2 = findPrevious(rangeY);
                    if (!canStepForward(rangeY, rangeY2))
                        listener.stopped = true;
                    else
                        rangeY = rangeY2;
                } else
                    rangeY = rangeY2;
            }
        }
        if (listener.stopped)
            return fallbackPosition(pos);
        else
            return PackedPoint.pack(x, rangeY);
    }

    public abstract int findNext(final int j);

    public abstract int findPrevious(final int j);

    /**
     * Rechecks from the rectangle's x on the same row when x has moved right of it, then subtracts
     * the width so the rectangle ends at the obstacle start. A start of 40 and width 15 give 25.
     */
    public int computeOffset(final long pos, int xOff) {
        if (((Rect3) range).x < (int) pos)
            xOff = findOverlap(PackedPoint.pack(((Rect3) range).x, (int) (pos >> 32))).start;
        xOff -= ((Rect3) range).width;
        return xOff;
    }

    public abstract LayoutNode createElement();
}
