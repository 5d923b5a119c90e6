/*
 * Hook that takes a Writer and returns one to use instead.
 */
package app.render;

import java.io.Writer;

public interface WriterWrapper
{
    Writer wrap(Writer writer);
}
