/*
 * Builds a path-gradient shader for a PathGradientBrush by filling a PathGradientBuilder from the
 * brush geometry, center, colors, transform, opacity and stops. Any exception while filling it
 * switches the brush to the fallback shader with an empty bitmap instead of failing construction.
 * This includes an empty surround color array rejected by applySurroundColors.
 */
package app.render;

import android.graphics.Matrix;
import android.graphics.PointF;

public final class GradientShaderBrush extends ShaderBrush {

    public GradientShaderBrush(PathGradientBrush brush) {

        PathGradientBuilder builder = null;
        {
            GraphicsPath path = null;
            try {
                path = PathConverter.toPath(brush.geometry);
                builder = new PathGradientBuilder(path);

                // The low 32 bits of the packed center hold the float bits of x; y is unpacked by
                // CharUtil.
                builder.setCenterPoint(new PointF(Float.intBitsToFloat((int) brush.center),
                        CharUtil.unpackY(brush.center)));
                if (brush.centerColor != null) {
                    builder.centerColor = ColorUtil.toArgb(brush.centerColor);
                }

                // ShaderTransform
                Matrix transformHt = TextWriter.toMatrix(brush.getTransform());
                // The brush transform is prepended to the builder's existing matrix.
                builder.matrix.preConcat(transformHt);

                builder.opacity = brush.opacity;
                if (brush.surroundColors != null) {
                    applySurroundColors(brush, builder);
                }
                if (brush.stops != null) {
                    TextWriter stops = buildGradientStops(brush);
                    builder.setStops(stops);
                }
            } catch (Exception ex2) {
                builder = null;
            } finally {
                // The temporary path is closed whether building succeeds or not.
                if (path != null) {
                    path.close();
                }
            }
        }

        if (builder == null) {
            setFallback(ShaderBrush.FALLBACK);
            bitmap = EmptyBitmap.INSTANCE;
            return;
        }

        shader = builder.createShader();
        paint.setShader(shader);
        // If the builder has no usable bitmap after the first call, createShader runs again only
        // to regenerate it; the shader from that second call is not kept.
        if (builder.bitmap == null || builder.bitmap.isRecycled()) {
            builder.createShader();
        }
        bitmap = builder.bitmap;
    }

    /**
     * Builds the colors and positions of the gradient stops.
     */
    public static TextWriter buildGradientStops(GradientBrush gradient) {
        // Produces parallel arrays in which stop i supplies color i and position i, in the order
        // the stops are stored.
        final int n = gradient.stops.length;
        final int[] clrs = new int[n];
        final float[] pos = new float[n];

        for (int i = 0; i < gradient.stops.length; i++) {
            clrs[i] = ColorUtil.toArgb(gradient.stops[i].color);
            pos[i] = gradient.stops[i].offset;
        }

        return new TextWriter(pos, clrs);
    }

    /**
     * Copies the surround colors of the brush into the builder.
     */
    public static void applySurroundColors(final PathGradientBrush gradient,
                                           final PathGradientBuilder builder) {
        int len = gradient.surroundColors.length;
        int[] temp = new int[len];

        for (int i = 0; i < gradient.surroundColors.length; i++) {
            temp[i] = ColorUtil.toArgb(gradient.surroundColors[i]);
        }

        builder.surroundColors = temp;

        // The colors are stored before this check, but the exception is caught by the constructor,
        // which then drops the builder.
        if (len == 0)
            throw new IllegalArgumentException(
                    "mSurroundColors cannot be empty.");

        builder.surroundPositions = null;
        // Surround positions were just cleared, so default blending depends only on whether blend
        // positions are empty.
        builder.defaultBlend = PathGradientBuilder.isEmpty(builder.blendPositions) && PathGradientBuilder.isEmpty(builder.surroundPositions);

        builder.opaque = PathGradientBuilder.isOpaque(builder.colors, builder.surroundColors);
    }
}
