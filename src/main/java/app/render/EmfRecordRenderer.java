/*
 * Renders a scene into an EMF+ record stream by visiting nodes and writing, for each, the object
 * records it needs (path, brush, pen, image or font) followed by a drawing record that names those
 * objects by id. Nodes with a transform or active clip are wrapped in a Save and Restore pair, so
 * their transform and clip last only until the matching Restore; depth numbers these pairs and
 * returns to its earlier value after each node. Groups open the pair in beginObject and close it
 * in endObject, so their children draw inside it, while drawn text always gets its own pair.
 */
package app.render;

import l.SizePacking;

public final class EmfRecordRenderer extends DrawingVisitor {
    public long handle = 0;
    public EmfPlusContext context;
    /**
     * Nesting counter for Save and Restore: beginRecord reads it before incrementing and endRecord
     * after decrementing, so the outermost pair uses index 0 in both records, a nested pair 1, and
     * so on.
     */
    public int depth;

    public EmfRecordRenderer(DecodeParams drawContext, long handle, float width, float height) {
        super(0);
        this.handle = handle;
        context = new EmfPlusContext(drawContext, width, height);
    }

    /**
     * Uses the same test as beginRecordIfNeeded so that a Restore is written exactly when a Save
     * was; the node's transform and clip must not change between the two calls, or depth goes out
     * of balance.
     */
    public final void endRecordIfVisible(SceneNode obj) {
        if (NodeChecks.hasTransform(obj) || NodeChecks.isActiveClip(obj.getClip())) {
            endRecord();
        }
    }

    /**
     * Each record is a 16-bit type, 16-bit flags, 32-bit total size and 32-bit data size, then
     * data; for Save that is 12 header bytes plus a 4-byte index, giving 16 and 4. The transform
     * is multiplied only after the Save, so the matching Restore discards it.
     */
    public final void beginRecord(SceneNode obj) {
        EmfPlusRecordWriter caps = context.records;
        int level = depth++;
        // EmfPlusSave
        ((EmfPlusContext) caps.owner).stream.writeUInt16((short) 16421);
        ((EmfPlusContext) caps.owner).stream.writeUInt16((short) 0);
        ((EmfPlusContext) caps.owner).stream.writeUInt32(16);
        ((EmfPlusContext) caps.owner).stream.writeUInt32(4);
        ((EmfPlusContext) caps.owner).stream.writeUInt32(level);
        if (NodeChecks.hasTransform(obj)) {
            context.records.multiplyTransform(obj.getTransform());
        }
        // SetClipPath refers to the clip only by object id, carried in the first flags byte, so
        // the path object must be written before it; the record has no data, hence sizes 12 and 0.
        if (NodeChecks.isActiveClip(obj.getClip())) {
            EmfPlusObjectTable objects = context.objects;
            GraphicsPath clip = obj.getClip();
            int pathId = objects.nextId();
            objects.beginObject(3, pathId);
            objects.writePath(clip);
            ((EmfPlusContext) objects.owner).records.finishRecord();
            EmfPlusRecordWriter records = context.records;
            // EmfPlusSetClipPath
            ((EmfPlusContext) records.owner).stream.writeUInt16((short) 16435);
            ((EmfPlusContext) records.owner).stream.writeByte((byte) pathId);
            ((EmfPlusContext) records.owner).stream.writeByte((byte) 1);
            ((EmfPlusContext) records.owner).stream.writeUInt32(12);
            ((EmfPlusContext) records.owner).stream.writeUInt32(0);
        }
    }

    public final void beginRecordIfNeeded(SceneNode obj) {
        if (NodeChecks.hasTransform(obj) || NodeChecks.isActiveClip(obj.getClip())) {
            beginRecord(obj);
        }

    }

    @Override
    public final void drawShape(PathNode node) {
        // The path object is written whether or not the node has a brush or pen; its id, held in
        // penId, is reused by both the fill and the draw record.
        beginRecordIfNeeded(node);
        EmfPlusObjectTable objects = context.objects;
        GraphicsPath path = node.path;
        int penId = objects.nextId();
        objects.beginObject(3, penId);
        objects.writePath(path);
        ((EmfPlusContext) objects.owner).records.finishRecord();
        Brush brush = node.brush;
        if (brush != null) {
            // Type 0 is handled as a solid brush: its color goes inline in the fill record, marked
            // by the -128 flags byte, and no brush object is created; other brush types get an
            // object whose id follows, with that flags byte 0.
            if (brush.type == 0) {
                EmfPlusRecordWriter records = context.records;
                FlagUtil color = ((SolidBrush) brush).color;
                // EmfPlusFillPath with an inline solid color
                ((EmfPlusContext) records.owner).stream.writeUInt16((short) 16404);
                ((EmfPlusContext) records.owner).stream.writeByte((byte) penId);
                ((EmfPlusContext) records.owner).stream.writeByte((byte) -128);
                ((EmfPlusContext) records.owner).stream.writeUInt32(16);
                ((EmfPlusContext) records.owner).stream.writeUInt32(4);
                ((LittleEndianWriter) ((EmfPlusContext) records.owner).stream.output).writeInt(color.value);
            } else {
                EmfPlusObjectTable brushes = context.objects;
                int brushId = brushes.nextId();
                brushes.beginObject(1, brushId);
                brushes.writeBrush(brush);
                ((EmfPlusContext) brushes.owner).records.finishRecord();
                EmfPlusRecordWriter records = context.records;
                // EmfPlusFillPath with a brush object
                ((EmfPlusContext) records.owner).stream.writeUInt16((short) 16404);
                ((EmfPlusContext) records.owner).stream.writeByte((byte) penId);
                ((EmfPlusContext) records.owner).stream.writeByte((byte) 0);
                ((EmfPlusContext) records.owner).stream.writeUInt32(16);
                ((EmfPlusContext) records.owner).stream.writeUInt32(4);
                ((EmfPlusContext) records.owner).stream.writeUInt32(brushId);
            }
        }
        Pen pen = node.pen;
        if (pen != null) {
            EmfPlusObjectTable pens = context.objects;
            int pen2Id = pens.nextId();
            pens.beginObject(2, pen2Id);
            pens.writePen(pen);
            pens.writeBrush(pen.brush);
            ((EmfPlusContext) pens.owner).records.finishRecord();
            EmfPlusRecordWriter records = context.records;
            // EmfPlusDrawPath
            ((EmfPlusContext) records.owner).stream.writeUInt16((short) 16405);
            ((EmfPlusContext) records.owner).stream.writeByte((byte) penId);
            ((EmfPlusContext) records.owner).stream.writeByte((byte) -128);
            ((EmfPlusContext) records.owner).stream.writeUInt32(16);
            ((EmfPlusContext) records.owner).stream.writeUInt32(4);
            ((EmfPlusContext) records.owner).stream.writeUInt32(pen2Id);
        }

        endRecordIfVisible(node);
    }

    @Override
    public final void drawBitmap(ImageNode node) {
        // Works on the resolved node. The original node gives the transform and clip.
        beginRecordIfNeeded(node);
        ImageNode bmp = (ImageNode) node.resolve();
        ImageHelper.normalize(bmp, bmp.mode);
        EmfPlusObjectTable objects = context.objects;
        byte[] data = bmp.data;
        int stpId = objects.nextId();
        objects.beginObject(5, stpId);
        // writeImage returns the size of the stored image, which becomes the full source
        // rectangle; an empty crop keeps it whole, so a 200 by 100 image draws its whole 200 by
        // 100 area into the node bounds.
        IntRect size = objects.writeImage(data);
        ((EmfPlusContext) objects.owner).records.finishRecord();
        CropRect crop = bmp.crop;
        FloatRect full = new FloatRect(size.x, size.y, size.width, size.height);
        FloatRect source = !CropRect.isEmpty(crop) ? crop.apply(full) : full;
        FloatRect dest = bmp.getBounds();
        // Data is 40 bytes, two 4-byte fields and two 16-byte rectangles, so with the 12-byte
        // header the record totals 52.
        EmfPlusRecordWriter records = context.records;
        // EmfPlusDrawImage
        ((EmfPlusContext) records.owner).stream.writeUInt16((short) 16410);
        ((EmfPlusContext) records.owner).stream.writeByte((byte) stpId);
        ((EmfPlusContext) records.owner).stream.writeByte((byte) 0);
        ((EmfPlusContext) records.owner).stream.writeUInt32(52);
        ((EmfPlusContext) records.owner).stream.writeUInt32(40);
        ((EmfPlusContext) records.owner).stream.writeInt32(-1);
        ((EmfPlusContext) records.owner).stream.writeUInt32(2);
        ((EmfPlusContext) records.owner).stream.writeRect(source);
        ((EmfPlusContext) records.owner).stream.writeRect(dest);
        endRecordIfVisible(node);
    }

    @Override
    public final void drawText(TextNode node) {
        // Hidden text, and text with neither fill nor outline color, return before beginRecord, so
        // no Save is written and depth is untouched.
        if (node.hidden)
            return;

        FlagUtil none = FlagUtil.EMPTY;
        if (FlagUtil.isSame(node.fillColor, none) && FlagUtil.isSame(node.outlineColor, none))
            return;

        beginRecord(node);
        FontInfo font = node.font;
        int flag = font.flags;
        // The font's own transform goes into the state just opened, and bit value 2 is cleared
        // from the flags given to writeFont; the Restore at the end removes the transform.
        if (font.needsTransform()) {
            context.records.multiplyTransform(node.getTextTransform());
            flag &= ~2;
        }
        EmfPlusObjectTable objects = context.objects;
        FontInfo fontObject = node.font;
        int ftId = objects.nextId();
        objects.beginObject(6, ftId);
        objects.writeFont(fontObject, flag);
        ((EmfPlusContext) objects.owner).records.finishRecord();
        long origin = PointPacking.pack(node.getX(), node.getY());
        if (!FlagUtil.isSame(node.fillColor, none)) {
            EmfPlusContext ctx = context;
            EmfPlusRecordWriter records = ctx.records;
            String text = node.text;
            FlagUtil color = node.fillColor;
            EmfPlusObjectTable table = ctx.objects;
            // The table is prepared on the first filled string only; the flag stops later strings
            // from preparing it again.
            if (!table.prepared) {
                table.prepare();
                table.prepared = true;
            }
            // EmfPlusDrawString with an inline color
            records.startRecord(16412, (short) ((short) ftId | 0x8000));
            // The flags word set just above is the font id with 0x8000 added, so font id 3 gives
            // 0x8003 and the first data field is the inline color. The length field is the encoded
            // byte count halved, so 4 bytes give 2.
            byte[] bytes = TextEncoding.getUnicode().getBytes(text);
            ((LittleEndianWriter) ((EmfPlusContext) records.owner).stream.output).writeInt(color.value);
            ((EmfPlusContext) records.owner).stream.writeUInt32(0);
            ((EmfPlusContext) records.owner).stream.writeUInt32(bytes.length / 2);
            ((EmfPlusContext) records.owner).stream.writeRect(new FloatRect(origin, SizePacking.pack(0.0F, 0.0F)));
            ((EmfPlusContext) records.owner).stream.writeBytes(bytes);
            ((EmfPlusContext) records.owner).stream.writePadding(bytes.length);
            records.finishRecord();
        }
        if (!FlagUtil.isSame(node.outlineColor, none)) {
            // An outline color is not drawn; it only adds a warning, after any fill has been
            // written.
            context.warnings.add(2, 6, "Rendering of Outlined and Embossed text is not supported upon exporting to EMF.");
        }
        endRecord();
    }

    public final void endRecord() {
        EmfPlusRecordWriter records = context.records;
        int level = --depth;
        // EmfPlusRestore
        ((EmfPlusContext) records.owner).stream.writeUInt16((short) 16422);
        ((EmfPlusContext) records.owner).stream.writeUInt16((short) 0);
        ((EmfPlusContext) records.owner).stream.writeUInt32(16);
        ((EmfPlusContext) records.owner).stream.writeUInt32(4);
        ((EmfPlusContext) records.owner).stream.writeUInt32(level);
    }

    @Override
    public final void endObject(GroupNode group) {
        endRecordIfVisible(group);
    }

    @Override
    public final void beginObject(GroupNode group) {
        beginRecordIfNeeded(group);
    }
}
