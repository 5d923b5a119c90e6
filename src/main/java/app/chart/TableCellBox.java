/*
 * Wraps a table cell's contents in a div: layout finds the nearest th or td above the stored
 * element, moves its children into a new full-size inline-block div and appends that div back.
 */
package app.chart;

import java.util.Objects;

public class TableCellBox extends LayoutPatch {
    public HtmlElement cell;

    @Override
    public final boolean matchesCell(LayoutPatch cell) {
        TableCellBox other = cell instanceof TableCellBox ? (TableCellBox) cell : null;
        // Two boxes match when their nearest cell ancestors are the same object, which also holds
        // when neither has one.
        return other != null && findCellAncestor() == other.findCellAncestor();
    }

    /**
     * Returns the nearest enclosing th or td element, or null.
     */
    public final HtmlElement findCellAncestor() {
        // The search starts at the parent, so the stored element itself never counts as the cell.
        HtmlElement cell = this.cell.parent;
        while (cell != null) {
            if ("th".equals(cell.tagName) || "td".equals(cell.tagName)) {
                return cell;
            }
            cell = cell.parent;
        }
        return null;
    }

    /**
     * Moves the cell's children into a full-size inline-block div.
     */
    @Override
    public final void layout() {
        HtmlElement cellAncestor = findCellAncestor();

        HtmlElement wrapper = new HtmlElement("div", 0);

        BoundedList declarations = new BoundedList();
        declarations.add(new Declaration("display", new KeywordValue("inline-block"), (byte) 0));
        declarations.add(new Declaration("overflow", new KeywordValue("visible"), (byte) 0));
        declarations.add(new Declaration("height", new PercentValue(100.0), (byte) 0));
        declarations.add(new Declaration("width", new PercentValue(100.0), (byte) 0));

        // A height found on the cell's parent is copied as an extra length declaration after the
        // 100% height.
        PropertyValue value = cellAncestor.parent.getStyle().properties.find("height");
        if (value != null) {
            value.entry.resolve();
            Objects.requireNonNull(value.entry.getValue());
            LengthValue length = (LengthValue) value.entry.getValue();
            declarations.add(new Declaration("height", new LengthValue(length.amount, length.unit), (byte) 0));
        }

        wrapper.styles.add(new InlineStyle(declarations.build()));
        // Taking index 0 each time keeps the children's order; each node is removed before it is
        // appended.
        while (cellAncestor.children.getCount() != 0) {
            DomNode node = cellAncestor.children.get(0);
            cellAncestor.children.remove(node);
            wrapper.children.append(node);
        }
        cellAncestor.children.append(wrapper);
    }

    public TableCellBox(HtmlElement cell) {
        this.cell = cell;
    }
}
