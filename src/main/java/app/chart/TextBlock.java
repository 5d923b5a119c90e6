/*
 * A block element bound to a DocumentNode and its source metadata, with the parent element copied
 * from the owner. getLayout builds LayoutProps lazily from the document's layout spec and caches
 * them. An element counts as top-level placed only at level 0, with an inline layout and a host
 * frame that is not detached. The level is read from the document's section properties.
 */
package app.chart;

import app.render.SourceGroup;
import app.render.SourceMeta;
import java.util.ArrayList;

public class TextBlock extends BlockElement implements Placeable {
    public TextBlock(final DocumentNode owner, final SourceMeta meta, final SourceGroup group) {
        super(owner.getOwner(), group);

        this.sourceNode = meta;
        this.document = owner;

        parentElement = owner.getParentElement();
    }

    public final LayoutProps getLayout() {
        if (layout == null)
            layout = LayoutProps.fromSpec(document.getLayoutSpec());
        return layout;
    }

    public final boolean isTopLevelPlaced() {
        if (getLevel() != 0)
            return false;
        if (!getLayout().isInline())
            return false;
        return !PageElement.isDetached((Frame) document.host);
    }

    @Override
    public int getLevel() {
        return document.getSection().getProperties().level;
    }

    public SourceMeta sourceNode;
    public ArrayList<SourceGroup> children;
    public LayoutProps layout;
    public DocumentNode document;
}
