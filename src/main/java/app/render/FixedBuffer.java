/*
 * A BoundedList of Element; the no-argument constructor passes 0 and null to the superclass.
 */
package app.render;

public final class FixedBuffer extends BoundedList<Element>
{
	public FixedBuffer()
	{
		super(0, null);
	}

	public FixedBuffer(int n)
	{
		super(n);
	}
}
