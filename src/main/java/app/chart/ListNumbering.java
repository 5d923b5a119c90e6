package app.chart;

import app.render.CharUtil;
import app.render.NameIndex;
import app.render.NullableInt;
import app.render.OrderedDictionary;
import app.render.StringFormat;
import app.render.StringUtil;
import app.util.CollectionUtils;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Assigns list numbers to the list items of a {@link TextDocument}.
 *
 * @see ListItem
 * @see TextDocument
 */
public final class ListNumbering extends ListVisitor
{
    /**
     * Maps an outline level from 1 to 9 to a single bit, other values to 0.
     */
    public static int toFlagBit(int type)
    {
        // Level n maps to bit n−1, so level 3 gives 0x4.
        switch (type)
        {
            case 1:  return 0x1;
            case 2:  return 0x2;
            case 3:  return 0x4;
            case 4:  return 0x8;
            case 5:  return 0x10;
            case 6:  return 0x20;
            case 7:  return 0x40;
            case 8:  return 0x80;
            case 9:  return 0x100;
            default: return 0;
        }
    }

    // Counter state per list name; only set while the constructor traverses
    // the document.
    public OrderedDictionary<CounterState> counters;

    /**
     * Returns −1 while no item has been numbered.
     */
    public final int lastIndex()
    {
        return items.size() - 1;
    }

    // Numbered items in traversal order.
    public ArrayList<ListItem> items =
        new ArrayList<ListItem>();

    /**
     * Records each labelled list item in a {@link NameIndex}.
     * @see ListItem
     * @see TextDocument
     */
    public static final class LabelIndexScan extends ListVisitor
    {
        public TextDocument document;
        public NameIndex labelIndex =
            new NameIndex(false);

        public LabelIndexScan(TextDocument document)
        {
            super(12);

            this.document = document;
        }

        @Override
        public final void visitItem()
        {
            ListItem item = (ListItem)current();

            if (!StringUtil.hasText(item.getLabel()))
                return;

            if (item.isExcludedFrom(document))
                return;

            // Position 0 is a placeholder. The numbering pass overwrites it when it meets a
            // bookmark of the same name.
            labelIndex.put(item.getLabel(), 0, false);
        }
    }

    /**
     * Reference to a list item by its label.
     */
    public static final class ListItemRef implements ItemReference
    {
        /**
         * Label for this item to look for.
         */
        public String label;
        public ListItem item;

        public ListItemRef(String lextext)
        {
            label = lextext;
        }

        /**
         * Finds the list item whose list name matches the target label and
         * whose start belongs to the owner section.
         */
        public static final class LabelMatchScan extends ListVisitor
        {
            public String targetLabel;
            public Section owner;
            public ListItem matched;

            public LabelMatchScan(String name, Section owner)
            {
                super(12);

                this.targetLabel = name;
                this.owner = owner;
            }

            /**
             * Checks if the current item matches the {@link #targetLabel}.
             */
            @Override
            public final void visitItem()
            {
                ListItem item = (ListItem)current();

                if (!StringFormat.areEqual(item.getListName(), targetLabel))
                    return;

                // The node at the item's start must be a BookmarkElement or absent. Items whose
                // start has no node are ignored.
                ContentElement p = (BookmarkElement)owner.getContainer().getNodesByStart().get(item.getStart());

                if (p == null)
                    return;

                if (p.getSection() != owner)
                    return;

                // Each match overwrites the previous one, so the last matching item in traversal
                // order is kept.
                matched = item;
            }
        }
    }

    public final void recordLabelIndex(String label)
    {
        // Labels already in the index keep their position.
        if (!NameIndex.isMissing(index.indexOf(label))) {
            return;
        }

        Bookmark item = document.getBookmark(label).getStartMark();
        int i = Math.min(lastIndex(), lastIndex());

        // Walks back from the last item to the one whose node contains the bookmark's start. The
        // result is −1 when none does.
        while (i >= 0 && !
                   NodeRef.contains(items.get(i).getNode(), item)) {
            i--;
        }

        if (i < 0) {
            i = -1;
        }

        index.put(label, i, false);
    }

    /**
     * Returns the number of the last item at or before the label's position
     * that belongs to the given list, 0 if there is none, or no value if the
     * label is unknown.
     */
    public final NullableInt findNumberFor(String label,
                                                                 String id)
    {
        int i = index.indexOf(label);

        if (NameIndex.isMissing(i))
            return new NullableInt();

        // Searches backwards from the label's position for the nearest item of list id. A start
        // without a number gives −1.
        for (; i >= 0; i--)
        {
            ListItem item = (ListItem)items.get(i);

            if (!StringUtil.areEqual(item.getListName(), id))
                continue;

            return new NullableInt(
                CharUtil.getOrDefault(this.numberByStart,
                    item.getStart(), -1));
        }

        // Also reached when the label position is −1, so a label before any item yields 0.
        return new NullableInt(0);
    }

    /**
     * Returns the number of the item, looked up by its label when it has one,
     * or {@code null} if the label is unknown.
     */
    public final ListNumber resolveNumber(ListItem item)
    {
        int number;

        if (StringUtil.hasText(item.getLabel()))
        {
            NullableInt result =
                findNumberFor(item.getLabel(),
                                      item.getListName());
            // An unknown label gives null, not a number.
            if (!(result.hasValue))
                return null;

            if (!(result.hasValue))
                throw new IllegalStateException("NullableInt32 doesn't have a value.");

            number = result.value;
        }
        else
        {
            // An item whose start was never numbered gets −1.
            number = CharUtil.getOrDefault(this.numberByStart,
                item.getStart(), -1);
        }

        return new ListNumber(number);
    }

    /**
     * Maps the start paragraph of each numbered item to its number.
     */
    public HashMap<Paragraph, Integer> numberByStart =
        new HashMap<>();

    public TextDocument document;

    /**
     * Maps label names to positions in {@link #items}.
     */
    public NameIndex index;

    public ListNumbering(ContentRoot source,
                                TextDocument doc)
    {
        super(12);

        this.document = doc;

        LabelIndexScan scan = new LabelIndexScan(doc);

        // Labels must be collected before numbering, because visitBookmark only updates names
        // already in the index.
        scan.visit(source);

        // Label index is getting its value.
        this.index = scan.labelIndex;

        this.counters = new OrderedDictionary<CounterState>(false);

        visit(source);

        // Counters exist only during the traversal. visitItem and visitHeading need them, so
        // neither may run after construction.
        counters = null;
    }

    @Override
    public final void visitItem()
    {
        ListItem item = (ListItem)current();

        // Labelled items are references: they get no number and are not added to items.
        if (StringUtil.hasText(item.getLabel()))
            return;

        if (item.isExcludedFrom(document))
            return;

        CounterState counterValue = counters.get(item.getListName());

        if (counterValue == null)
        {
            // A new counter starts at 0, so the first item of a list is numbered 1.
            counterValue = new CounterState();

            counters.insert(item.getListName(), counterValue, false);
        }

        int itemnumber;

        // An explicit \r switch sets the number.
        if (item.getSwitches().find("\\r") != null) {
            // The absolute value is used, so a value of −5 gives 5.
            itemnumber = Math.abs(item.getSwitches().get("\\r").value);
        }
        else if (counterValue.flags != 0 && item.getSwitches().find("\\s") != null) {
            int type = toFlagBit(item.getSwitches().get("\\s").value);

            if (type != 0)
            {
                // Extends the bit to a mask of all levels up to it: level 3 gives 0x4 | 0x3 = 0x7.
                type |= type - 1;
            }

            // A heading at or above the \s level restarts the numbering.
            if ((type & counterValue.flags) != 0) {
                itemnumber = 1;
            }
            else if (item.isRepeat()) {
                // A repeat item reuses the current number without advancing it.
                itemnumber = counterValue.counter;
            }
            else {
                itemnumber = counterValue.counter + 1;
            }

        }
        else {
            if (!item.isRepeat())
                itemnumber = counterValue.counter + 1;
            else
                itemnumber = counterValue.counter;
        }

        counterValue.counter = itemnumber;

        // Flags are cleared after each item, so only headings between consecutive items of the
        // same list count.
        counterValue.flags = 0;

        numberByStart.put(item.getStart(), counterValue.counter);

        if (items != null) {
            CollectionUtils.add(items, item);
        }
    }

    @Override
    public final int visitBookmark(Bookmark node)
    {
        if (index.contains(node.name)) {
            // The bookmark's position is the last item numbered before it, or −1 if there is none.
            index.put(node.name, lastIndex(), false);
        }

        return 0;
    }

    @Override
    public final int visitHeading(Heading context)
    {
        for (CounterState counterValue : counters.values()) {
            // Every list records the heading's level bit. Levels outside 1 to 9 add nothing.
            counterValue.flags |=
                toFlagBit(context.style.getOutlineLevel());
        }

        return 0;
    }

    /**
     * Current number of one list and the heading levels seen since its last item.
     */
    public static final class CounterState
    {
        public int counter;
        public int flags;
    }
}
