/*
 * Each produce call builds a fresh source from the registry entry and wraps it in an adapter and a
 * handle.
 */
package app.render;

public final class WrappedSourceFactory extends Producer {

    @Override
    public final Object produce() {
        // Casts the shared registry key to Entry, so any other kind of key fails here with
        // ClassCastException.
        return new SourceHandle(new SourceAdapter(((SourceRegistry.Entry) SourceRegistry.key).createSource()));
    }
}
