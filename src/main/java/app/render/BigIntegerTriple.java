/*
 * Holds three BigInteger values as cipher parameters, with equality and hashing based on all three
 * values.
 */
package app.render;

import java.math.BigInteger;

public final class BigIntegerTriple
    implements CipherParameters
{
    public BigInteger third;
    public BigInteger first;
    public BigInteger second;

    /**
     * Arguments map by position: a to first, b to second, c to third; the order of the assignments
     * below has no effect.
     */
    public BigIntegerTriple(BigInteger a, BigInteger b, BigInteger c)
    {
        this.third = c;
        this.first = a;
        this.second = b;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof BigIntegerTriple)) {
            return false;
        }

        BigIntegerTriple other = (BigIntegerTriple)o;

        return other.first.equals(first) && other.second.equals(second) && other.third.equals(third);
    }

    @Override
    public int hashCode()
    {
        // XOR of the three hashes agrees with equals, which compares all three fields; a null
        // field makes both methods throw.
        return first.hashCode() ^ second.hashCode() ^ third.hashCode();
    }
}
