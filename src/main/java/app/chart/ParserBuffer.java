/*
 * Holds a parser's text buffer, position, reader, nesting depth and closed flag.
 */
package app.chart;

import app.render.InputReader;

public final class ParserBuffer
{
    public StringBuilder text = new StringBuilder();
    public int position = 0;
    public InputReader reader;
    public int depth;
    public boolean closed;
}
