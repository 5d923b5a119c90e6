/*
 * Block node for a line that either marks an end of line or carries parsed text. Its normalize
 * method decides how the following block joins or closes the surrounding paragraph, code block,
 * quote or list item. The mode set by the constructor fixes its type code, child count and space
 * handling. It also decides whether the strip and replace hooks return empty text or defer to
 * BlockNode.
 */
package app.chart;

import java.util.ArrayList;

import app.util.CollectionUtils;

/**
 * Line node with two modes: mode 0 matches only at the end of the line,
 * mode 1 parses its text on construction.
 */
public final class ContentNode extends BlockNode {
    /**
     * Set by the constructor: 0 for the no-argument form, 1 when built from text, and every
     * override branches on it.
     */
    public final int mode;

    public ContentNode() {
        mode = 0;
    }

    public ContentNode(String text) {
        mode = 1;
        parseLine(text, 0);
    }

    @Override
    public final boolean matchesAt(String s, int index) {
        switch (mode) {
            case 0:
                return index == s.length();
            default:
                return parseLine(s, index);
        }
    }

    /** Mode 0 reacts to the kind of the following block; mode 1 ignores it. */
    @Override
    public final boolean normalize(BlockNode next) {
        if (mode != 0) return false;
        byte type = next.peekType();
        // The next block reports the same type as a mode-0 ContentNode. Its text joins a trailing
        // code block in the open child; otherwise the open child's paragraph is closed and this
        // node is detached.
        if (type == 12) {
            BlockNode container = findOpenChild(false);
            if (container == null) return false;
            BlockNode last = null;
            if (container.children.size() > 0) {
                ArrayList<BlockNode> children = container.children;
                last = children.get(children.size() - 1);
            }
            LiteralBlockNode block = null;
            if (CodeBlockNode.class.isInstance(last)) block = (CodeBlockNode) last;
            if (block == null) {
                BlockNode paragraph = (ParagraphNode) container.findChild((byte) 13);
                if (paragraph != null) paragraph.open = false;
                detach();
                return false;
            }
            CollectionUtils.append(block.lines, next.text);
            discard();
            return true;
        }
        if (type == 20) {
            if (parent.peekType() != 13) return false;
            ParagraphNode paragraph = (ParagraphNode) parent;
            TableDelimiterNode delimiter = (TableDelimiterNode) next;
            boolean isHeader;
            // A header row needs a nonempty paragraph that is not a continuation and, when quoted,
            // holds at most one line with no open child. For example, a delimiter with 3 columns
            // matches a last line that splits into 3 cells.
            if (paragraph.lines.size() != 0 && !paragraph.isContinuation()
                    && (!paragraph.isInQuote() || paragraph.lines.size() <= 1 && paragraph.findOpenChild(true) == null)) {
                ArrayList<String> lines = paragraph.lines;
                String lastLine = lines.get(lines.size() - 1);
                isHeader = delimiter.columns.getCount() == TableRows.splitCells(lastLine).size();
            } else {
                isHeader = false;
            }
            if (!isHeader) {
                if (paragraph.isInQuote()) {
                    BlockNode quote = (QuoteNode) paragraph.findAncestor((byte) 17);
                    int lastIndex = paragraph.lines.size() - 1;
                    // Only a closed quote with at least two paragraph lines is split. A new empty
                    // QuoteNode is then nested under the target for this quote and for each open
                    // quote found below it.
                    if (!quote.open && lastIndex > 0) {
                        // Move the last line out of the quote into a new paragraph.
                        quote.close();
                        BlockNode target = paragraph.findOpenAncestor(false).parent;
                        ParagraphNode moved = new ParagraphNode();
                        if (moved.parseLine(paragraph.lines.get(lastIndex), 0)) CollectionUtils.append(moved.lines, moved.text);
                        CollectionUtils.append(target.children, moved);
                        moved.parent = target;
                        moved.open = false;
                        paragraph.lines.remove(lastIndex);
                        while (quote != null) {
                            QuoteNode copy = new QuoteNode();
                            CollectionUtils.append(target.children, copy);
                            copy.parent = target;
                            quote = quote.findOpenChild(false);
                            target = copy;
                        }
                        return false;
                    }
                }
                return false;
            }
            next.state = 0;
            return false;
        }
        if (type == 16) {
            if (parent.peekType() != 13) return false;
            BlockNode paragraph = (ParagraphNode) parent;
            boolean interrupts = true;
            // The paragraph is interrupted unless it sits in a list item whose state is not 3, or
            // in a quote that still has an open child.
            if (!paragraph.isInQuote() || paragraph.findOpenChild(true) == null) {
                BlockNode item = (ListItemNode) paragraph.findAncestorOfTypes((byte) 24, (byte) 25);
                if (item != null && item.state != 3) interrupts = false;
            } else {
                interrupts = false;
            }
            if (!interrupts) return false;
            next.state = 0;
            return false;
        }
        // The nearest open quote ancestor is marked not open. It is closed outright, returning
        // false, only when its parent is an open quote or a list item not in state 3; otherwise
        // true is returned. With no quote ancestor this node is discarded.
        if (type == 17) {
            QuoteNode quote = (QuoteNode) findOpenAncestor(true);
            if (quote != null) {
                quote.open = false;
                BlockNode outer = quote.parent;
                if (outer.peekType() == 17 && outer.open
                        || (outer.peekType() == 24 || outer.peekType() == 25) && outer.state != 3) {
                    quote.close();
                    return false;
                }
                return true;
            }
            discard();
            return false;
        }
        // For any other following type, this node leaves the tree and its nearest open ancestor
        // gets kind 13, the type code cast to ParagraphNode above.
        detach();
        BlockNode container = findOpenAncestor(false);
        if (container != null) container.setKind((byte) 13);
        if (next.peekType() == 13 && parent.peekType() == 21) parent.open = false;
        return false;
    }

    @Override
    public final int getChildCount() { return mode == 0 ? 0 : 1; }

    @Override
    public final byte peekType() {
        return mode == 0 ? (byte) 12 : (byte) 1;
    }

    @Override
    public String stripPrefix(String s, int start, int end) {
        // In text mode the prefix, suffix, inner and replacement hooks all yield empty strings and
        // only space and tab count as spaces. Mode 0 defers to BlockNode and treats no character
        // as space.
        if (mode == 1) return "";
        return super.stripPrefix(s, start, end);
    }

    @Override
    public boolean isSpace(char c) {
        if (mode == 0) return false;
        return (c == ' ') || (c == '\t');
    }

    @Override
    public String stripSuffix(String s, int start) {
        if (mode == 1) return "";
        return super.stripSuffix(s, start);
    }

    @Override
    public String stripInner(String s, int start) {
        if (mode == 1) return "";
        return super.stripInner(s, start);
    }

    @Override
    public String replaceText(String s, int start) {
        if (mode == 1) return "";
        return super.replaceText(s, start);
    }

}
