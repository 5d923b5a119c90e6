/*
 * Moves bounds vertically, keeping their size and location except for a Y value computed from
 * shift, height, 2.0 and top.
 */
package app.chart;

import app.core.Bounds;
import app.core.ObjectUtil;
import app.core.PointTransform;

public final class PointShiftTransform extends PointTransform
{
	public PointShiftTransform()
	{
		super(6);
	}

	@Override
	public Bounds shiftPoint(Bounds point, float shift)
	{
		float top = point.top;
		float newCenter = androidx.core.content.res.a.a(shift, point.height, 2.0F, top);
		return new Bounds(ObjectUtil.withY(point.location, newCenter), point.getSize());
	}
}
