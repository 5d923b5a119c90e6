package app.chart;

/**
 * Node factory whose visitor is a {@link DefaultTreeVisitor}.
 */
public final class DefaultNodeFactory extends NodeFactory {

    /**
     * Initializes a new instance of the {@link DefaultNodeFactory} class.
     */
    public DefaultNodeFactory()
    {
    }

    @Override
    public final TreeVisitor createVisitor()
    {
        // Every call builds a new visitor, so callers never share one.
        return new DefaultTreeVisitor();
    }
}
