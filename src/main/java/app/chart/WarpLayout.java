/*
 * Derives layout values from a WarpShape when constructed: normalized left and right offsets, an
 * inner anchor inset by the text diagonal plus a margin, and an outer text anchor grown by the
 * text size plus a margin. Static helpers measure an arc span and pick the shorter signed
 * distance.
 */
package app.chart;

import app.core.ArcSpan;
import app.core.Bounds;
import app.core.MathUtil;
import app.core.Units;

public final class WarpLayout
{
	public WarpShape shape;

	public double leftOffset;
	public double width;
	public double rightOffset;
	public Bounds anchorPoint;
	public Bounds textAnchor;

	public WarpLayout(WarpShape shape)
	{
		this.shape = shape;

		double left = shape.left;
		double right = shape.right;
		if (right < 0)
			left += right;
		this.leftOffset = MathUtil.normalize(left);
		this.width = shape.getWidth();

		this.rightOffset = MathUtil.normalize(this.leftOffset + Math.abs(right));

		Bounds textBound = this.shape.textBounds;
		float unit = Units.toPoints(3);
		float num = (3) * unit;
		float num2 = (float)Math.sqrt(textBound.height * textBound.height + textBound.width * textBound.width);
		// Text bounds of 3 by 4 have diagonal 5, so the inset is 5 plus three units.
		float num3 = num2 + num;

		Bounds point = this.shape.anchor;
		if (MathUtil.areClose(point.width, point.height, 1.0))
		{
			this.anchorPoint = Bounds.inflate(point, -num3 / 2, -num3 / 2);
		}
		else
		{
			// When width and height are not close, the vertical inset is the text height plus one
			// unit instead.
			this.anchorPoint = Bounds.inflate(point, -num3 / 2, -(textBound.height + unit));
		}

		textBound = this.shape.textBounds;
		point = this.shape.anchor;
		this.textAnchor = Bounds.inflate(point, (textBound.width + (2) * Units.toPoints(3)) / 2,
				(textBound.height + (2) * Units.toPoints(3)) / 2);
	}

	public static long measureSpan(Bounds point, double radius)
	{
		return new ArcSpan(point, 0, radius).getValue();
	}

	// Returns the shorter of the two normalized distances, negative when going backwards is shorter.
	public static double minSignedOffset(double leftOffset, double rem)
	{
		leftOffset = MathUtil.normalize(leftOffset);
		rem = MathUtil.normalize(rem);
		double delta1 = MathUtil.normalize(rem - leftOffset);
		double delta2 = MathUtil.normalize(leftOffset - rem);
		// On a tie the forward distance is returned.
		return delta1 > delta2 ? -delta2 : delta1;
	}
}
