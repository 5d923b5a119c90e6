package app.render;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Shader;

/**
 * Shader brush for a path gradient. If any setup step fails it falls back to ShaderBrush.FALLBACK
 * with an empty bitmap.
 */
public final class GradientShaderBrush extends ShaderBrush {

    public GradientShaderBrush(PathGradientBrush Grad
    ) {

        PathGradientBuilder bd = null;
        {
            GraphicsPath gp = null;
            try {
                gp = PathConverter.toPath(Grad.geometry);
                bd = new PathGradientBuilder(gp);

                // The center is packed in a long; x comes from the float bits of its low 32 bits.
                bd.setCenterPoint(new PointF(Float.intBitsToFloat((int) Grad.center),
                        CharUtil.unpackY(Grad.center)));
                if (Grad.centerColor != null) {
                    bd.centerColor = ColorUtil.toArgb(Grad.centerColor);
                }

                // ShaderTransform
                Matrix transformHt = TextWriter.toMatrix(Grad.getTransform());
                // Pre-concatenated, so the brush transform is applied to points before what the
                // builder matrix already holds.
                bd.matrix.preConcat(transformHt);

                bd.opacity = Grad.opacity;
                if (Grad.surroundColors != null) {
                    applySurroundColors(Grad, bd);
                }
                if (Grad.stops != null) {
                    TextWriter upd = buildGradientStops(Grad);
                    bd.setStops(upd);
                }
            } catch (Exception ex2) {
                bd = null;
            } finally {
                // The path is closed whether setup succeeds or not.
                if (gp != null) {
                    gp.close();
                }
            }
        }

        if (bd == null) {
            setFallback(ShaderBrush.FALLBACK);
            bitmap = EmptyBitmap.INSTANCE;
            return;
        }

        final Shader shader2 = bd.createShader();

        shader = shader2;
        paint.setShader(shader);
        // Ensures the exposed bitmap exists and is not recycled.
        if (bd.bitmap == null || bd.bitmap.isRecycled()) {
            bd.createShader();
        }
        bitmap = bd.bitmap;
    }

    /**
     * Builds the colors and positions of the gradient stops.
     */
    public static TextWriter buildGradientStops(GradientBrush gradient) {
        // Colors and offsets are parallel arrays, with index i holding stop i.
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
                                           final PathGradientBuilder bd) {
        int len = gradient.surroundColors.length;
        int[] temp = new int[len];

        for (int i = 0; i < gradient.surroundColors.length; i++) {
            temp[i] = ColorUtil.toArgb(gradient.surroundColors[i]);
        }

        bd.surroundColors = temp;

        // The array is assigned before this check, so an empty input still replaces the builder's
        // colors before it throws.
        if (len == 0)
            throw new IllegalArgumentException(
                    "mSurroundColors cannot be empty.");

        // Surround positions are cleared, so defaultBlend depends only on blendPositions.
        bd.surroundPositions = null;
        bd.defaultBlend = PathGradientBuilder.isEmpty(bd.blendPositions) && PathGradientBuilder.isEmpty(bd.surroundPositions);

        bd.opaque = PathGradientBuilder.isOpaque(bd.colors, bd.surroundColors);
    }
}
