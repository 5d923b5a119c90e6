/*
 * Pairs a double size with an int count, holding no behavior.
 */
package app.chart;

public final class SizedValue
{
    public double size;
    public int count;
}
