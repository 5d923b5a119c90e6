package app.render;

/**
 * Holds one Object in a public field, which starts as null.
 */
public class ValueHolder extends ValueBase
{
    public Object value;
    public ValueHolder(final int flags) {
        // the argument is ignored; the base is always built with 0
        super(0);
    }
}
