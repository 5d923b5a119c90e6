/*
 * Extends ResourcePath with a counter so that nextId yields numbered names.
 */
package app.chart;

import app.render.IntFormat;
import app.render.StringFormat;

public final class UniqueNameGenerator extends ResourcePath
{
    public int index;
    public ResourceReader old;

    public UniqueNameGenerator(String lastFolder, ResourceParameters parameters, String decodeFileName, String presetDecodeFileName, String filterIdentifier, boolean isEven, ResourceReader reader)
    {
        super(lastFolder, parameters, decodeFileName, presetDecodeFileName, filterIdentifier, false, isEven);
        old = null;
    }

    public final String nextId(String str)
    {
        // Pre-increment makes the first id use 1; the prefix is 'image' whenever source is set,
        // and prefix, number and str are joined by dots.
        ++index;
        String prefix = source != null ? "image" : this.prefix;
        return StringFormat.format("{0}.{1}.{2}", prefix, IntFormat.toText(index), str);
    }
}
