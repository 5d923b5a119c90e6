/*
 * A syntax element that reports itself terminal, with type code 7, which subclasses may override.
 */
package app.chart;

public class TerminalElement extends SyntaxElement
{
    @Override
    public final boolean isTerminal()
    {
        return true;
    }

    @Override
    public int getTypeCode()
    {
        return 7;
    }
}
