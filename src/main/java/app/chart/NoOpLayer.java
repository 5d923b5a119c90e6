package app.chart;

/**
 * Layer that does nothing when applied.
 */
public final class NoOpLayer extends Layer
{
    /**
     * Returns always {@code false}.
     */
    @Override
    public final boolean isActive()
    {
        // Always inactive; apply leaves the frames unchanged.
        return false;
    }

    @Override
    public final void apply(Frame frame,
                               Frame start,
                               Span span)
    {
        // No operation.
    }

    public NoOpLayer()
    {
        super(1);
    }
}
