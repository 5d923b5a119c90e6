package app.render;

/**
 * Wrapper for {@link AssertionError} which also accepts a cause.
 */
public final class AssertionWrapper extends AssertionError
{
    public final Throwable cause;

    public AssertionWrapper( String message ) {
        super( message );
        cause = null;
    }

    public AssertionWrapper( String message, Throwable cause ) {
        super( message );
        // The cause is kept in this field, not passed to AssertionError; getCause reports it.
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
