/*
 * A DocumentNode built with a null second argument that dispatches visitors to visitLeaf.
 */
package app.chart;

public final class LeafNode extends DocumentNode
{
    public LeafNode(NodeInfo info) {
        super(info, null);
    }

    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visitLeaf(this);
    }
}
