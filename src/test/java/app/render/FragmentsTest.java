/*
 * Checks the BigIntegers and ByteChecksum helpers only through their results, using small fixed
 * inputs and one bounded random range.
 */
package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.junit.Test;

public class FragmentsTest {

    @Test
    public void bigIntegers() {
        BigInteger v255 = BigInteger.valueOf(255);
        // The leading zero byte of a value with its top bit set is kept at that length, dropped below it.
        assertArrayEquals(new byte[]{0, (byte) 0xFF}, BigIntegers.toFixedLengthBytes(2, v255));
        assertArrayEquals(new byte[]{(byte) 0xFF}, BigIntegers.toFixedLengthBytes(1, v255));
        // 256 is the bytes 01 00, left-padded with zeros to a length of four.
        assertArrayEquals(new byte[]{0, 0, 1, 0}, BigIntegers.toFixedLengthBytes(4, BigInteger.valueOf(256)));
        // The value is too large for the requested length, since one byte holds at most 255.
        assertThrows(IllegalArgumentException.class,
                () -> BigIntegers.toFixedLengthBytes(1, BigInteger.valueOf(256)));

        SecureRandom random = new SecureRandom();
        BigInteger seven = BigInteger.valueOf(7);
        // Equal bounds leave only one choice, and a lower bound above the upper bound is rejected.
        assertEquals(seven, BigIntegers.randomInRange(seven, seven, random));
        assertThrows(IllegalArgumentException.class, () -> BigIntegers.randomInRange(seven, BigInteger.ONE, random));
        for (int i = 0; i < 50; i++) {
            // Both bounds are inclusive, so any of 100, 101, 102 or 103 passes.
            BigInteger r = BigIntegers.randomInRange(BigInteger.valueOf(100), BigInteger.valueOf(103), random);
            assertTrue(r.intValue() >= 100 && r.intValue() <= 103);
        }

        byte[] buf = {1, (byte) 0xFF, (byte) 0xFE, 2};
        // Offset 1 and length 2 read FF FE as the unsigned value 65534, not a negative one, even
        // though the top bit is set.
        assertEquals(BigInteger.valueOf(0xFFFE), BigIntegers.fromUnsignedRange(buf, 1, 2));
    }

    @Test
    public void byteChecksum() {
        byte[] data = {0, 0, 1, 2, 0, 0, 0, 3, 5};
        // This matches summing big-endian 4-byte words: 00 00 01 02 is 0x0102 and 00 00 00 03 is
        // 3.
        assertEquals(0x0102 + 3, ByteChecksum.checksum(data, 8));
        // A trailing byte counts as the top byte of a zero-padded word.
        assertEquals(0x0102 + 3 + (5 << 24), ByteChecksum.checksum(data, 9));
    }
}
