/*
 * Converts a Brush model into a ShaderBrush chosen by its numeric type, and rasterizes
 * path-gradient brushes into PNG-backed BitmapBrush objects. renderVisual drives the raster path.
 * It bakes the brush transform into a copy and asks createBrush for that copy's paint. It then has
 * renderBitmap paint a masked and filtered backdrop sized from the bounds, and passes both to
 * drawToPng, which fills the bounds over that bitmap and encodes it. renderBitmap and drawToPng
 * build the same bounds-to-bitmap transform, so the backdrop and the fill line up. The temporary
 * shaders in renderBitmap and renderVisual are disposed on success and on failure.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;

public final class BrushConverter {
    /**
     * Fallback 100 by 100 size that drawToPng uses when it is given no bitmap.
     */
    public static final RectF DEFAULT_BOUNDS
            = new RectF(0, 0, 0 + 100, 0 + 100);
    public Brush source;
    public ShaderBrush brush;

    /**
     * Returns null for a null source and throws IllegalArgumentException for a type code outside 0
     * to 4. Each case casts the source to the class for its code, so a code that does not match
     * the object's class ends in ClassCastException.
     */
    public static ShaderBrush createBrush(Brush source) {
        if (source == null) return null;

        BrushConverter converter = new BrushConverter(source);
        // A converter built here has no brush yet, so the switch below picks one on every call.
        if (converter.brush == null) {
            ShaderBrush brush;
            switch (source.type) {
                case 0:
                    SolidColorBrush solid = (SolidColorBrush) source;
                    int color = ColorUtil.toArgb(solid.color);
                    brush = new SolidShaderBrush(color);
                    break;
                case 1:
                    ImageBrush us = (ImageBrush) source;
                    byte[] inputData;
                    try {
                        // If the image bytes cannot be read, the default image is used instead; if
                        // that also fails, the shader brush is built from null data.
                        inputData = BrushImages.toBytes(us);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        try {
                            inputData = ShapeUtil.getDefaultImage();
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                            inputData = null;
                        }
                    }
                    brush = new ImageShaderBrush(inputData);
                    break;
                case 2:
                    BitmapBrush bitmapBrush = (BitmapBrush) source;
                    brush = new BitmapShaderBrush(bitmapBrush);
                    break;
                case 4:
                    PathGradientBrush rd = (PathGradientBrush) source;
                    brush = new PathGradientShaderBrush(rd);
                    break;
                case 3:
                    DrawingBrush db = (DrawingBrush) source;
                    brush = new DrawingShaderBrush(db);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown brush type.");
            }
            converter.brush = brush;
        }
        return converter.brush;
    }

    /**
     * Paints a square backdrop for a path-gradient brush. The bitmap is cleared to the brush's
     * first color, the geometry is drawn in a contrasting mask color, and the result goes through
     * a color mask, a size-7 kernel and an adjust step. boundsRect must not be null, since the
     * transform reads it even when renderRect is null.
     */
    public static Bitmap renderBitmap(PathGradientBrush radialGradientBrush, BoundsRect boundsRect,
                                      BoundsRect renderRect) {
        int
                width = 100,
                height = 100;
        // Each side is the larger of the render and bounds sizes, rounded up and clamped to
        // 10..100. For example, render width 40 with bounds width 250 gives 100, and 3 with 5
        // gives 10. With no renderRect both sides stay 100.
        if (renderRect != null) {
            width = Math.max(Math.min(100, (int)
                    Math.ceil((float) Math.max(renderRect.width, boundsRect.width))), 10); // MinBitmapSize
        }
        if (renderRect != null) {
            height = Math.max(Math.min(100, (int)
                    Math.ceil((float) Math.max(renderRect.height, boundsRect.height))), 10);
        }
        // Both sides take the larger value, so the bitmap is always square; 60 by 30 becomes 60 by
        // 60.
        width = Math.max(width, height);
        height = Math.max(width, height);
        RenderTarget results = new BitmapRenderTarget(width, height, 96f, 96f);
        GradientStop[] probable1 = radialGradientBrush.stops;
        // Background color is the first gradient stop if there are stops, else the first surround
        // color, else the center color.
        FlagUtil clr = probable1 != null && probable1.length > 0 ? probable1[0].color :
                radialGradientBrush.surroundColors != null && radialGradientBrush.surroundColors.length > 0 ? radialGradientBrush.surroundColors[0] : radialGradientBrush.centerColor;
        float targetWidth = results.getWidth();
        float targetHeight = results.getHeight();
        Transform transform = new Transform();
        // Moves the bounds center to the origin, scales the bounds to the bitmap size and shifts
        // to the bitmap center, so the bounds fill the bitmap. For example, bounds at (10,20)
        // sized 50 on a 100 bitmap take corner (10,20) to (-25,-25), then (-50,-50), then (0,0).
        // The brush's own transform is multiplied in after these steps.
        transform.translate(-(boundsRect.x + boundsRect.width / 2f),
                -(boundsRect.y + boundsRect.height / 2f));
        transform.scale(targetWidth / boundsRect.width,
                targetHeight / boundsRect.height, 1);
        transform.offset(targetWidth / 2f,
                targetHeight / 2f, 1);
        if (radialGradientBrush.getTransform() != null)
            transform.multiply(radialGradientBrush.getTransform(), 0);
        DrawingContext dc = new DrawingContext(results);
        try {
            dc.clear(clr, results.getWidth(), results.getHeight());
            // the path is drawn in a color that differs from the background
            FlagUtil maskColor = FlagUtil.MASK_COLOR;
            // The mask color is compared by reference with the background. If it is the same
            // object, the fallback mask color is used so the drawn path stays distinct from the
            // clear color.
            if (clr == maskColor) {
                maskColor = FlagUtil.MASK_FALLBACK_COLOR;
            }
            GraphicsPath gpath = PathConverter.toPath(radialGradientBrush.geometry);
            Canvas canvas = dc.getCanvas();
            Matrix matrix = TextWriter.toMatrix(transform);
            canvas.setMatrix(matrix);
            ShaderBrush bb = new SolidShaderBrush(ColorUtil.toArgb(maskColor));
            // The mask shader is disposed whether or not drawing fails, and a failure while
            // disposing is attached to the drawing error as suppressed.
            try {
                canvas.drawPath(gpath, bb.paint);
            } catch (Throwable t) {
                try {
                    bb.dispose();
                } catch (Throwable t2) {
                    t.addSuppressed(t2);
                }
                throw t;
            }
            bb.dispose();
            ColorMask mask = new ColorMask(maskColor, maskColor);
            Bitmap image = results.bitmap;
            // Any failure in masking or filtering is swallowed, and the bitmap with the plain
            // drawn path is kept.
            try {
                Bitmap masked = BitmapEffects.applyColorMask(mask, image);
                image = BitmapEffects.adjust(-1f,
                        BitmapEffects.applyKernel(new FilterKernel(7), masked));
            } catch (Exception ignored) {
            }
            results.bitmap = image;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        } finally {
            dc.close();
        }
        return results.bitmap;
    }

    /**
     * Returns null for a null brush. The copy shares the original's color and stop arrays by
     * reference and differs only in geometry, center and transform. parent is used only to size
     * the backdrop in renderBitmap.
     */
    public static BitmapBrush renderVisual(PathGradientBrush radialGradientBrush,
                                           BoundsRect parent) {
        if (radialGradientBrush == null) return null;
        // The geometry and center are moved by the brush transform first, if it has one, so the
        // copy is built in already transformed coordinates and carries no transform of its own.
        PathGeometry geometry = radialGradientBrush.geometry.toPathGeometry();
        Transform transform = radialGradientBrush.getTransform();
        // center is a packed point; it is transformed as one value when the brush has a transform.
        long center = transform != null ? transform.transformPoint(radialGradientBrush.center) : radialGradientBrush.center;
        if (transform != null) geometry.transform(transform);
        PathGradientBrush transformedBrush = new PathGradientBrush(geometry, center);
        transformedBrush.surroundColors = radialGradientBrush.surroundColors;
        transformedBrush.stops = radialGradientBrush.stops;
        transformedBrush.centerColor = radialGradientBrush.centerColor;
        transformedBrush.interpolationMode = radialGradientBrush.interpolationMode;
        transformedBrush.transform = null;
        transformedBrush.opacity = radialGradientBrush.opacity;

        ShaderBrush bb = createBrush(transformedBrush);
        BitmapBrush png;
        try {
            // The bounds come from the already transformed geometry, so renderBitmap and drawToPng
            // both map this same rectangle onto the bitmap.
            BoundsRect bounds =
                    GeometryUtil.getBounds(transformedBrush.geometry,
                            0);
            png = drawToPng(
                    bounds
                    , bb.paint, renderBitmap(transformedBrush, bounds,
                            parent));
            png.opacity = radialGradientBrush.opacity;
        } catch (Throwable t) {
            // On any failure the shader is disposed before the error is rethrown, with a disposal
            // failure added as suppressed.
            if (bb != null) {
                try {
                    bb.dispose();
                } catch (Throwable t2) {
                    t.addSuppressed(t2);
                }
            }
            throw t;
        }
        bb.dispose();
        return png;
    }

    /**
     * build PNG file
     */
    public static BitmapBrush drawToPng(
            BoundsRect bounds, Paint paint, Bitmap bitmap) {
        // A null bitmap is replaced by a new 100 by 100 ARGB_8888 bitmap. The transform built next
        // matches renderBitmap's, so the bounds rectangle drawn with paint covers the whole
        // bitmap.
        int width, ch;

        width = bitmap != null ? bitmap.getWidth() : (int) DEFAULT_BOUNDS.width();
        ch = bitmap != null ? bitmap.getHeight() : (int) DEFAULT_BOUNDS.width();
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, ch, Bitmap.Config.ARGB_8888);
        }

        float targetWidth = bitmap.getWidth();
        float targetHeight = bitmap.getHeight();

        Transform transform = new Transform();
        transform.translate(-(bounds.x + bounds.width / 2f)
                , -(bounds.y + bounds.height / 2f));
        transform.scale(targetWidth / bounds.width
                , targetHeight / bounds.height, 1);
        transform.offset(0f + targetWidth / 2f
                , 0f + targetHeight / 2f, 1);

        RectF bRect = new RectF(bounds.x, bounds.y, bounds.getRight(), bounds.getBottom());

        // These settings are written into the caller's paint object itself.
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        Canvas canvas = new Canvas(bitmap);
        canvas.setMatrix(TextWriter.toMatrix(transform));
        canvas.drawRect(bRect, paint);

        // PNG is lossless, so the quality value has no effect. The bounds-to-bitmap transform
        // elements are stored on the result as its matrix.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] data = byteArrayOutputStream.toByteArray();

        BitmapBrush resourceStream = new BitmapBrush(data, 0);
        resourceStream.matrix = transform.getElements();
        return resourceStream;
    }

    /**
     * Passes no parent rectangle, so renderBitmap uses its 100 by 100 size.
     */
    public static BitmapBrush renderVisualDefault(PathGradientBrush rd) {
        return renderVisual(rd, null);
    }

    public BrushConverter(Brush source) {
        this.source = source;
    }
}
