/*
 * Holds horizontal and vertical ratios plus an integer factor, with copying by clone and value
 * equality over all three fields.
 */
package app.chart;

import app.core.Hashing;
import app.core.MathUtil;
import app.core.ObjectUtil;

public final class ScaleRatio implements Cloneable
{
	public double horizontalRatio;
	public double verticalRatio;
	public int factor = 1;

	public ScaleRatio copy()
	{
		try
		{
			return (ScaleRatio)clone();
		}
		catch (CloneNotSupportedException e)
		{
			// The class is Cloneable, so this only turns the checked exception into an unchecked
			// one.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!ObjectUtil.sameType(this, obj))
			return false;
		ScaleRatio other = (ScaleRatio)obj;
		return other.factor == this.factor
			&& MathUtil.areEqual(other.horizontalRatio, this.horizontalRatio)
			&& MathUtil.areEqual(other.verticalRatio, this.verticalRatio);
	}

	@Override
	public int hashCode()
	{
		int code = 0;
		code ^= Hashing.hashOf(this.horizontalRatio);
		code ^= Hashing.hashOf(this.verticalRatio);
		// Equal ratios cancel under XOR, so ratios 1.5 and 1.5 with factor 2 give code 2.
		code ^= this.factor;

		return code;
	}
}
