/*
 * Parses a markup node of type 17 ended by '>'. A parse counts only with non-empty content and at
 * most three segments, no prefix, suffix or trailer is produced, and each token read may take in
 * one following trailing character. Children are filtered as addChild attaches them.
 */
package app.chart;

import app.render.CharClass;
import app.render.StringFormat;
import app.util.CollectionUtils;

/**
 * Markup node that ends at {@code '>'} and keeps a following character
 * that belongs to its token.
 */
public final class MarkupTagParser extends MarkupNode {

    @Override
    public final int getMaxSegments() {
        return 3;
    }

    @Override
    public final int getMinSegments() {
        return 1;
    }

    @Override
    public final boolean isTerminator(char c) {
        return c == '>';
    }

    @Override
    public final boolean accepts(String chars, int index) {
        if (!tryParse(chars, index)) {
            return false;
        }

        // The parsed content must not be empty.
        if (this.content.length() == 0) {
            return false;
        }

        return (getSegmentCount() <= 3);
    }

    @Override
    public final String getPrefix(String c, int index, int length) {
        return "";
    }

    @Override
    public final String getSuffix(String chars, int index,
                           int length) {
        return "";
    }

    @Override
    public final byte getNodeType() {
        return 17;
    }

    @Override
    public final boolean addChild(MarkupElement child) {
        // Non-group children are always accepted and get onAttached; groups added below do not get
        // that call.
        if (child.getNodeType() != 16) {
            // Children of type 11 are replaced by an empty content node.
            if (child.getNodeType() == 11) {
                child = new ContentNode();
            }
            CollectionUtils.add(this.mode, child);
            child.parent = this;
            child.onAttached();

            return true;
        }
        // Type 16 is treated as a group. An empty group is dropped but still reported as handled
        // by returning true.
        ElementGroup group = (ElementGroup)child;

        // Groups are kept only when they have items.
        if (group.items.size() > 0) {
            CollectionUtils.add(this.mode, child);
            child.parent = this;
        }

        return true;
    }

    @Override
    public final String readToken(String h, int index) {
        String r = super.readToken(h, index);
        if (r.length() > 0) {
            // For example, reading "ab" at index 3 checks the character at 5; if CharClass marks
            // it as trailing, the token grows to three characters.
            int i = index + r.length();

            if (i < h.length()) {
                char nc = h.charAt(i);
                if (CharClass.isTrailingChar(nc))
                {
                    r = StringFormat.format("{0}{1}", r, nc);
                }
            }
        }
        return r;
    }

    @Override
    public final String readTrailer(String h, int index) {
        return "";
    }

}
