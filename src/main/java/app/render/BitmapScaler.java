/*
 * Shrinks ARGB_8888 bitmaps by area averaging, and also offers a plain canvas-based resize.
 * downscaleBitmap copies the pixels into an int array and averages every source pixel that a
 * target pixel covers, weighted by the covered fraction. It then builds a new bitmap from the
 * result. clampToByte turns each weighted channel sum back into a byte value.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.nio.IntBuffer;

public final class BitmapScaler
{
    /**
     * The second argument is used as the target width and the third as the target height. When
     * both are zero or negative the source comes back untouched; otherwise it is recycled before
     * returning.
     */
    public static Bitmap downscaleBitmap(Bitmap srcBitmap, int preSubSampledWidth, int toWidth)
    {
        if (preSubSampledWidth <= 0 && toWidth <= 0)
        {
            return srcBitmap;
        }

        final int srcW = srcBitmap.getWidth();
        final int srcH = srcBitmap.getHeight();

        if (srcBitmap.getConfig() != Bitmap.Config.ARGB_8888)
            throw new UnsupportedOperationException("PixelExtractor for config '" + srcBitmap.getConfig() + " is not implemented yet.");

        // Read the source pixels into an array
        IntBuffer buffer = IntBuffer.allocate(srcBitmap.getHeight() * srcBitmap.getWidth());
        srcBitmap.copyPixelsToBuffer(buffer);
        final int[] source = buffer.array();
        final int rowStride = srcBitmap.getWidth();

        // Target dimensions
        final int tgtW = preSubSampledWidth;
        final int tgtH = toWidth;

        // Destination buffer
        final int[] dest = new int[tgtW * tgtH];

        // Precompute scaling factors
        final float scaleX = (float) srcW / tgtW;
        final float scaleY = (float) srcH / tgtH;

        // Precompute normalization factor
        final float normalizationFactor = (float) (srcW * srcH) / (tgtW * tgtH);

        // Main downscaling loop
        for (int y = 0; y < tgtH; y++)
        {
            final float startY = y * scaleY;
            float endY = startY + scaleY;
            if (!(endY <= srcH)) endY = srcH;

            final int outBase = y * tgtW;
            for (int x = 0; x < tgtW; x++)
            {
                final float startX = x * scaleX;
                float endX = startX + scaleX;
                if (!(endX <= srcW)) endX = srcW;

                float accumA = 0.0f, accumR = 0.0f, accumG = 0.0f, accumB = 0.0f;

                // Walks source rows in pieces cut at whole-pixel boundaries and at the cell's
                // edge, so a row that is only partly covered adds only its covered height.
                for (float cy = startY; cy < endY; )
                {
                    int pcy = (int) cy;
                    float yNext = pcy + 1;
                    if (!(yNext <= endY)) yNext = endY;

                    // Dividing by normalizationFactor, the source area of one target pixel (scaleX
                    // × scaleY), makes the weights for one target pixel sum to 1.
                    float yWeight = (yNext - cy) / normalizationFactor;

                    // Example: for 3 source columns into 2 targets, scaleX is 1.5 and target x = 0
                    // covers [0, 1.5), taking pixel 0 with width 1 and pixel 1 with width 0.5.
                    for (float cx = startX; cx < endX; )
                    {
                        int iX = (int) cx;
                        float xNext = iX + 1;
                        if (!(xNext <= endX)) xNext = endX;

                        float weight = (xNext - cx) * yWeight;

                        int val = source[rowStride * pcy + iX];

                        // Channels are taken from the top byte down and packed back in the same
                        // order, so the layout of the source ints is kept.
                        accumA += ((val >>> 24) & 0xFF) * weight;
                        accumR += ((val >>> 16) & 0xFF) * weight;
                        accumG += ((val >>> 8) & 0xFF) * weight;
                        accumB += (val & 0xFF) * weight;

                        cx = xNext;
                    }

                    cy = yNext;
                }

                // Clamp and pack
                int aOut = clampToByte(accumA);
                int rOut = clampToByte(accumR);
                int gOut = clampToByte(accumG);
                int bOut = clampToByte(accumB);

                dest[outBase + x] = (aOut << 24) | (rOut << 16) | (gOut << 8) | bOut;
            }
        }

        // The source is recycled here, so callers must not draw or read it after a call that
        // reaches this point.
        srcBitmap.recycle();

        Bitmap bmp = Bitmap.createBitmap(tgtW, tgtH, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(IntBuffer.wrap(dest));
        return bmp;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int toWidth, int toHeight)
    {
        // Scales the whole source into the target rectangle with Paints.BITMAP_PAINT; the new
        // bitmap keeps the source config and the source is not recycled.
        Bitmap smallBitmap = Bitmap.createBitmap(toWidth, toHeight, bitmap.getConfig());

        Canvas canvas = new Canvas(smallBitmap);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, toWidth, toHeight), Paints.BITMAP_PAINT);

        return smallBitmap;
    }

    public static int clampToByte(float val)
    {
        // Only the upper end is capped; weighted sums of non-negative channels with non-negative
        // weights stay at or above zero.
        int v = Math.round(val);

        return Math.min(v, 255);
    }
}
