package app.chart;

/**
 * Gives the start and end points of a range of values.
 */
public interface ValueSource
{
    ValuePoint getStart();
    
    ValuePoint getEnd();
}
