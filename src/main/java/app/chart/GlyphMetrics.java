/*
 * Unpacks a long holding two floats: the low 32 bits become rawLow and the value from
 * BitOps.highFloat becomes the high value. Copies are clamped so negatives become 0, and a flag
 * records whether either value was negative; accessors multiply by scale.
 */
package app.chart;

import app.util.BitOps;

/**
 * Values unpacked from a packed pair of floats, clamped at zero and
 * multiplied by a scale on request.
 */
public final class GlyphMetrics
{
    public GlyphFont font;
    public long packedBits;

    public float rawLow;
    public float clampedHigh;
    public float clampedLow;
    public boolean isNegative;
    public boolean isSpecial;
    /**
     * The constructor leaves this at 0, so the scaled accessors return 0 until a caller assigns
     * it.
     */
    public float scale;

    public final float scaledHigh()
    {
        return clampedHigh * scale;
    }

    public final float scaledLow()
    {
        return clampedLow * scale;
    }

    public final float scaledRaw()
    {
        return rawLow * scale;
    }

    public final boolean isDrawable()
    {
        // Uses the raw value rather than the clamped one. For example, rawLow -1.5 gives
        // clampedLow 0 but is not drawable.
        return !isSpecial && rawLow >= 0;
    }

    public GlyphMetrics(GlyphFont o, long l)
    {
        this.font = o;
        packedBits = 0;

        rawLow = Float.intBitsToFloat((int)l);
        clampedHigh =
            BitOps.highFloat(l) >= 0 ?
            BitOps.highFloat(l) : 0;
        clampedLow =
            Float.intBitsToFloat((int)l) >= 0 ?
            Float.intBitsToFloat((int)l) : 0;

        isNegative = Float.intBitsToFloat((int)l) < 0 ||
                         BitOps.highFloat(l) < 0;
        isSpecial = o.info.type == 5;
    }
}
