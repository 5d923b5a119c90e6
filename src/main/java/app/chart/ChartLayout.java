/*
 * Lays out a shape's geometry and text body into a render-node tree. render pushes the owner's
 * transform, draws the geometry plus an outline copy, hands any text to layoutContent (or
 * PlainTextRenderer), then wraps the result in offset, rotation and effect groups. The inset and
 * label-extent fields start as NaN and are filled lazily on first read. When auto-width or
 * auto-height is on, layoutContent resizes the owner's transform in place and keeps the old one in
 * cachedBox; render restores it in its finally block. Text follows warp contours when
 * collectLabels returns any, line by line for an odd count; otherwise TextLayouter output is
 * anchored and clipped in parts.
 */
package app.chart;

import app.render.Clips;
import app.render.ContainerNode;
import app.render.Contour;
import app.render.Element;
import app.render.FillStyle;
import app.render.FlagUtil;
import app.render.FlattenVisitor;
import app.render.FloatUtil;
import app.render.FontSpec;
import app.render.GroupNode;
import app.render.LayerGroup;
import app.render.LengthMeasure;
import app.render.Measure;
import app.render.MeasureVisitor;
import app.render.NodeFinisher;
import app.render.NodeScaler;
import app.render.Offsets;
import app.render.PathFactory;
import app.render.PathNode;
import app.render.Rect;
import app.render.RenderContext;
import app.render.RenderOptions;
import app.render.StrokeStyle;
import app.render.SvgFormat;
import app.render.Transform;
import geom.RectMath;
import util.BitOps;
import java.util.ArrayList;
import java.util.Objects;

public final class ChartLayout extends BaseElement implements Renderable {

    /**
     * Shape being rendered; geometry, text body, transform, flip and scale are all read from it on
     * each call rather than cached.
     */
    public ShapeElement owner;
    /**
     * Passed through unchanged to PlainTextRenderer when the shape has no text engine path.
     */
    public boolean compact;

    /**
     * Lazily filled by getProps; read through that getter, never directly.
     */
    public TextBodyProperties props;
    /**
     * Copy of the owner's transform taken just before the auto-fit branch of layoutContent
     * overwrites it; adjustForRotation and render's offset step read it, and render puts it back
     * and nulls it after each render.
     */
    public ShapeTransform cachedBox;

    /**
     * NaN means not computed yet. computeInsets writes all four at once, so a NaN check on any one
     * of them fills every side.
     */
    public float insetLeft = Float.NaN;
    public float insetTop = Float.NaN;
    public float insetRight = Float.NaN;
    public float insetBottom = Float.NaN;
    /**
     * Filled together by computeLabelExtents; after that call they are 0 or more, never NaN, so
     * the call happens once per instance.
     */
    public float labelWidth = Float.NaN;
    public float labelHeight = Float.NaN;

    /**
     * Fill and outline are taken from the owner once, here; applyStrokeStyle reads the outline
     * through this field later.
     */
    public ChartLayout(ShapeElement owner, boolean compact) {
        super(owner);
        this.owner = owner;
        this.compact = compact;
        this.fill = owner.getFill();
        this.outline = this.owner.getOutline();
    }

    /**
     * Leaves the given group untouched and puts it inside a new parent whose clip is the
     * rectangle, so several parts can share content but get different clips.
     */
    public static GroupNode withBounds(GroupNode group, Rect bounds) {
        GroupNode wrapper = new GroupNode();
        wrapper.clip = Clips.ofRect(bounds);
        wrapper.add(group);
        return wrapper;
    }

    /**
     * Positive amounts shrink the rectangle and negative ones grow it. Example: r at (0,0) sized
     * 100x50 with insets 10,5,10,5 gives edges 10,5,90,45; layoutContent passes negated label
     * extents to enlarge a clip.
     */
    public static Rect insetRect(Rect r, float left, float top, float right, float bottom) {
        float l = r.x + left;
        float t = r.y + top;
        float rv = r.right() - right;
        float bv = r.bottom() - bottom;
        return Rect.fromEdges(l, t, rv, bv);
    }

    /**
     * Modes 1 to 6 are vertical; 0 and any other value are horizontal. These are exactly the modes
     * for which getRotationAngle is not zero.
     */
    public final boolean isVerticalLayout() {
        switch (this.getProps().getVerticalMode()) {
            case 1: case 2: case 3:
            case 4: case 5: case 6:
                return true;
            default:
                return false;
        }
    }

    /**
     * Splits the vertical modes by direction: 2, 3, 5 and 6 turn text by -90 degrees, 1 and 4 by
     * +90, everything else by 0. Negative angles also swap label extents and choose other anchor
     * edges elsewhere in this class.
     */
    public final float getRotationAngle() {
        switch (this.getProps().getVerticalMode()) {
            case 2: case 3: case 5: case 6:
                return -90f;
            case 1: case 4:
                return 90f;
            default:
                return 0f;
        }
    }

    /**
     * Flip acts as two bits: value 2 or 3 means horizontal mirroring, 1 or 3 vertical, so 3
     * mirrors both ways.
     */
    public final boolean isMirroredHorizontally() {
        return this.owner.getFlip() == 2 || this.owner.getFlip() == 3;
    }

    public final boolean isMirroredVertically() {
        return this.owner.getFlip() == 1 || this.owner.getFlip() == 3;
    }

    /**
     * For rotated text the insets turn a quarter: the top inset becomes the left, right becomes
     * top, bottom becomes right, and left becomes bottom. Otherwise each side keeps its own inset.
     */
    public final void computeInsets() {
        if (this.isTextRotated()) {
            this.insetLeft = this.getProps().getTopInset();
            this.insetTop = this.getProps().getRightInset();
            this.insetRight = this.getProps().getBottomInset();
            this.insetBottom = this.getProps().getLeftInset();
        } else {
            this.insetLeft = this.getProps().getLeftInset();
            this.insetTop = this.getProps().getTopInset();
            this.insetRight = this.getProps().getRightInset();
            this.insetBottom = this.getProps().getBottomInset();
        }
    }

    /**
     * Sets both extents to 0 first, so a shape without text ends with zeros rather than NaN. For
     * every paragraph, a visible leading line gives toEmu(offset + width / 2), and the largest
     * across paragraphs is kept; trailing lines feed labelHeight the same way. Example: offset 3
     * and width 2 give toEmu(4.0).
     */
    public final void computeLabelExtents() {
        this.labelWidth = 0.0f;
        this.labelHeight = 0.0f;
        if (!((ShapeModel) this.owner.model).hasText()) return;

        ShapeModel model = (ShapeModel) this.owner.model;
        Objects.requireNonNull(model);
        boolean hasLeft = false;
        // Kind 8 selects paragraph children; the same code is tested before the cast to Paragraph
        // in layoutContent.
        ChildList paragraphs = new ChildList<>(model, 8, false);
        ChildIterator it = new ChildIterator<>(paragraphs);
        boolean hasRight = false;
        while (it.hasNext()) {
            Paragraph paragraph = (Paragraph) it.next();
            LineFormat lbl = paragraph.properties.getLeadingLine();
            if (lbl.isVisible()) {
                float w = SvgFormat.toEmu(lbl.getOffset() + lbl.getWidth() / 2.0f);
                this.labelWidth = Math.max(this.labelWidth, w);
                hasLeft = true;
            }

            lbl = paragraph.properties.getTrailingLine();
            if (lbl.isVisible()) {
                float w = SvgFormat.toEmu(lbl.getOffset() + lbl.getWidth() / 2.0f);
                this.labelHeight = Math.max(this.labelHeight, w);
                hasRight = true;
            }
        }

        // For -90 degree modes the two extents, and which of them had a visible line, trade axes
        // before the fixed padding is added.
        if (this.getRotationAngle() < 0.0f) {
            float tmp = this.labelWidth;
            this.labelWidth = this.labelHeight;
            this.labelHeight = tmp;
            boolean had = hasLeft;
            hasLeft = hasRight;
            hasRight = had;
        }

        // The fixed 25400 padding is added only on a side that had at least one visible line, and
        // after the swap, so it follows the side the line ended up on.
        if (hasLeft) this.labelWidth += 25400.0f;
        if (hasRight) this.labelHeight += 25400.0f;
    }

    public final float getRoundedWidth() {
        // Truncates the owner's line width down to a multiple of 1270; for example, 3000 gives 2 *
        // 1270 = 2540, and anything under 1270 gives 0.
        return (int) ((float) this.owner.getLineProperties().getWidth() / 1270.0f) * 1270;
    }

    public final boolean isTextRotated() {
        // Both conditions are needed: the text body must be marked upright and the model rotation
        // must count as sideways for Angles.isSideways.
        return this.getProps().isUpright()
                && Angles.isSideways((float) ((ShapeModel) this.owner.model).getRotation());
    }

    /**
     * Builds the text area in the shape's scaled space. It scales the model size by the owner's
     * scale, sizes the geometry's text rectangle to that, rotates the result for upright sideways
     * text, and mirrors it about the shape centre for any flip. getInsetBounds, layoutContent and
     * the clip rectangles all start from this, and the result is recomputed on every call because
     * layoutContent can change the transform in between.
     */
    public final Rect getContentBounds() {
        float halfLine = this.getRoundedWidth();
        // sizeOf returns a packed pair: the low 32 bits hold the width as float bits and
        // BitOps.height reads the height.
        long emu = sizeOf((ShapeModel) this.owner.model);
        float sx = this.owner.getScaleX();
        float sy = this.owner.getScaleY();
        long scaledPt = BitOps.pack(
                Float.intBitsToFloat((int) emu) * sx,
                BitOps.height(emu) * sy);

        TextRectangle textRect = this.owner.getGeometry().getTextRectangle();
        Rect rect;
        // With no line width, the text rectangle gets the full scaled size; an empty result falls
        // back to a rectangle at the origin with the full size.
        if (FloatUtil.isZero(halfLine)) {
            textRect.size.set(
                    Float.intBitsToFloat((int) scaledPt),
                    BitOps.height(scaledPt));
            if (textRect.getRect().isEmpty()) {
                rect = new Rect(0.0f, 0.0f,
                        Float.intBitsToFloat((int) scaledPt),
                        BitOps.height(scaledPt));
            } else {
                rect = textRect.getRect();
            }
        } else {
            // With a line, the text rectangle is first shrunk by the whole rounded line width in
            // each dimension, so a line of 10 on a 200x100 shape leaves 190x90.
            textRect.size.set(
                    Float.intBitsToFloat((int) scaledPt) - halfLine,
                    BitOps.height(scaledPt) - halfLine);
            Rect computed = textRect.getRect();
            // An empty computed rectangle falls back to one whose origin sits half a line width in
            // from the corner.
            if (computed.isEmpty()) {
                float half = halfLine / 2.0f;
                rect = new Rect(half, half,
                        Float.intBitsToFloat((int) scaledPt) - half,
                        BitOps.height(scaledPt) - half);
            } else {
                Transform tf = new Transform();
                // Centres the computed rectangle inside the geometry bounds: bounds 200 wide and a
                // computed width of 190 shift it by 5.
                tf.translate((this.owner.getGeometry().getBounds().width - computed.width) / 2.0f,
                        (this.owner.getGeometry().getBounds().height - computed.height) / 2.0f);
                rect = tf.mapRect(computed);
            }
        }

        if (this.isTextRotated()) {
            rect = RectMath.rotate(rect, 90.0f);
        }

        // Mirrors about the centre of the scaled size by moving the centre to the origin, scaling
        // by -1 on each flipped axis, and moving back. Example: width 200 has centre 100, so a
        // span from 10 to 60 becomes 140 to 190.
        if (this.isMirroredVertically() || this.isMirroredHorizontally()) {
            long center = Offsets.pack(Float.intBitsToFloat((int) scaledPt) / 2.0f,
                    BitOps.height(scaledPt) / 2.0f);
            Transform flipTf = new Transform();
            flipTf.translateOrdered(-Float.intBitsToFloat((int) center),
                    -Offsets.unpackY(center), 1);
            flipTf.scale(this.isMirroredHorizontally() ? -1.0f : 1.0f,
                    !this.isMirroredVertically() ? 1.0f : -1.0f, 1);
            flipTf.translateOrdered(Float.intBitsToFloat((int) center),
                    Offsets.unpackY(center), 1);
            rect = flipTf.mapRect(rect);
        }
        return rect;
    }

    /**
     * Content bounds shrunk by the four insets, which are computed on the first use of any of
     * them.
     */
    public final Rect getInsetBounds() {
        Rect content = this.getContentBounds();
        if (Float.isNaN(this.insetLeft)) this.computeInsets();
        float left = this.insetLeft;
        if (Float.isNaN(this.insetTop)) this.computeInsets();
        float top = this.insetTop;
        if (Float.isNaN(this.insetRight)) this.computeInsets();
        float right = this.insetRight;
        if (Float.isNaN(this.insetBottom)) this.computeInsets();
        return insetRect(content, left, top, right, this.insetBottom);
    }

    /**
     * Packs the inset-bounds size divided by 12700. For vertical layouts the two values swap, so
     * 254000x127000 gives (20, 10) when horizontal and (10, 20) when vertical. layoutContent feeds
     * these to TextLayouter as width and height.
     */
    public final long getPackedOrigin() {
        Rect bounds = this.getInsetBounds();
        return BitOps.pack(
                (float) ((this.isVerticalLayout() ? bounds.height : bounds.width) / 12700.0),
                (float) ((this.isVerticalLayout() ? bounds.width : bounds.height) / 12700.0));
    }

    /**
     * Compares only the dimension that runs across the lines: width for vertical layouts, height
     * otherwise. A true result makes both placement methods fall back to the end position.
     */
    public final boolean isBeyondEdge(Rect labelBounds, Rect bounds) {
        if (this.isVerticalLayout()) {
            return labelBounds.width > bounds.width;
        }
        return labelBounds.height > bounds.height;
    }

    /**
     * Aligns the label's bottom with the bottom of the bounds and its left edge with their left
     * edge; a -90 degree rotation also moves it to the right edge. Example: bounds y=0 with height
     * 100 and a label at y=0 with height 30 give y=70. Labels that overflow use computeEndPosition
     * instead.
     */
    public final long computeStartPosition(Rect labelBounds, Rect bounds) {
        if (this.isBeyondEdge(labelBounds, bounds)) {
            return this.computeEndPosition(labelBounds, bounds);
        }
        float y = bounds.height - labelBounds.height + bounds.y - labelBounds.y;
        float x = -labelBounds.x + bounds.x;

        if (FloatUtil.nearlyEqual(this.getRotationAngle(), -90.0f)) {
            x += bounds.width - labelBounds.width;
        }

        return Offsets.pack(x, y);
    }

    /**
     * Aligns the label's top-left corner with that of the bounds, then moves to the right edge for
     * +90 degrees or to the bottom edge for -90 degrees. Each result is the translation that,
     * added to the label's own coordinates, puts it there.
     */
    public final long computeEndPosition(Rect labelBounds, Rect bounds) {
        float x = -labelBounds.x + bounds.x;
        float y = -labelBounds.y + bounds.y;

        if (FloatUtil.nearlyEqual(this.getRotationAngle(), 90.0f)) {
            x += bounds.width - labelBounds.width;
        }
        if (FloatUtil.nearlyEqual(this.getRotationAngle(), -90.0f)) {
            y += bounds.height - labelBounds.height;
        }

        return Offsets.pack(x, y);
    }

    /**
     * Does nothing when the model size is unspecified or its rotation is exactly 0. Otherwise the
     * node's existing transform moves to a new wrapper, and the node gets a translation of half
     * the model size (via toEmu) minus the packed offset lbl, per axis and only where that half is
     * positive. Example: half-width 50 and an offset x of 20 shift by 30.
     */
    public final GroupNode applyLabelOffset(GroupNode node, long lbl) {
        if (BitOps.isUnspecified(((ShapeModel) this.owner.model).size)
                || ((ShapeModel) this.owner.model).getRotation() == 0.0) {
            return node;
        }

        GroupNode wrapper = new GroupNode();
        wrapper.transform = node.transform;
        Transform shift = new Transform();
        float shiftX = SvgFormat.toEmu(
                Float.intBitsToFloat((int) ((ShapeModel) this.owner.model).size) / 2.0f);
        float shiftY = SvgFormat.toEmu(
                BitOps.height(((ShapeModel) this.owner.model).size) / 2.0f);
        float offsetX = 0.0f;
        if (shiftX > 0.0f) {
            offsetX = shiftX - Float.intBitsToFloat((int) lbl);
        }
        float offsetY = 0.0f;
        if (shiftY > 0.0f) {
            offsetY = shiftY - Offsets.unpackY(lbl);
        }
        shift.translate(offsetX, offsetY);
        node.transform = shift;
        wrapper.add(node);
        return wrapper;
    }

    /**
     * Applies only to sideways upright text in an auto-height shape that has text, which is the
     * case where layoutContent resized the transform. It rotates a box of the cached size and one
     * of the current size by their own rotations and shifts the content by the difference in their
     * origins. It expects cachedBox to have been set by layoutContent.
     */
    public final GroupNode adjustForRotation(GroupNode r) {
        if (!this.isTextRotated() || !this.owner.isAutoHeight()
                || !((ShapeModel) this.owner.model).hasText()) {
            return r;
        }

        GroupNode wrapper = new GroupNode();
        wrapper.transform = r.transform;
        ShapeTransform src = this.cachedBox;

        Rect before = RectMath.rotate(
                new Rect(0f, 0f, (float) src.scaleX, (float) src.scaleY),
                (float) src.rotation.degrees());

        ShapeTransform dst = this.owner.getTransform();
        Rect after = RectMath.rotate(
                new Rect(0f, 0f, (float) dst.scaleX, (float) dst.scaleY),
                (float) dst.rotation.degrees());

        Transform tf = new Transform();
        float dx = before.x - after.x;
        float dy = before.y - after.y;
        tf.translate(dx, dy);
        r.transform = tf;
        wrapper.add(r);
        return wrapper;
    }

    /**
     * Builds the warp paths the text should follow. The warp frame is laid out inside the inset
     * bounds and resized to the resulting box, and each warp path is built against that box and
     * moved to the bounds origin, raised by maxH. Only paths with exactly one contour are kept, so
     * paths with none or several drop out.
     */
    public final Contour[] collectLabels(RenderContext ctx) {
        ArrayList contours = new ArrayList<>();
        Rect bounds = this.getInsetBounds();

        LayoutBox box = this.layoutBoxFor(bounds.copy(),
                ctx, this.owner.getTextBody().getWarp().frame);
        this.owner.getTextBody().getWarp().frame.setSize(box.width, box.height);

        Transform tr = new Transform();
        int mode = this.owner.getTextBody().getWarp().mode;
        float maxH = 0.0f;

        // Leaves room above the paths for the tallest run's font
        if (mode != 2) {
            float minLabelH = SvgFormat.toEmuInt(200);
            // The font-height lift scales by (owner scale Y - M) / M, where M is toEmuInt(200). It
            // is 1 when the owner's scale Y is 2M, 0 when it equals M (no lift) and negative below
            // M, which lowers the paths.
            float scaleY = (this.owner.getScaleY() - minLabelH) / minLabelH;

            ShapeModel model = (ShapeModel) this.owner.model;
            Objects.requireNonNull(model);
            // Kind 21 with the recursive flag collects every text run in the model; maxH ends as
            // the tallest measured font height among them.
            ChildList runs = new ChildList<>(model, 21, true);
            ChildIterator it = new ChildIterator<>(runs);
            while (it.hasNext()) {
                Run run = (TextRun) it.next();
                maxH = Math.max(maxH,
                        ((RenderEnvironment) ((RenderHost) (RenderTarget) ctx.host).environment)
                                .getFontMeasurer()
                                .measure(run.getFont().getName(),
                                        (float) run.getFont().getSize(),
                                        run.getFont().getStyle())
                                .getHeight());
            }
            maxH = SvgFormat.toEmu(maxH) * scaleY;
        }
        tr.translate(bounds.x, bounds.y - maxH);

        for (WarpPath warpPath : this.owner.getTextBody().getWarp().paths) {
            PathNode pathNode = PathFactory.create(new WarpPathBuilder(warpPath).build(box), true);
            pathNode.path.transform(tr);
            if (pathNode.path.getContourCount() == 1) {
                contours.add(pathNode.path.contours.get(0));
            }
        }

        return (Contour[]) contours.toArray(new Contour[0]);
    }

    /**
     * Renders the geometry and, when an outline of positive width exists, pairs each path with a
     * copy that carries only the outline stroke. A missing outline, or a width of 0, negative or
     * NaN, returns the plain geometry. Every child of the rendered group must be a PathNode for
     * the cast to hold.
     */
    public final GroupNode applyStrokeStyle(LayoutBox box) {
        GroupNode shapes = GeometryRenderer.render(this.owner.getGeometry(), box);
        OutlineStyle style = (OutlineStyle) this.outline;
        if (style == null || !(style.width > 0.0)) {
            return shapes;
        }

        GroupNode node = new GroupNode();
        for (int ix = 0; ix < shapes.size(); ix++) {
            PathNode path = (PathNode) shapes.get(ix);
            PathNode outlinePath = path.duplicate();
            float sw = 0.0f;
            if (path.stroke != null) {
                sw = path.stroke.width;
            }

            double ht = box.height;
            double wd = box.width;
            // The outline copy targets the box size grown by the path's own stroke width, so for a
            // 100x50 box and stroke 4 it aims at 104x54.
            float y1 = (float) (ht + sw);
            float x2 = (float) (wd + sw);

            ShapeArea area = box.area;
            // Without an outline colour source the stroke falls back to FlagUtil.DEFAULT.
            FlagUtil clr = FlagUtil.DEFAULT;
            ColorSource colorSource = ((OutlineStyle) this.outline).color;
            if (colorSource != null) {
                clr = colorSource.resolve(area.outlinePath(), area.shape);
            }
            outlinePath.stroke = new StrokeStyle(clr, (float) ((OutlineStyle) this.outline).width);
            outlinePath.fill = null;

            Rect rec = area.bounds;
            float sx = rec.x;
            float sy = rec.y;
            Transform sTf = new Transform();
            float cx = rec.width / 2.0f + rec.x;
            float cy = rec.height / 2.0f + rec.y;
            sTf.translate(-cx, -cy);
            // Scale factors map the area bounds onto the grown target, for example 104/100 and
            // 54/50 in the example above. The last translate pulls the copy back by half the
            // stroke width on both axes.
            sTf.scale(x2 / rec.width, y1 / rec.height, 1);
            sTf.translateOrdered(x2 / 2.0f + sx, y1 / 2.0f + sy, 1);
            float lx = -sw / 2.0f;
            float ly2 = -sw / 2.0f;
            sTf.translate(lx, ly2);
            outlinePath.transform = sTf;
            // The original path goes in first and its outline copy after it, so each pair stays
            // adjacent in the new group.
            node.add(path);
            node.add(outlinePath);
        }
        return node;
    }

    /**
     * Lays out the shape's text and adds it to the returned group inside a LayerGroup. When
     * auto-width or auto-height is on, it first resizes the owner's transform to fit the text,
     * re-renders the geometry with the new size, records the frame bounds, and recollects labels
     * and sizes. It then builds the text node by one of two paths, applies contour, style and
     * action wrappers, and returns either the re-rendered geometry or the passed-in node with the
     * layer added.
     */
    public final GroupNode layoutContent(RenderContext ctx, StyleReference styleRef, GroupNode node) {
        TextEngine engine = (TextEngine) ((RenderHost) (RenderTarget) ctx.host).getServices().textEngine;
        long packedSize = this.getPackedOrigin();
        Contour[] labels = this.collectLabels(ctx);

        // image and oddLabels are decided from this first collection and keep these values even
        // after the auto-fit branch recollects labels.
        boolean image = labels.length > 0;
        boolean oddLabels = labels.length % 2 != 0;
        boolean needBg = this.owner.isAutoWidth() || oddLabels;
        TextLayouter layouter = (TextLayouter) engine;
        // Lets the layouter grow its width for auto-width shapes, and always when text goes along
        // an odd number of contours.
        layouter.growWidth = needBg;
        layouter.width = Float.intBitsToFloat((int) packedSize);
        layouter.height = BitOps.height(packedSize);
        Object prepared = layouter.prepare((TextContainer) (ShapeModel) this.owner.model);
        // With nothing prepared and a model with no children, the geometry node comes back with no
        // text layer.
        if (prepared == null) {
            ((ShapeModel) this.owner.model).getChildren();
            if (((ShapeModel) this.owner.model).getChildren().getCount() == 0) {
                return node;
            }
        }

        // Reads the layouter's width and height as they stand after prepare and converts them with
        // toEmu; packSz is later passed to textAction.
        float lblW = SvgFormat.toEmu(layouter.width);
        float lblH = SvgFormat.toEmu(layouter.height);
        long packSz = BitOps.pack(lblW, lblH);
        Rect textBounds = Rect.EMPTY;
        GroupNode result;
        if (!this.owner.isAutoWidth() && !this.owner.isAutoHeight()) {
            result = node;
        } else {
            if (this.isVerticalLayout()) {
                packSz = BitOps.pack(lblH, lblW);
            }
            // Must be taken before any field of the owner's transform is changed below, since
            // render restores exactly this copy.
            this.cachedBox = this.owner.getTransform().copy();

            Rect area = this.getInsetBounds();
            long fullPt = sizeOf((ShapeModel) this.owner.model);

            ShapeTransform orig = this.owner.getTransform();
            // x and y are the margins outside the inset area: the scaled full size minus the inset
            // width or height.
            double x = (float) (orig.scaleX
                    * Float.intBitsToFloat((int) fullPt) - area.width);
            double y = (float) (orig.scaleY
                    * BitOps.height(fullPt) - area.height);

            boolean reverseX = this.isVerticalLayout()
                    ? this.owner.isAutoHeight()
                    : this.owner.isAutoWidth();
            boolean reverseY = this.isVerticalLayout()
                    ? this.owner.isAutoWidth()
                    : this.owner.isAutoHeight();

            double scale;
            // A new scale factor adds the margin back to the text size and divides by the unscaled
            // size. Example: full width 100, margin 20, text width 150 give (150 + 20) / 100 =
            // 1.7. An axis that is not auto-fitted keeps its old scale; for vertical layouts
            // auto-height drives x and auto-width drives y.
            if (reverseX) {
                scale = (Float.intBitsToFloat((int) packSz) + x)
                        / Float.intBitsToFloat((int) fullPt);
            } else {
                scale = orig.scaleX;
            }

            double scaleY;
            if (reverseY) {
                scaleY = (BitOps.height(packSz) + y) / BitOps.height(fullPt);
            } else {
                scaleY = orig.scaleY;
            }

            // Sideways upright text has its two factors swapped before they are written back.
            orig.scaleX = this.isTextRotated() ? scaleY : scale;
            orig.scaleY = !this.isTextRotated() ? scaleY : scale;

            if (!this.getProps().isUpright()) {
                // For non-upright text the new offset depends on the original rotation normalized
                // to degrees: 270 uses half the original size, while 90 and 45 also use the grown
                // height. Example at 90: original 100x40 and grown height 60 give shiftX (100 - 40
                // + 60) / 2 = 60 and shiftY 30. Other angles reset the offset to zero.
                double anchor = FloatUtil.normalizeDegrees(this.cachedBox.rotation.degrees());
                float shiftY;
                float shiftX;
                if (FloatUtil.nearlyEqualDouble(anchor, 270.0)) {
                    ShapeTransform sb = this.cachedBox;
                    shiftY = (float) (sb.scaleY / 2.0);
                    shiftX = (float) (sb.scaleX / 2.0);
                } else if (FloatUtil.nearlyEqualDouble(anchor, 90.0)) {
                    double grown = orig.scaleY;
                    shiftY = (float) (grown / 2.0);
                    ShapeTransform sb = this.cachedBox;
                    shiftX = (float) (sb.scaleX - sb.scaleY + grown) / 2.0f;
                } else if (FloatUtil.nearlyEqualDouble(anchor, 45.0)) {
                    double grown = orig.scaleY;
                    shiftY = (float) -grown;
                    ShapeTransform sb = this.cachedBox;
                    shiftX = (float) (sb.scaleX - sb.scaleY - grown) / 2.0f;
                } else {
                    shiftX = 0.0f;
                    shiftY = 0.0f;
                }
                orig.offset = Offsets.pack(shiftX, shiftY);
            }

            ((CanvasState) ctx.canvas).pop();
            ((CanvasState) ctx.canvas).push(this.owner.getTransform());
            result = this.applyStrokeStyle(this.layoutBox(ctx));
            // Effects are applied to a copy only so that its bounds can be measured; result itself
            // carries no effects from this step.
            GroupNode cp = (GroupNode) result.copy();
            if (!this.owner.skipsEffects()) {
                this.applyEffects((CanvasState) ctx.canvas, cp);
            }

            Rect vb = NodeBounds.compute(false, false, this.adjustForRotation(cp));
            // For every paint type except 3, the measured bounds shrink by half the line width on
            // each side: width 10 moves x and y in by 5 and takes 10 off each size.
            if (this.owner.getLineProperties().getPaint().getType() != 3) {
                float shadow = -(float) this.owner.getLineProperties().getWidth() / 2.0f;
                vb.x -= shadow;
                vb.y -= shadow;
                vb.width += shadow * 2.0f;
                vb.height += shadow * 2.0f;
            }

            // The frame bounds are stored divided by 12700, the same factor NodeScaler later uses
            // to scale the text nodes.
            this.owner.textFrame.bounds = new Rect(
                    (float) (vb.x / 12700d),
                    (float) (vb.y / 12700d),
                    (float) (vb.width / 12700d),
                    (float) (vb.height / 12700d));

            if (this.isTextRotated()) {
                TextFrameInfo frame = this.owner.textFrame;
                frame.bounds = RectMath.rotate(frame.bounds, 90.0f);
            }

            // The transform has changed, so contours and the layout size are collected again for
            // the text placement below.
            labels = this.collectLabels(ctx);
            packedSize = this.getPackedOrigin();
        }

        GroupNode grp;
        if (oddLabels) {
            // Text along a single contour: lay out each paragraph line by line
            Shape shape = this.owner;
            Contour first = labels[0];
            // The first contour's length divided by 12700 is the starting width; any wider line
            // widens it.
            Measure measure = new LengthMeasure();
            first.accept(new MeasureVisitor(measure));
            float maxWidth = (float) (measure.value / 12700.0);
            grp = new GroupNode();
            // These eight property keys are removed from every copied run. The five of them that
            // carry outline, fill, glow, shadow and reflection settings are read back from the
            // first run when contour text is styled below.
            int[] clearedKeys = {825, 830, 815, 810, 820, 140, 80, 300};
            ChildList children = ((ShapeModel) shape.model).getChildren();
            ChildIterator it = new ChildIterator<>(children);
            float top = 0.0f;
            while (it.hasNext()) {
                TextElement element = (TextElement) it.next();
                if (element.getKind() == 8) {
                    Paragraph paragraph = (Paragraph) element;
                    if (paragraph.hasRuns()) {
                        LineCollector collector = new LineCollector();
                        TextDocument doc = paragraph.getDocument().createTextDocument();
                        TextBuffer buffer = doc.getLayoutRoot().getBody().getBuffer();
                        // Each paragraph is laid out in its own text document with a fixed page
                        // width of 1584, then its lines are collected.
                        doc.getLayoutRoot().getPageSize().setWidth(1584.0);
                        RunList runs = paragraph.getRuns();
                        Objects.requireNonNull(runs);
                        ChildIterator runIt = new ChildIterator<>(runs);
                        while (runIt.hasNext()) {
                            TextRun run = (TextRun) runIt.next();
                            Run copy = new TextRun(doc, run.text, (RunProperties) run.properties.copy());
                            for (int k = 0; k < 8; k++) {
                                copy.properties.remove(clearedKeys[k]);
                            }
                            // Runs with automatic colour get an explicit colour under key 160,
                            // taken from the style reference when one exists and from the
                            // paragraph's theme colour otherwise.
                            if (FlagUtil.same(run.properties.getColor(), FlagUtil.AUTO)) {
                                PropertyMap runProps;
                                FlagUtil color;
                                if (styleRef != null) {
                                    runProps = copy.properties;
                                    color = StyleColors.textColor(styleRef);
                                } else {
                                    runProps = copy.properties;
                                    color = ParagraphColors.textColor(paragraph, doc.theme);
                                }
                                runProps.set(160, color);
                            }
                            buffer.insert(copy, buffer.length, true);
                        }
                        collector.lines = new ArrayList<>();
                        doc.layout(true).getPage(0).collectLines(collector);
                        ArrayList<Element> lines = collector.lines;
                        Rect[] lineBounds = new Rect[lines.size()];
                        int size = lines.size();
                        GroupNode[] lineNodes = new GroupNode[size];
                        // The first pass shapes each line and finds the widest, so the second pass
                        // can align every line of this paragraph against the final width. Wider
                        // lines in later paragraphs do not realign earlier ones.
                        for (int k = 0; k < lines.size(); k++) {
                            Element line = lines.get(k);
                            GroupNode lineNode = new GroupNode();
                            lineNode.add(line);
                            Rect lb = NodeBounds.compute(false, false,
                                    lineNodes[k] = TextShaper.shape(lineNode,
                                            ((RenderEnvironment) ((RenderHost) (RenderTarget) ctx.host).environment)
                                                    .getFontMeasurer(),
                                            null));
                            float w = lb.width;
                            if (w > maxWidth) {
                                maxWidth = w;
                            }
                            lineBounds[k] = lb;
                        }
                        for (int k = 0; k < size; k++) {
                            GroupNode lineNode = lineNodes[k];
                            Rect lb = lineBounds[k];
                            int alignment = paragraph.properties.getAlignment();
                            float dx = alignment != 0
                                    ? alignment != 2 ? (maxWidth - lb.width) * 0.5f : maxWidth - lb.width
                                    : 0.0f;
                            Transform shift = new Transform();
                            // Subtracting the line's own x and y puts its bounds at (dx, top), and
                            // top keeps growing across paragraphs, so all lines stack in one
                            // column.
                            shift.translate(dx - lb.x, top - lb.y);
                            lineNode.transform = shift;
                            FlattenVisitor flattener = new FlattenVisitor(1);
                            lineNode.accept(flattener);
                            grp.add(flattener.result());
                            top += lb.height;
                        }
                    }
                }
            }
            textBounds = new Rect(0.0f, 0.0f, SvgFormat.toEmu(maxWidth), SvgFormat.toEmu(top));
            new NodeScaler().scale(grp, 12700f, true);
        } else {
            GroupNode cp = (GroupNode) layouter
                    .layout(prepared,
                            BitOps.pack(layouter.width, layouter.height),
                            BitOps.height(packedSize), styleRef)
                    .copy();
            new NodeScaler().scale(cp, 12700f, true);

            Transform ch = new Transform();
            // Rotates the laid-out text about its centre. Mapping only two opposite corners is
            // enough for 0 and ±90 degrees: a 200x100 box turned about (100,50) maps them to
            // (150,-50) and (50,150), a 100x200 box.
            ch.rotate(this.getRotationAngle(), Offsets.pack(
                    lblW / 2.0f, lblH / 2.0f));
            Rect inset = this.getInsetBounds();
            Rect cb = RectMath.boundsOf(new long[]{
                    ch.mapPoint(Offsets.pack(0f, 0f)),
                    ch.mapPoint(Offsets.pack(lblW + 0.0f, lblH + 0.0f))});
            // For -90 degree text the start and end anchors take their y from the other placement
            // method.
            boolean rx = this.getRotationAngle() < 0.0f;

            long bl;
            switch (this.getProps().getAnchor()) {
                case 1:
                    // Anchor 1: overflowing text uses the end position. Vertical layouts centre
                    // the text across the inset width and align it to the top, or to the bottom
                    // for -90 degrees. Horizontal layouts align it to the left edge.
                    if (this.isBeyondEdge(cb, inset)) {
                        bl = this.computeEndPosition(cb, inset);
                    } else {
                        float yCenter = -cb.y;
                        float left = -cb.x;
                        float xCenter;
                        if (this.isVerticalLayout()) {
                            xCenter = (inset.width - cb.width) / 2.0f + inset.x + left;
                            yCenter += inset.y;
                            if (FloatUtil.nearlyEqual(this.getRotationAngle(), -90.0f)) {
                                yCenter += inset.height - cb.height;
                            }
                        } else {
                            xCenter = left + inset.x;
                            yCenter += androidx.core.content.res.a.a(inset.height, cb.height, 2.0f, inset.y);
                        }
                        bl = Offsets.pack(xCenter, yCenter);
                    }
                    break;
                case 2:
                    bl = this.computeStartPosition(cb, inset);
                    if (rx) {
                        long other = this.computeEndPosition(cb, inset);
                        bl = Offsets.pack(
                                Float.intBitsToFloat((int) bl),
                                Offsets.unpackY(other));
                    }
                    break;
                default:
                    bl = this.computeEndPosition(cb, inset);
                    if (rx) {
                        long other = this.computeStartPosition(cb, inset);
                        bl = Offsets.pack(
                                Float.intBitsToFloat((int) bl),
                                Offsets.unpackY(other));
                    }
                    break;
            }

            // The placement translation is applied after the rotation; an existing transform on
            // the copy has it concatenated rather than replaced.
            ch.translateOrdered(
                    Float.intBitsToFloat((int) bl), Offsets.unpackY(bl), 1);
            Transform existing = cp.transform;
            if (existing == null) {
                cp.transform = ch;
            } else {
                existing.concat(ch, 1);
            }

            cp.clip = null;
            // Splits the text nodes into parts by the flag values 64 and 262144, so each part can
            // get its own clip below while everything else stays in the plain part.
            GroupNode[] split = NodeSplitter.split(cp, 64);
            GroupNode plainPart = split[0];
            GroupNode part64 = split[1];

            split = NodeSplitter.split(plainPart, 262144);
            GroupNode part262144 = split[1];
            plainPart = split[0];

            Rect cr = this.getContentBounds();
            float line = this.getRoundedWidth();
            boolean sh = !((ShapeModel) this.owner.model)
                    .getDocument().settings.compatibility.isEnabled();
            // With a line thinner than 12700 and the compatibility setting off, the clip grows by
            // half the line width on every side: 2540 grows it by 1270.
            if (line < 12700.0 && sh) {
                float sm = -line / 2.0f;
                cr = insetRect(cr, sm, sm, sm, sm);
            }

            // The plain part's clip grows by the label extents on the sides that run along the
            // lines (left and right when horizontal, top and bottom when vertical) and keeps the
            // insets on the other two.
            float left;
            if (this.isVerticalLayout()) {
                if (Float.isNaN(this.insetLeft)) this.computeInsets();
                left = this.insetLeft;
            } else {
                if (Float.isNaN(this.labelWidth)) this.computeLabelExtents();
                left = -this.labelWidth;
            }

            float top;
            if (this.isVerticalLayout()) {
                if (Float.isNaN(this.labelWidth)) this.computeLabelExtents();
                top = -this.labelWidth;
            } else {
                if (Float.isNaN(this.insetTop)) this.computeInsets();
                top = this.insetTop;
            }

            float right;
            if (this.isVerticalLayout()) {
                if (Float.isNaN(this.insetRight)) this.computeInsets();
                right = this.insetRight;
            } else {
                if (Float.isNaN(this.labelHeight)) this.computeLabelExtents();
                right = -this.labelHeight;
            }

            float bottom;
            if (this.isVerticalLayout()) {
                if (Float.isNaN(this.labelHeight)) this.computeLabelExtents();
                bottom = -this.labelHeight;
            } else {
                if (Float.isNaN(this.insetBottom)) this.computeInsets();
                bottom = this.insetBottom;
            }

            grp = withBounds(plainPart,
                    insetRect(cr, left, top, right, bottom));
            // Content bounds are read again so that the extra parts are clipped without the
            // line-width growth.
            cr = this.getContentBounds();
            if (part64 != null) {
                // The flag-64 part is clipped to the content bounds when the owner has any
                // rotation, and to the inset bounds otherwise.
                grp.add(withBounds(part64,
                        Math.abs(this.owner.getTransform().rotation.degrees()) > 0.0
                                ? cr : this.getInsetBounds()));
            }
            if (part262144 != null) {
                grp.add(withBounds(part262144, cr));
            }

            this.applyTextEffects((CanvasState) ctx.canvas, grp,
                    !this.getProps().isUpright());
        }

        // Text that has contours is redrawn along them. Outline, fill, glow, shadow and reflection
        // are then taken from the first run in the model; a property value of another type counts
        // as absent.
        if (image) {
            FontMeasurer measurer = ((RenderEnvironment) ((RenderHost) (RenderTarget) ctx.host).environment)
                    .getFontMeasurer();
            RenderOptions options = ((RenderHost) (RenderTarget) ctx.host).getOptions();
            grp = new ContourTextRenderer(3).render(grp, labels, textBounds, measurer, options);
            TextRun firstRun = (TextRun) ((ShapeModel) this.owner.model).findChild(21, 0, true);
            if (firstRun != null) {
                FontSpec font = new FontSpec((float) firstRun.getFont().getSize(),
                        firstRun.getFont().getStyle(),
                        firstRun.getDocument().getFontTable().lookup(
                                firstRun.getFont().getName(), firstRun.getFont().getStyle()));
                Object outlineValue = firstRun.properties.get(825);
                OutlineProperties outlineProps = outlineValue instanceof OutlineProperties
                        ? (OutlineProperties) outlineValue : null;
                Object fillValue = firstRun.properties.get(830);
                FillProperties fillProps = fillValue instanceof FillProperties
                        ? (FillProperties) fillValue : null;
                Object glowValue = firstRun.properties.get(815);
                GlowProperties glowProps = glowValue instanceof GlowProperties
                        ? (GlowProperties) glowValue : null;
                Object shadowValue = firstRun.properties.get(810);
                ShadowProperties shadowProps = shadowValue instanceof ShadowProperties
                        ? (ShadowProperties) shadowValue : null;
                Object reflectionValue = firstRun.properties.get(820);
                ReflectionProperties reflectionProps = reflectionValue instanceof ReflectionProperties
                        ? (ReflectionProperties) reflectionValue : null;

                EffectList effects = new EffectList();
                effects.add(EffectFactory.glow(glowProps, font, false));
                effects.add(EffectFactory.shadow(shadowProps, font, false));
                effects.add(EffectFactory.reflection(reflectionProps, font, false));

                ShapeElement placeholder = new ShapeElement(0);
                // A placeholder area whose bounds equal the text group's bounds resolves the
                // stroke and fill, since this text has no shape area of its own.
                ShapeArea area = new ShapeArea(placeholder, (RenderTarget) ctx.host, new DefaultResolver());
                area.path = PathNode.fromRect(area.bounds = NodeBounds.compute(false, false, grp));
                boolean hasOutline = outlineProps != null;
                boolean hasFill = fillProps != null;
                OutlineProperties resolvedOutline = EffectFactory.outline(outlineProps, false);
                FillProperties resolvedFill = EffectFactory.fill(fillProps);
                StrokeStyle stroke = hasOutline ? resolvedOutline.toStroke(area, true) : null;
                FillStyle fillStyle = hasFill ? resolvedFill.toFill(area) : null;
                grp.accept(new StyleApplier(stroke, fillStyle, hasOutline, hasFill));
                grp = (GroupNode) NodeWrapper.wrap(effects, grp, (RenderTarget) ctx.host, null, false);
            }
        }

        // A text action is attached only for non-upright text whose action the Actions check
        // accepts.
        if (this.getProps().action != null
                && !this.getProps().isUpright()
                && Actions.isSupported(this.getProps().action, this.getProps().actionTarget)) {
            grp = (GroupNode) NodeWrapper.wrap(
                    null, grp, (RenderTarget) ctx.host,
                    this.textAction(this.owner, packSz,
                            this.getProps().action,
                            this.getProps().actionTarget, null),
                    this.owner.isInteractive());
        }

        // Contour text laid out line by line gets its text effects only here, with the flag true,
        // while the other layout path applied them inside its own branch.
        if (oddLabels) {
            this.applyTextEffects((CanvasState) ctx.canvas, grp, true);
        }
        ContainerNode layer = new LayerGroup(32768);
        layer.add(grp);
        // Adds the text layer to the re-rendered geometry after auto-fit, or else to the group the
        // caller passed in.
        result.add(layer);
        return result;
    }

    /**
     * Pushes the owner's transform before the try and pops it in finally. It also restores
     * cachedBox, because layoutContent changes the owner's transform in place, and then clears it.
     */
    @Override
    public final Element render(RenderContext ctx) {
        ((CanvasState) ctx.canvas).push(this.owner.getTransform());
        ContainerNode rendered;
        try {
            // Layout box and geometry use the owner's transform as it was pushed; layoutContent
            // may push a resized one before laying out text.
            LayoutBox box = this.layoutBox(ctx);
            GroupNode chart = this.applyStrokeStyle(box);

            TextEngine engine = (TextEngine) ((RenderHost) (RenderTarget) ctx.host)
                    .getServices().textEngine;

            if (((ShapeModel) this.owner.model).hasText() && engine != null) {
                // A style reference is resolved only for shapes outside a group; grouped shapes
                // pass null and take their automatic colour from the paragraph theme.
                StyleReference styleRef = this.owner.group == null
                        ? this.owner.getStyleMatrix().resolve(box.area)
                        : null;
                chart = this.layoutContent(ctx, styleRef, chart);
            } else if (this.owner.textFrame != null
                    && !FloatUtil.isNearZero(this.owner.getScaleX())) {
                chart = PlainTextRenderer.render(ctx, this.owner, chart,
                        this.compact);
            }

            this.applyEffects((CanvasState) ctx.canvas, chart);
            // After an auto-fit resize, the offset comes from the transform saved before the
            // resize, not from the resized one.
            long offset = this.cachedBox != null
                    ? this.cachedBox.packedOffset()
                    : this.owner.getTransform().packedOffset();
            GroupNode bg = this.applyLabelOffset(chart, offset);
            bg = this.adjustForRotation(bg);
            // Wraps the result with the owner's effects and shape action, and NodeFinisher runs on
            // it before it is returned.
            rendered = NodeWrapper.wrap(
                    this.owner.getEffects(), bg, (RenderTarget) ctx.host,
                    this.shapeAction(this.owner, bg, box),
                    this.owner.isInteractive());
            NodeFinisher.finish(rendered);
        } finally {
            ((CanvasState) ctx.canvas).pop();
            if (this.cachedBox != null) {
                this.owner.setTransform(this.cachedBox);
                this.cachedBox = null;
            }
        }
        return rendered;
    }

    public final TextBodyProperties getProps() {
        // Caches the text body on first use; a null from the owner means it is asked again on the
        // next call.
        if (this.props == null) {
            this.props = this.owner.getTextBody();
        }
        return this.props;
    }
}
