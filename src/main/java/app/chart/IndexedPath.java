package app.chart;

/**
 * Expression whose start and end locators come from its integer arguments.
 */
public class IndexedPath extends Expression
                                      implements ValueSource {

    @Override
    public int getPrecedence()
    {
        return 0;
    }

    @Override
    public final Locator getStart()
    {
        // Argument 1 gives the start and, together with argument 0, the end. Both must be Integer
        // values.
        return Locators.atIndex(
            (Integer)getArguments().get(1));
    }

    @Override
    public final Locator getEnd()
    {
        return Locators.between(
            (Integer)getArguments().get(1), (Integer)getArguments().get(0));
    }
}
