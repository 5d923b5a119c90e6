/*
 * Composes two selectors into one. Queries return the smaller of both answers, and changes go to
 * both, first then second. Resolution chains them, so the second selector always sees, and may
 * rewrite, whatever the first produced.
 */
package app.render;

public final class FallbackSelector
    extends Selector
{
    public Selector first;
    public Selector second;

    public FallbackSelector(Selector first, Selector second)
    {
        super(0);
        this.first = first;
        this.second = second;
    }

    @Override
    public final int minPosition
        (String ns, String ln, String name)
    {
        final int
            pos1 = this.first.minPosition(ns, ln, name),
            pos2 = this.second.minPosition(ns, ln, name);
        if (pos1 < pos2)
            return pos1;
        return pos2;
    }

    @Override
    public final void addBoth
        (String ns, String ln, String name)
    {
        this.first.addBoth(ns, ln, name);
        this.second.addBoth(ns, ln, name);
    }

    @Override
    public final String resolve
        (String ns, String ln, String name, String value)
    {
        // A null result from the first keeps the original value. For example, if the first maps
        // "a" to "b", the second then resolves "b".
        String result = this.first.resolve(ns, ln, name, value);
        if (result != null)
            value = result;
        return this.second.resolve(ns, ln, name, value);
    }

    @Override
    public final void setEnabled
        (boolean value)
    {
        this.first.setEnabled(value);
        this.second.setEnabled(value);
    }

    @Override
    public final int minCount()
    {
        int count1 = this.first.minCount();
        int count2 = this.second.minCount();
        if (count1 < count2)
            return count1;
        return count2;
    }

    @Override
    public final String lookup
        (String prefix, String namespaceUri, String localName,
            char[] buffer, int offset, int length)
    {
        // When the first finds a value, the second only resolves it rather than looking it up
        // again; otherwise the lookup falls through to the second.
        String y = this.first.lookup(prefix, namespaceUri, localName,
            buffer, offset, length);
        if (y != null)
            return this.second.resolve(prefix, namespaceUri, localName,
                y);
        return this.second.lookup(prefix, namespaceUri, localName, buffer,
            offset, length);
    }
}
