/*
 * Stores one double as an attribute value with type id 3, compares it with FloatUtil.areEqual
 * after the superclass check, and copies it by clone.
 */
package app.chart;

import app.render.FloatUtil;
import app.render.HashUtil;

public final class DoubleAttribute extends AttributeValue implements Cloneable
{
	public double value;

	@Override
	public final int getTypeId()
	{
		return 3;
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (!super.equals(obj))
			return false;

		DoubleAttribute attr = (DoubleAttribute)obj;
		return FloatUtil.areEqual(attr.value, value);
	}

	@Override
	public final int hashCode()
	{
		double val = value;

		// The value's hash is XORed with 3, the same number the type id returns.
		return HashUtil.hashDouble(val) ^ 3;
	}

	@Override
	public final AttributeValue copy()
	{
		try
		{
			return (DoubleAttribute)clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
