package app.chart;

/**
 * Record container with the type code 0xF000.
 */
public class TypedContainer extends RecordContainer
    {
    /**
     * Initializes a new {@link TypedContainer} class.
     */
    public TypedContainer() {
        // Every instance has type code 0xF000; no constructor takes another.
        super(0xF000);
    }

    /**
     * Returns the child record of type {@link ChildRecord}.
     */
    public final ChildRecord getOxComponent()
    {
        return (ChildRecord) getChild(ChildRecord.class);
    }
}
