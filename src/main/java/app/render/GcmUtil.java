/*
 * Helpers for 16-byte blocks seen as four ints: packing bytes into ints, XOR in place, a one-bit
 * right shift that folds in a constant, and a shift-and-XOR multiply built on that shift. The
 * static block precomputes one int per byte value from the same constant -520093696.
 */
package app.render;

public abstract class GcmUtil
{
    // Reduction values for every byte value.
    public static final int[] reductionTable;

    /**
     * Reads four ints from offsets 0, 4, 8 and 12, so buf needs at least 16 bytes; the byte order
     * inside each int is whatever BytePacking.toInt uses.
     */
    public static int[] toIntArray(byte[] buf)
    {
        int[] intBuf = new int[4];
        int i = 0;

        for(int j = 0; j < intBuf.length; ++j)
        {
            intBuf[j] = BytePacking.toInt(buf, i);
            i += 4;
        }

        return intBuf;
    }

    /**
     * Changes x in place, four bytes per pass over four passes; both arrays need at least 16
     * elements.
     */
    public static void xorBlock(byte[] x, byte[] y)
    {
        int i = 0;

        do
        {
            x[i] ^= y[i];
            ++i;
            x[i] ^= y[i];
            ++i;
            x[i] ^= y[i];
            ++i;
            x[i] ^= y[i];
            ++i;
        }
        while(i < 16);
    }

    public static void multiplyByX(int[] x, int[] z)
    {
        int x0 = x[0];
        int x1 = x[1];
        int x2 = x[2];
        int x3 = x[3];
        z[0] = x0 >>> 1;
        z[1] = x0 << 31 | x1 >>> 1;
        z[2] = x1 << 31 | x2 >>> 1;
        z[3] = x2 << 31 | x3 >>> 1;
        // Shifting left by 31 puts the dropped low bit of x3 in the sign bit, and the arithmetic
        // shift by 8 spreads it, so m has its top nine bits set when that bit was 1 and is zero
        // otherwise.
        int m = -(x3 << 31) >> 8;
        z[0] ^= m & -520093696;
    }

    /**
     * Scans the 128 bits of y from the top bit of y[0] down, XORing the current x into the sum on
     * each 1 bit and then shifting x right one place with the same folding as multiplyByX; the
     * product replaces x and y is left unchanged.
     */
    public static void multiply(int[] x, int[] y)
    {
        int z00 = 0;
        int z01 = 0;
        int z02 = 0;
        int z03 = 0;
        int x00 = x[0];
        int x01 = x[1];
        int x2 = x[2];
        int x3 = x[3];

        for(int i = 0; i < 4; ++i)
        {
            int bits = y[i];

            for(int j = 0; j < 32; ++j)
            {
                int m0 = bits >> 31;
                bits <<= 1;
                z00 ^= x00 & m0;
                z01 ^= x01 & m0;
                z02 ^= x2 & m0;
                z03 ^= x3 & m0;
                // Negation keeps the low bit of x3, so c is the same mask as m in multiplyByX,
                // taken before x3 shifts.
                int c = -x3 << 31 >> 8;
                x3 = x3 >>> 1 | x2 << 31;
                x2 = x2 >>> 1 | x01 << 31;
                x01 = x01 >>> 1 | x00 << 31;
                x00 = x00 >>> 1 ^ c & -520093696;
            }
        }

        x[0] = z00;
        x[1] = z01;
        x[2] = z02;
        x[3] = z03;
    }

    static
    {
        int[] table = new int[256];

        for(int x = 0; x < 256; ++x)
        {
            int p = 0;

            for(int i = 0; i < 8; ++i)
            {
                if((1 << i & x) != 0)
                {
                    // Bit i of the index adds the constant shifted right by 7 - i: index 128 gives
                    // the constant, index 1 gives it shifted by 7, and index 3 gives the XOR of
                    // the shifts by 7 and 6.
                    p ^= -520093696 >>> 7 - i;
                }
            }

            table[x] = p;
        }

        reductionTable = table;
    }
}
