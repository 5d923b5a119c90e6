/*
 * Performs arithmetic modulo the prime named in the class comment on 4-limb int arrays, treating
 * each limb as unsigned through 0xFFFFFFFFL masks. Products and squares come from P128Field as 8
 * limbs and are folded down by reduceWide. Additions and subtractions correct a single overflow by
 * adding or removing 2^128 - p = 2^97 + 1, so these one-step corrections assume inputs below p.
 */
package app.render;

/**
 * 128-bit modular arithmetic using unsigned 32-bit limb operations (little-endian).
 *
 * The modulus is 2^128 - 2^97 - 1 (secp128r1), a pseudo-Mersenne prime that allows fast reduction.
 */
public final class P128Arithmetic {

    /**
     * Limbs run least significant first; -3 is 0xFFFFFFFD, the top limb of 2^128 - 2^97 - 1.
     */
    public static final int[] modulus = { -1, -1, -1, -3 };

    public static final int[] reductionB = { 1, 0, 0, 4, -2, -1, 3, -4 };
    public static final int[] reductionC = { -1, -1, -1, -5, 1, 0, -4, 3 };

    /** Negate: result = (modulus - x) mod 2^128, with -0 = 0. */
    public static void negate(int[] x, int[] result) {
        // Zero maps to zero rather than to p, which keeps the result below p.
        if (P128Field.isZero(x))
            result[3] = result[2] = result[1] = result[0] = 0;
        else
            P128Field.subtract(modulus, x, result);
    }

    /** Subtract with modular reduction: result = (x - y) mod modulus. */
    public static void subtractMod(int[] x, int[] y, int[] result) {
        if (P128Field.subtract(x, y, result) != 0) {
            // On a nonzero return the wrapped value is x - y + 2^128. Subtracting 2^97 + 1 (1 from
            // limb 0 and 2 from limb 3) turns it into x - y + p.
            long c = 0xFFFFFFFFL & result[0];
            c -= 1L;
            result[0] = (int) c;
            // The arithmetic shift leaves -1 after a borrow, and that -1 is then carried through
            // limbs 1 and 2.
            c >>= 32;
            if (c != 0L) {
                c += 0xFFFFFFFFL & result[1];
                result[1] = (int) (c);
                c >>= 32;
                c += 0xFFFFFFFFL & result[2];
                result[2] = (int) (c);
                c >>= 32;
            }
            c += 0xFFFFFFFFL & result[3];
            c -= 2L;
            result[3] = (int) c;
        }
    }

    public static void addMod(int[] x, int[] y, int[] result) {
        long c = 0L;
        c += 0xFFFFFFFFL & x[0];
        c += 0xFFFFFFFFL & y[0];
        result[0] = (int) c;
        c >>>= 32;
        c += 0xFFFFFFFFL & x[1];
        c += 0xFFFFFFFFL & y[1];
        result[1] = (int) c;
        c >>>= 32;
        c += 0xFFFFFFFFL & x[2];
        c += 0xFFFFFFFFL & y[2];
        result[2] = (int) c;
        c >>>= 32;
        c += 0xFFFFFFFFL & x[3];
        c += 0xFFFFFFFFL & y[3];
        result[3] = (int) c;
        c >>>= 32;
        // A carry past 2^128, or a sum of at least p, needs one subtraction of p. The top-limb
        // test (limb at least 0xFFFFFFFC) skips the full comparison for most sums.
        if ((int) c != 0 || result[3] >>> 1 >= 0x7ffffffe && P128Field.greaterOrEqual(result, modulus))
            increment(result);
    }

    public static void square(int[] x, int[] result) {
        // The 8-limb temporary holds the full 256-bit square before reduction.
        int[] t = new int[8];
        P128Field.square(x, t);
        reduceWide(t, result);
    }

    /** Reduces an 8-limb value to 4 limbs modulo the prime. */
    public static void reduceWide(int[] xx, int[] result) {
        long x0 = 0xFFFFFFFFL & xx[0];
        long x1 = 0xFFFFFFFFL & xx[1];
        long x2 = 0xFFFFFFFFL & xx[2];
        long x3 = 0xFFFFFFFFL & xx[3];
        long x4 = 0xFFFFFFFFL & xx[4];
        long x5 = 0xFFFFFFFFL & xx[5];
        long x6 = 0xFFFFFFFFL & xx[6];
        long x7 = 0xFFFFFFFFL & xx[7];
        // Folds the high limbs using 2^128 ≡ 2^97 + 1 (mod p); each << 1 is the 2 in 2^97 = 2 *
        // 2^96. Terms stay far below 2^63. The result fits in 128 bits and is then brought below
        // p.
        long t6 = x6 + (x7 << 1);
        long t5 = x5 + (t6 << 1);
        long t4 = x4 + (t5 << 1);
        long c = x0 + t4;
        result[0] = (int) c;
        c >>>= 32;
        c += x1 + t5;
        result[1] = (int) c;
        c >>>= 32;
        c += x2 + t6;
        result[2] = (int) c;
        c >>>= 32;
        c += x3 + x7 + (t4 << 1);
        result[3] = (int) c;
        c >>>= 32;
        // Bits above 2^128 left in c are folded back in by addSmall.
        addSmall((int) c, result);
        if (result[3] >>> 1 >= 0x7ffffffe && P128Field.greaterOrEqual(result, modulus))
            increment(result);
    }

    /** Folds a carry word back into z until no carry remains. */
    public static void addSmall(int x, int[] z) {
        // Each carry c stands for c·2^128, which is congruent to c·(2^97 + 1), so c is added to
        // limb 0 and 2c to limb 3. For example, c = 1 adds 1 plus 2·2^96.
        int c = x;
        while (c != 0) {
            long x0 = 0xFFFFFFFFL & c;
            long sum = 0xFFFFFFFFL & z[0];
            sum += x0;
            z[0] = (int) sum;
            sum >>= 32;
            if (sum != 0) {
                sum += 0xFFFFFFFFL & z[1];
                z[1] = (int) sum;
                sum >>= 32;
                sum += 0xFFFFFFFFL & z[2];
                z[2] = (int) sum;
                sum >>= 32;
            }
            sum += 0xFFFFFFFFL & z[3];
            sum += x0 << 1;
            z[3] = (int) sum;
            // A new carry out of limb 3 repeats the fold.
            c = (int) (sum >> 32);
        }
    }

    public static void multiplyMod(int[] x, int[] y, int[] result) {
        int[] t = new int[8];
        P128Field.multiply(x, y, t);
        reduceWide(t, result);
    }

    public static void squareTimes(int[] x, int k, int[] z) {
        int[] t = new int[8];
        P128Field.square(x, t);
        // Squares k times in all, giving x^(2^k); for example, k = 3 yields x^8. A k of 0 or less
        // still squares once.
        do {
            reduceWide(t, z);
            if (--k <= 0)
                break;
            P128Field.square(z, t);
        } while (true);
    }

    /**
     * Adds 2^97 + 1 and drops any carry past limb 3, which is the same as subtracting p modulo
     * 2^128. addMod and reduceWide use it to bring a value at or above p back below p.
     */
    public static void increment(int[] z) {
        long sum = 0xFFFFFFFFL & z[0];
        sum += 1L;
        z[0] = (int) sum;
        sum >>= 32;
        if (sum != 0) {
            sum += 0xFFFFFFFFL & z[1];
            z[1] = (int) sum;
            sum >>= 32;
            sum += 0xFFFFFFFFL & z[2];
            z[2] = (int) sum;
            sum >>= 32;
        }
        sum += 0xFFFFFFFFL & z[3];
        sum += 0x2L;
        z[3] = (int) sum;
    }
}
