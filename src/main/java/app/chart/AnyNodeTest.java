/*
 * Matches on namespace alone, ignoring local name and position, with a zero default priority and a
 * description built from its name pattern with a "*" local part.
 */
package app.chart;

import app.render.StringFormat;

public final class AnyNodeTest
        extends NodeTest
{
    public static TestPriority DEFAULT_ANY = new TestPriority(0, 0, 0);

    public NameTest namePattern;


    @Override
    public final boolean matches(XPathNode node, int position) {
        NameTest pattern = this.namePattern;
        String namespaceUri = node.getNamespaceUri();
        String expected = pattern.namespaceUri;
        // A null expected namespace accepts every node, including nodes that have no namespace.
        return expected == null ? true : StringFormat.areEqual(expected, namespaceUri);
    }


    public AnyNodeTest(NameTest namePattern) { this.namePattern = namePattern; }


    @Override
    public final String getName() { return "any"; }


    @Override
    public final TestPriority getDefaultValue() { return DEFAULT_ANY; }


    @Override
    public final String describe() { return this.namePattern.toPattern("*", null); }
}
