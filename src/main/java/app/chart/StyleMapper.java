/*
 * Fills one static table with style states for keys 1, 33 and 41, and each mapper takes its
 * mapping from that table using the context's root option.
 */
package app.chart;

public final class StyleMapper extends BaseMapper {
    public static Randomizer styleTable;

    static {
        styleTable = new Randomizer(14, null);
        styleTable.put(1, new TableState(new FontStyle(12, Measure.of(75.0), (byte)0), new ParagraphStyle(0, 14, null), null));
        styleTable.put(33, new TableState(new FontStyle(0, Measure.of(75.0), (byte)0), new ParagraphStyle(0, 1, null), null));
        styleTable.put(41, new TableState(null, new ParagraphStyle(0, 0, null), null));
    }

    public StyleMapper(Context context) {
        super(context);
        // The lookup reads the shared static table, so every mapper built with the same root value
        // gets its mapping from the same entry.
        this.mapping = styleTable.lookup(context.options.root);
    }
}
