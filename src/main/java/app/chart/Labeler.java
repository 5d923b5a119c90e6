package app.chart;

/**
 * Implemented to turn a Mark into the text shown for it.
 */
public interface Labeler
{
    String format(final Mark mark);
}
