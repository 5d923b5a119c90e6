/*
 * Holds a mode, optional start and end references and a closed flag. Only the no-argument
 * constructor, used for the shared default with mode 1, sets closed to true.
 */
package app.chart;

public final class LayoutState
{
    public static LayoutState defaultState = new LayoutState();

    public int mode;
    public NodeRef start;
    public NodeRef end;
    public boolean closed;

    public LayoutState(int m)
    {
        mode = m;
        start = null;
        end = null;
    }

    public LayoutState(int m, NodeRef s, NodeRef e)
    {
        mode = m;
        start = s;
        end = e;
    }

    public LayoutState()
    {
        mode = 1;
        start = null;
        end = null;
        closed = true;
    }
}
