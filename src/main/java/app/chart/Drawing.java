/*
 * Wraps shape data together with an optional effect, a crop transform, a rotation and a visibility
 * flag, and turns them into a positioned byte buffer when rendered. The shape, effect and
 * transform fields are created by their getters when missing, so equality, hashing and rendering
 * see defaults rather than nulls. render takes the shape bytes and may re-encode them through a
 * cached Renderer when some attributes pass the context's settings filter. It then crops the
 * result, applies the effect and, for visible drawings, orients and scales the layer. The scale
 * accessors read and write the last kind-5 attribute in the shape's attribute list.
 */
package app.chart;

import app.render.Bounds;
import app.render.ByteBuffer;
import app.render.CharUtil;
import app.render.Encoder;
import app.render.ErrorOutcome;
import app.render.FlagUtil;
import app.render.HashUtil;
import app.render.Outcome;
import app.render.Rect;
import app.render.ShapeUtil;
import app.render.Stream;
import app.render.Transform;
import app.util.CollectionUtils;
import java.util.ArrayList;
import java.util.Iterator;

public class Drawing extends Shape {
    public ShapeData shape;
    public Effect effect;
    /**
     * When nonzero, render passes this value twice to Bounds.create to recompute the bounds before
     * cropping.
     */
    public int rotation;
    /**
     * Created with argument 0 on the first render that reaches the re-encoding step, and reused by
     * later renders.
     */
    public Renderer renderer;
    public boolean visible;
    public Affine transform;

    public Drawing() {
        this.visible = true;
        this.transform = new Affine();
    }

    public final Effect getEffect() {
        if (this.effect == null) {
            this.effect = new DefaultEffect();
        }

        return this.effect;
    }

    /**
     * Scans the attributes from the end, so the last attribute of kind 5 wins. Returns null when
     * there is none. getScale and setScale both rely on this lookup.
     */
    public final NumericValue findRotationNode() {
        NumericValue value;

        for (int i = getShape().getAttributes().size() - 1; i >= 0; i--) {
            if (getShape().getAttributes().get(i).getKind() != 5)
                continue;

            value = (NumericValue) getShape().getAttributes().get(i);
            return value;
        }

        value = null;

        return value;
    }

    public final ShapeData getShape() {
        if (this.shape == null) {
            this.shape = new ShapeData();
        }

        return this.shape;
    }

    public final Affine getTransform() {
        if (this.transform == null) {
            this.transform = new Affine();
        }

        return this.transform;
    }

    /**
     * The cast relies on super.equals having returned false for anything that is not a Drawing.
     * Comparing through the getters means an unset field equals a freshly created default, and the
     * getters create missing fields on both objects.
     */
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }

        Drawing other = (Drawing) obj;

        boolean isEqual =
                other.rotation == this.rotation &&
                        other.visible == this.visible &&
                        CollectionUtils.equalsNullSafe(other.getTransform(), this.getTransform()) &&
                        CollectionUtils.equalsNullSafe(other.getEffect(), this.getEffect()) &&
                        CollectionUtils.equalsNullSafe(other.getShape(), this.getShape());

        return isEqual;
    }

    /**
     * Combines the field hashes with XOR. The null checks never fail because each getter creates
     * its field, so calling hashCode also fills in the defaults.
     */
    public int hashCode() {
        int hash = 0;

        hash ^= HashUtil.hashInt(this.rotation);

        hash ^= HashUtil.hashBool(this.visible);

        if (this.getTransform() != null) {
            hash ^= this.getTransform().hashCode();
        }

        if (this.getEffect() != null) {
            hash ^= this.getEffect().hashCode();
        }

        if (this.getShape() != null) {
            hash ^= this.getShape().hashCode();
        }

        return hash;
    }

    @Override
    public final Outcome render(Context context) {
        // Without shape bytes, render returns a FAILED outcome instead of a buffer.
        byte[] bytes = getShape().getBytes();

        if (bytes == null) {
            return new ErrorOutcome(FlagUtil.FAILED);
        }

        // The buffer wraps the shape's byte array from offset 0. The length, clip and layer
        // changes below all go onto this one object, and it is what render returns.
        ByteBuffer buffer = new ByteBuffer(bytes, 0);

        if (this.renderer == null) {
            this.renderer = new Renderer(0);
        }

        Renderer renderer = this.renderer;
        ArrayList<Attribute> attributes = getShape().getAttributes();
        // Only attributes accepted by the context's settings are used as font references. When
        // none pass, the re-encoding block is skipped.
        ArrayList<FontRef> fonts = (ArrayList) Filters.select(attributes, context.getSettings());

        fontPass:
        if (fonts.size() != 0) {
            int mode = ShapeUtil.readMode(buffer.length);
            Settings settings = context.settings;

            Stream output;

            try {
                output = new Stream(buffer);
            }
            catch (Exception exception) {
                // If the output stream cannot be created, the labelled break abandons re-encoding
                // and render goes on with the buffer unchanged.
                break fontPass;
            }

            Encoder encoder = new Encoder(output);

            try {
                int count = 0;

                FontRef fontRef;

                // Copies the filtered references into an array in iteration order, which is the
                // form Renderer.render takes.
                FontRef[] list = new FontRef[fonts.size()];

                Iterator<FontRef> iterator = fonts.iterator();

                while (iterator.hasNext()) {
                    fontRef = iterator.next();
                    list[count++] = fontRef;
                }

                // The renderer's return value becomes the buffer length. The encoder is disposed
                // and output is closed even if rendering throws.
                buffer.length = renderer.render(encoder, list, mode, settings);
            } finally {
                encoder.dispose();
                output.close();
            }
        }

        // The bounds are read from the shape's byte array captured at the start of render.
        Bounds bounds = ShapeUtil.boundsOf(bytes);

        if (this.rotation != 0) {
            int x = bounds.left;
            int y = bounds.top;
            int width = bounds.getRight();
            int height = bounds.getBottom();
            // The rotated bounds keep the left and top values and pass the right and bottom edges
            // as the width and height arguments.
            bounds = Bounds.create(x, y, width, height, this.rotation, this.rotation);
        }

        float sourceWidth = bounds.x;
        float sourceHeight = bounds.y;

        // Crop fractions are applied against the source extent.
        Affine transform = getTransform();
        double offset = 0.0F;
        double widthValue = sourceWidth;
        // Crop values are fractions of the source extent measured inward from each edge. With
        // width 200, cropLeft 0.1 and cropRight 0.25, the destination runs from x 20 to 200 - 50 =
        // 150.
        float cropLeft = (float) (transform.cropLeft * widthValue + offset);
        float cropRight = (float) (sourceWidth + 0.0F - widthValue * transform.cropRight);
        double heightValue = sourceHeight;

        Rect destinationRect = Rect.of(cropLeft, (float) (transform.cropTop * heightValue + offset), cropRight, (float) (sourceHeight + 0.0F - heightValue * transform.cropBottom));

        // The clip is the destination clamped to the bounds: left and top are raised to 0, and
        // right and bottom are lowered to the bounds' right and bottom edges. A negative crop
        // therefore does not widen the clip.
        float newX = destinationRect.left < 0 ? 0 : destinationRect.left;

        float newY = destinationRect.getRight() > bounds.getRight() ? bounds.getRight() : destinationRect.getRight();

        float newY2 = destinationRect.top < 0 ? 0 : destinationRect.top;

        float newY3 = destinationRect.getBottom() > bounds.getBottom() ? bounds.getBottom() : destinationRect.getBottom();

        buffer.clipRect = Rect.of(newX, newY2, newY, newY3);

        // Maps the destination rectangle onto the clip rectangle. When no clamping happened the
        // two are equal.
        Transform transform1 = Transform.between(destinationRect, buffer.clipRect);

        buffer.getLayer().apply(transform1, 1);

        // The effect is applied after cropping, using the possibly rotated bounds.
        getEffect().apply(buffer, context, bounds);

        if (this.visible) {
            Rect area = context.area;

            // The orientation transform is built about the centre of the context area.
            Transform transform2 = Orientation.transformFor(context, CharUtil.point(area.width / 2.0F, area.height / 2.0F));

            buffer.getLayer().apply(transform2, 1);

            double scaleX2 = context.scaleX;
            // A negative scale mirrors the layer, so the translation shifts it back by the full
            // area extent. With scaleX -1 and a width of 300, x maps to -x + 300 and stays inside
            // the area.
            float translateX = scaleX2 < 0 ? context.area.width : 0;

            double scaleY2 = context.scaleY;
            float translateY = scaleY2 < 0 ? context.area.height : 0;

            Transform transform3 = new Transform((float) scaleX2, 0, 0, (float) scaleY2, translateX, translateY);

            buffer.getLayer().apply(transform3, 1);
        }

        return buffer;
    }

    @Override
    public final int getTag() {
        return 0;
    }

    @Override
    public final FlagUtil getFlags(Context context) {
        return FlagUtil.DEFAULT;
    }

    @Override
    public final byte[] getBytes() {
        return getShape().getBytes();
    }

    @Override
    public final Shape duplicate() {
        // Nested objects are copied through their own copy methods, and fields that are unset stay
        // null. The renderer is not copied, so the copy builds its own on first render.
        Drawing copy = new Drawing();
        copy.rotation = this.rotation;
        copy.visible = this.visible;

        if (this.transform != null) {
            copy.transform = this.transform.copy();
        }

        if (this.effect != null) {
            copy.effect = this.effect.copy();
        }

        if (this.shape != null) {
            copy.shape = this.shape.copy();
        }

        return copy;
    }

    @Override
    public final double getScale() {
        // Defaults to 1 when the shape has no kind-5 attribute.
        NumericValue node = findRotationNode();
        if (node == null) {
            return 1;
        }

        return node.value;
    }

    @Override
    public final void setScale(double value) {
        NumericValue node = findRotationNode();

        // When no such attribute exists, a new NumericValue is appended to the shape's attribute
        // list before the value is set.
        if (node == null) {
            node = new NumericValue();
            getShape().getAttributes().add(node);
        }

        node.value = value;
    }

    @Override
    public final Result getResult(Context context) {
        return Registry.wrapResult(FlagUtil.DEFAULT);
    }

    @Override
    public final int getType() {
        // Returns 3 when there is no effect or its type is 3, and 2 otherwise. It reads the field
        // directly so that no default effect is created.
        Effect effect = this.effect;
        return effect != null && effect.getType() != 3 ? 2 : 3;
    }
}
