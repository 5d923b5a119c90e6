/*
 * Table row that measures as zero at level 6 or below and builds one slot per cell offset. It
 * counts as the last row when its cell count equals depth*6+8.
 */
package app.chart;

import app.render.PdfContentWriter;
import app.render.RangeFilter;
import app.render.RowData;

public final class PageTableRow extends TableRowBase {

    public int depth;

    @Override
    public final int measure(PdfContentWriter c) {
        if (getLevel() > 6) {
            return super.measure(c);
        }
        return 0;
    }

    public PageTableRow(WordDocumentReader reader,
        RowData row,
        int depth)
    {
        super(0, 0);

        this.depth = depth;

        initialize(row, reader.settings.defaults);
    }

    public PageTableRow() {
        super(0, 0);
    }

    public final CellSpan buildSlot(int cellIndex) {
        // The highest slot index is three below the cell count for the last row and two below
        // otherwise. For example, a last row at depth 1 has 14 cells, giving 11, so index 12
        // returns null.
        int count = (isLastRow() ? getCellCount() - 2 : getCellCount() - 1) - 1;

        if (cellIndex <= count)
        {
            CellSpan slot = new CellSpan(((RangeFilter)ranges).get(cellIndex), getOffset(cellIndex + 1), 10);

            // The final slot is shortened by one only in a row that is not last.
            if (cellIndex == count && !isLastRow()) {
                slot.length -= 1;
            }
            return slot;
        }
        return null;
    }

    public final boolean isLastRow() {
        return this.depth * 6 + 6 + 1 + 1 == getCellCount();
    }

}
