/*
 * A standard-kind SeparatedFormat built with '.' and 1 as its base arguments.
 */
package app.chart;

public final class DotSeparatedFormat extends SeparatedFormat
{
    public DotSeparatedFormat()
    {
        super(FormatKinds.standard, '.', 1);
    }
}
