/*
 * Represents a pipe-delimited row of list items, built by repeatedly matching ListItem objects
 * along the text. scanAt accepts a line only when every parsed cell is made of dashes with
 * optional leading or trailing colons. It records the alignment kind on each item, then replaces
 * the current contents with those items. toText writes the items back between pipe characters.
 */
package app.chart;

import app.render.StringFormat;
import java.util.ArrayList;

public final class PipeList extends ListBase {

    public PipeList() {
    }

    public PipeList(String text) {
        ArrayList<ListItem> items = parse(text);
        for (ListItem item : items) {
            addItem(item);
        }
    }

    public static ArrayList<ListItem> parse(String text) {
        ArrayList<ListItem> items = new ArrayList<ListItem>();

        ListItem item = new ListItem();

        // Each match starts one character before the end of the previous one, so consecutive
        // matches overlap by one character. A match at 0 with length 5 makes the next attempt
        // start at 4. Parsing stops at the first index where matchAt fails.
        for (int index = 0; item.matchAt(text, index); index += item.getLength() - 1, item = new ListItem()) {
            items.add(item);
        }

        return items;
    }

    @Override
    public final int getTypeId() {
        return 3;
    }

    @Override
    public final byte getTag() {
        return 0x13;
    }

    @Override
    public final boolean isSeparator(char ch) {
        return ch == '|' || ch == '-' || ch == ':' || ch == ' ';
    }

    @Override
    public final boolean scanAt(String text, int index) {
        if (!scanPrefix(text, index)) return false;

        // Any text left over after the prefix rejects the line.
        if (remainder.length() > 0) return false;

        ArrayList<ListItem> items = parse(this.text);

        boolean valid = false;

        // Every cell must be dashes, optionally framed by alignment colons.
        for (ListItem item : items) {
            valid = true;

            String value = StringFormat.normalize(item.text);

            boolean hasSeparator = false;

            for (int i = 0; i < value.length(); ) {
                char ch = value.charAt(i);

                if (ch != '-') {
                    // A leading colon sets kind 0, and a trailing colon then turns 0 into 1 and
                    // anything else into 2. So ':--:' gives 1, ':--' gives 0, and '--:' gives 2
                    // unless the item's kind was already 0.
                    if (ch == ':' && i == 0) {
                        item.kind = 0;
                    } else if (ch == ':' && i == value.length() - 1) {
                        item.kind = (item.kind == 0 ? 1 : 2);
                    } else {
                        hasSeparator = false;
                        break;
                    }
                } else {
                    hasSeparator = true;
                }

                i++;
            }

            // A cell with no dash, or with any character other than dashes and edge colons, ends
            // the scan with valid false and the list unchanged.
            if (hasSeparator) {
                continue;
            }

            valid = false;
            break;
        }

        if (valid && items.size() > 0) {
            clear();
            for (ListItem item : items) {
                addItem(item);
            }
            return true;
        }

        return false;
    }

    @Override
    public final String toText() {
        StringBuilder builder = new StringBuilder();
        // An empty list gives an empty string. Otherwise each item is written after a pipe and the
        // row ends with a pipe, as in '|a|b|'. An item with null text contributes only its pipe.
        if (getCount() > 0) builder.append('|');

        for (ListNode listNode : this) {
            ListItem item = (ListItem) listNode;
            String text = item.toText();
            if (text != null) builder.append(text);

            builder.append('|');
        }

        return builder.toString();
    }
}
