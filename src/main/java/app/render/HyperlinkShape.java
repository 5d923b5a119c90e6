/*
 * Layout shape holding a hyperlink target, tooltip and name, with a flag that tells bookmark
 * targets from other links.
 */
package app.render;

public class HyperlinkShape extends LayoutShape {
    // When isBookmark is true, target holds the name of the bookmark
    public boolean isBookmark;
    public String target;
    public String tooltip;
    public String name;

    /**
     * A bookmark link loses its first character and is unescaped, so target holds only the
     * bookmark name; other targets are stored unchanged.
     */
    public HyperlinkShape(FloatRect r, String target, String tooltip, String name) {
        super(r);
        if (LinkUtils.isBookmarkLink(target)) {
            isBookmark = true;
            this.target = UriUtils.unescape(target.substring(1));
        } else {
            isBookmark = false;
            this.target = target;
        }
        this.tooltip = tooltip;
        this.name = name;
    }

    /**
     * Stores the values as given, with no bookmark check; copy uses it so an already stripped
     * target is not stripped a second time.
     */
    public HyperlinkShape(FloatRect r, boolean isBookmark, String target, String tooltip, String name) {
        super(r);
        this.isBookmark = isBookmark;
        this.target = target;
        this.tooltip = tooltip;
        this.name = name;
    }

    @Override
    public final int getKind() {
        return 0;
    }

    @Override
    public final LayoutShape copy() {
        LayoutShape x = new HyperlinkShape((FloatRect) bounds, this.isBookmark, this.target, this.tooltip, this.name);
        x.tag = tag;
        return x;
    }
}
