/*
 * Sets the renderer's graphics transform to the filter state's current transform applied to the
 * pending matrix at the origin point.
 */
package app.chart;

public final class TransformOperator extends Operator
{
	public Matrix pending = new Matrix(2);

	@Override
	public final void execute(ImageRenderer renderer)
	{
		GraphicsState graphicsState = (GraphicsState) renderer.state;

		FilterState filterState = (FilterState) renderer.context;
		Point lower = (Point) renderer.origin;

		graphicsState.transform = filterState.current.apply(pending, lower);
	}

	@Override
	public final int getOperatorId()
	{
		return 8;
	}
}
