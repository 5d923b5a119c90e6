/*
 * A double-valued entry with type code 5. Equality defers to the base check and then compares the
 * values within FloatUtil's tolerance. The hash mixes 5 with the value's hash.
 */
package app.chart;

import app.render.FloatUtil;
import app.render.HashUtil;

public final class NumericValue extends BaseValue
{
	public double value;

	@Override
	public int getType()
	{
		return 5;
	}

	@Override
	public boolean equals(Object obj)
	{
		// The base equals runs first, so the cast below is reached only after the base check has
		// accepted the object.
		if (!super.equals(obj))
			return false;

		return FloatUtil.nearlyEquals(((NumericValue)obj).value, value);
	}

	@Override
	public int hashCode()
	{
		return 5 ^ HashUtil.hash(value);
	}
}
