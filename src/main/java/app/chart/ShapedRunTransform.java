/*
 * Run transform for an edge locator that hands each run to the base applyDefault.
 */
package app.chart;

public final class ShapedRunTransform extends RunTransform
{
    public ShapedRunTransform(Locator edge)
    {
        super(edge);
    }

    @Override
    public final TextToken[] transform(TextToken[] run)
    {
        return applyDefault(run);
    }
}
