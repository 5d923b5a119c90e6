/*
 * An element of the prime field whose modulus is Curve128Constants.prime, held as four 32-bit
 * words with the least significant word first. Each arithmetic method allocates a fresh four-word
 * array, delegates the work to P128Arithmetic, P128Field or Pack routines, and wraps the result in
 * a new element, so these operations leave the receiver's limbs untouched. The BigInteger
 * constructor validates and packs a value. The int[] constructor keeps the given array reference
 * as its limbs.
 */
package app.render;

import java.math.BigInteger;

public final class P128FieldElement extends FieldElement.AbstractFieldElement
{
	public static final BigInteger order = Curve128Constants.prime;

	public int[] limbs;

	public P128FieldElement(BigInteger value)
	{
		// Rejects null, negative values and values at or above the modulus before any packing.
		if ((value == null) || (value.signum() < 0) || (value.compareTo(order) >= 0)) {
			throw new IllegalArgumentException("x value invalid for SecP128R1FieldElement");
		}
		if ((value.signum() < 0) || (value.bitLength() > 128)) {
			throw new IllegalArgumentException();
		}
		int[] words = new int[4];
		int i = 0;
		// Peels off 32 bits per pass, lowest first, into words[0] upward; the 128-bit limit keeps
		// i below 4. For 2^32 + 5 the loop writes words[0]=5 and words[1]=1, then stops.
		while (value.signum() != 0)
		{
			words[i] = value.intValue();
			value = value.shiftRight(32);
			i++;
		}
		// subtract the modulus once when the value is not below it
		long l = 0L;
		// The top-word test runs first, so the full comparison runs only when it passes. The
		// subtraction chains borrows: each l >> 32 is 0 or -1. For example, 0 minus 1 gives l=-1,
		// which stores 0xFFFFFFFF and carries -1 into the next word.
		if ((words[3] >>> 1 >= 2147483646) && (P128Field.greaterOrEqual(words, P128Arithmetic.modulus)))
		{
			l = (words[0] & 0xFFFFFFFFL) - (P128Arithmetic.modulus[0] & 0xFFFFFFFFL) + 0L;
			words[0] = ((int)l);
			l = (words[1] & 0xFFFFFFFFL) - (P128Arithmetic.modulus[1] & 0xFFFFFFFFL) + (l >> 32);
			words[1] = ((int)l);
			l = (words[2] & 0xFFFFFFFFL) - (P128Arithmetic.modulus[2] & 0xFFFFFFFFL) + (l >> 32);
			words[2] = ((int)l);
			words[3] = ((int)((words[3] & 0xFFFFFFFFL) - (P128Arithmetic.modulus[3] & 0xFFFFFFFFL) + (l >> 32)));
		}
		limbs = words;
	}

	public P128FieldElement()
	{
		limbs = new int[4];
	}

	public P128FieldElement(int[] limbs)
	{
		this.limbs = limbs;
	}

	@Override
	public final BigInteger toBigInteger()
	{
		int[] x = limbs;
		byte[] bytes = new byte[16];
		for (int i = 0; i < 4; i++)
		{
			int word = x[i];
			if (word != 0) {
				// 3 - i << 2 parses as (3 - i) << 2, so word 0 lands at byte 12 and word 3 at byte
				// 0, giving big-endian order. Zero words are skipped because the buffer starts
				// zeroed, and signum 1 reads the bytes as unsigned.
				Pack.intToBigEndian(word, bytes, 3 - i << 2);
			}
		}
		return new BigInteger(1, bytes);
	}

	@Override
	public final int getFieldSize()
	{
		return order.bitLength();
	}

	@Override
	public final boolean isZero()
	{
		return P128Field.isZero(limbs);
	}

	@Override
	public final FieldElement divide(FieldElement other)
	{
		int[] result = new int[4];
		// Computes this times the inverse of other; result serves as both an input and the output
		// of multiplyMod.
		Pack.modInverse(P128Arithmetic.modulus, ((P128FieldElement)other).limbs, result);
		P128Arithmetic.multiplyMod(result, limbs, result);
		return new P128FieldElement(result);
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof P128FieldElement)) {
			return false;
		}
		P128FieldElement other = (P128FieldElement)obj;
		return P128Field.isEqual(limbs, other.limbs);
	}

	@Override
	public final FieldElement multiply(FieldElement other)
	{
		int[] result = new int[4];
		P128Arithmetic.multiplyMod(limbs, ((P128FieldElement)other).limbs, result);
		return new P128FieldElement(result);
	}

	@Override
	public final FieldElement add(FieldElement other)
	{
		int[] result = new int[4];
		P128Arithmetic.addMod(limbs, ((P128FieldElement)other).limbs, result);
		return new P128FieldElement(result);
	}

	@Override
	public final FieldElement subtract(FieldElement other)
	{
		int[] result = new int[4];
		P128Arithmetic.subtractMod(limbs, ((P128FieldElement)other).limbs, result);
		return new P128FieldElement(result);
	}

	@Override
	public final int hashCode()
	{
		// Mixes the modulus hash with the limb hash, consistent with equals comparing limbs.
		return order.hashCode() ^ IntArrays.hash(limbs, 4);
	}

	@Override
	public final boolean testBitZero()
	{
		// Reads the low bit of limbs[0], the least significant word, which gives the parity of the
		// stored value.
		return (limbs[0] & 0x1) == 1;
	}

	@Override
	public final boolean isOne()
	{
		return P128Field.isOne(limbs);
	}

	/**
	 * Square root by a fixed chain of squarings and multiplications; null when none exists.
	 */
	@Override
	public final FieldElement sqrt()
	{
		int[] x = limbs;
		// Zero and one are their own roots, so the method returns this itself for them.
		if ((P128Field.isZero(x)) || (P128Field.isOne(x))) {
			return this;
		}
		// t1, t2 and t3 are reused as scratch, and each reduceWide or squareTimes overwrites a
		// buffer that later steps read, so the order of steps cannot change. The candidate ends in
		// t2.
		int[] t1 = new int[4];
		int[] ext1 = new int[8];
		int[] wide1 = ext1;
		P128Field.squareWide(x, ext1);
		P128Arithmetic.reduceWide(wide1, t1);
		int[] ext2 = new int[8];
		int[] wide2 = ext2;
		P128Field.multiplyWide(t1, x, ext2);
		P128Arithmetic.reduceWide(wide2, t1);
		int[] ext3 = new int[4];
		int[] t2 = ext3;
		P128Arithmetic.squareTimes(t1, 2, ext3);
		int[] ext4 = new int[8];
		int[] wide4 = ext4;
		P128Field.multiplyWide(t2, t1, ext4);
		P128Arithmetic.reduceWide(wide4, t2);
		int[] ext5 = new int[4];
		int[] t3 = ext5;
		P128Arithmetic.squareTimes(t2, 4, ext5);
		int[] ext6 = new int[8];
		int[] wide6 = ext6;
		P128Field.multiplyWide(t3, t2, ext6);
		P128Arithmetic.reduceWide(wide6, t3);
		P128Arithmetic.squareTimes(t3, 2, t2);
		int[] ext7 = new int[8];
		int[] wide7 = ext7;
		P128Field.multiplyWide(t2, t1, ext7);
		P128Arithmetic.reduceWide(wide7, t2);
		P128Arithmetic.squareTimes(t2, 10, t1);
		int[] ext8 = new int[8];
		int[] wide8 = ext8;
		P128Field.multiplyWide(t1, t2, ext8);
		P128Arithmetic.reduceWide(wide8, t1);
		P128Arithmetic.squareTimes(t1, 10, t3);
		int[] ext9 = new int[8];
		int[] wide9 = ext9;
		P128Field.multiplyWide(t3, t2, ext9);
		P128Arithmetic.reduceWide(wide9, t3);
		int[] ext10 = new int[8];
		int[] wide10 = ext10;
		P128Field.squareWide(t3, ext10);
		P128Arithmetic.reduceWide(wide10, t2);
		int[] ext11 = new int[8];
		int[] wide11 = ext11;
		P128Field.multiplyWide(t2, x, ext11);
		P128Arithmetic.reduceWide(wide11, t2);
		P128Arithmetic.squareTimes(t2, 95, t2);
		int[] ext12 = new int[8];
		int[] wide12 = ext12;
		// The candidate is squared into t3 and accepted only if the square equals x; otherwise the
		// method returns null.
		P128Field.squareWide(t2, ext12);
		P128Arithmetic.reduceWide(wide12, t3);
		if (P128Field.isEqual(x, t3)) {
			return new P128FieldElement(t2);
		}
		return null;
	}

	@Override
	public final FieldElement invert()
	{
		int[] result = new int[4];
		Pack.modInverse(P128Arithmetic.modulus, limbs, result);
		return new P128FieldElement(result);
	}

	@Override
	public final FieldElement square()
	{
		int[] result = new int[4];
		P128Arithmetic.square(limbs, result);
		return new P128FieldElement(result);
	}

	@Override
	public final FieldElement negate()
	{
		int[] result = new int[4];
		P128Arithmetic.negate(limbs, result);
		return new P128FieldElement(result);
	}

	@Override
	public final FieldElement addOne()
	{
		int[] result = new int[4];
		// Adds one into a new array. If that carries out of the four words, or the top-word test
		// and full comparison show the sum reached the modulus, P128Arithmetic.increment adjusts
		// result before it is wrapped.
		if ((Nat.increment(4, limbs, result) != 0) || ((result[3] >>> 1 >= 2147483646) && (P128Field.greaterOrEqual(result, P128Arithmetic.modulus)))) {
			P128Arithmetic.increment(result);
		}
		return new P128FieldElement(result);
	}
}
