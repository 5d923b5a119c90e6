/*
 * Holds two boolean flags, set directly, from a mode number, or by testing two floats packed in
 * one long against integer limits.
 */
package app.chart;

import app.render.PackedFloats;

public final class BoolPair {
    public boolean firstFlag;
    public boolean secondFlag;

    // Mode 1 starts with only the second flag set
    public BoolPair(int mode) {
        if (mode != 1) {
            return;
        }
        firstFlag = false;
        secondFlag = true;
    }

    public BoolPair(boolean firstFlag, boolean secondFlag) {
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    /**
     * The low 32 bits of packed are read as the first float, and PackedFloats.second gives the
     * other; each flag is true only when its float strictly exceeds its limit.
     */
    public static BoolPair fromThresholds(long packed, int firstLimit, int secondLimit) {
        return new BoolPair(Float.intBitsToFloat((int) packed) > firstLimit, PackedFloats.second(packed) > secondLimit);
    }
}
