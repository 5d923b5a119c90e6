package app.render;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class BigIntegers
{
    public static final BigInteger ZERO = BigInteger.ZERO;

    /**
     * Return the passed in value as an unsigned byte array of the specified length, padded with
     * leading zeros as necessary.
     *
     * @param pStandardLength the fixed length of the result array.
     * @param pValue          the value to be converted.
     * @return a byte array padded to a fixed length with leading zeros.
     */
    public static byte[] toFixedLengthBytes(int pStandardLength, BigInteger pValue)
    {

        // toByteArray adds a leading zero byte when the top bit is set, and that byte is dropped
        // before padding. For example, 255 gives {0x00, 0xFF}: length 2 returns it unchanged,
        // while length 1 gives {0xFF}.
        byte[] mBytes = pValue.toByteArray();
        if (mBytes.length == pStandardLength)
        {
            return mBytes;
        }

        int mStartSrc = (mBytes[0] == 0) ? 1 : 0;
        int mLength = mBytes.length - mStartSrc;

        if (mLength > pStandardLength)
        {
            throw new IllegalArgumentException("standard length exceeded for value");
        }

        byte[] mTmp = new byte[pStandardLength];
        System.arraycopy(mBytes, mStartSrc, mTmp, pStandardLength - mLength, mLength);
        return mTmp;
    }

    /**
     * Return a random BigInteger not less than 'min' and not greater than 'max'
     *
     * @param min    the least value that may be generated
     * @param max    the greatest value that may be generated
     * @param random the source of randomness
     * @return a random BigInteger value in the range [min,max]
     */
    public static BigInteger randomInRange(BigInteger min, BigInteger max, SecureRandom random)
    {
        int cmp = min.compareTo(max);
        if (cmp >= 0)
        {
            if (cmp > 0)
            {
                throw new IllegalArgumentException("'min' may not be greater than 'max'");
            }

            // Equal bounds return min without drawing.
            return min;
        }

        // When min is large relative to max, this samples 0..max-min and adds min instead of
        // rejecting draws.
        if (min.bitLength() > max.bitLength() / 2)
        {
            return randomInRange(ZERO, max.subtract(min), random).add(min);
        }

        // Makes up to 1000 draws of max.bitLength() bits. The fallback draws one bit fewer than
        // max-min needs, so it covers only part of the range.
        for (int i = 0; i < 1000; ++i)
        {
            BigInteger x = new BigInteger(max.bitLength(), random);
            if (x.compareTo(min) >= 0 && x.compareTo(max) <= 0)
            {
                return x;
            }
        }

        // fall back to a faster (restricted) method
        return new BigInteger(max.subtract(min).bitLength() - 1, random).add(min);
    }


    public static BigInteger fromUnsignedRange(byte[] buf, int off, int len)
    {
        byte[] val = buf;
        if (off != 0 || len != buf.length)
        {
            val = new byte[len];
            System.arraycopy(buf, off, val, 0, len);
        }
        // Signum 1 reads the bytes as unsigned, so {0xFF} is 255; a copy is made only for a
        // sub-range.
        return new BigInteger(1, val);
    }
}
