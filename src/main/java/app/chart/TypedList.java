/*
 * A list whose element type depends on an integer kind, with the storage kept in an untyped items
 * field and cast at each use. Every kind passed to the int constructor except 10 starts with an
 * empty ArrayList; kind 10 starts with null, which addIfAbsent replaces with a list. The Source
 * constructor gives kind 11, backed by a LazyList or a shared empty sentinel. Different groups of
 * methods treat the elements as ListInfo, TextPart, NamedItem, Segment, Entry, Span or Part, so
 * callers must use only the methods that match what they store. The Segment methods treat the list
 * like a stack that is searched, pruned and popped by owner.
 */
package app.chart;

import app.render.ComparisonContext;
import app.render.MatchMode;
import app.render.StringFormat;
import app.util.CollectionUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

public class TypedList implements Iterable<Segment> {
    public final int kind;
    /**
     * An ArrayList for most kinds, null for kind 10 until addIfAbsent creates it, and a LazyList
     * or Sentinels.EMPTY for the Source-built kind 11.
     */
    public Object items;

    public TypedList(int kind) {
        this.kind = kind;

        switch (kind) {
            case 1:
                this.items = new ArrayList<>();
                break;
            case 2:
                this.items = new ArrayList<>();
                break;
            case 3:
                this.items = new ArrayList<>();
                break;
            case 4:
                this.items = new ArrayList<>();
                break;
            case 5:
                this.items = new ArrayList<>();
                break;
            case 6:
                this.items = new ArrayList<>();
                break;
            case 7:
                this.items = new ArrayList<>();
                break;
            case 8:
                this.items = new ArrayList<>();
                break;
            case 9:
                this.items = new ArrayList<>();
                break;
            case 10:
                break;
            default:
                this.items = new ArrayList<>();
                break;
        }
    }

    public TypedList(Source source) {
        this.kind = 11;
        // Only tree sources get a LazyList (built with 25 and true); any other source shares the
        // EMPTY sentinel.
        this.items = !source.isTree() ? Sentinels.EMPTY : new LazyList((TreeSource) source, 25, true);
    }

    public ListInfo getEntryAt(int index) {
        return (ListInfo) ((ArrayList) this.items).get(index);
    }

    public void addNode(ListInfo info) {
        CollectionUtils.add((ArrayList) items, info);
    }

    /**
     * Lists of different sizes never match. Element by element, the values must match under the
     * context. Only when neither side is hidden must the flags also agree, and then the levels too
     * when the flag is set.
     */
    public boolean sameAs(TypedList list, ComparisonContext<MatchMode> context) {
        if (((ArrayList) this.items).size() != ((ArrayList) list.items).size()) return false;

        for (int i = 0; i < ((ArrayList) this.items).size(); i++) {
            ListInfo info1 = ((ArrayList<ListInfo>) this.items).get(i);

            ListInfo info2 = list.getEntryAt(i);

            boolean equal = info1.value.matches(info2.value, context);

            if (equal && (!info1.hidden && !info2.hidden)) {
                equal = info1.flag == info2.flag;

                if (equal && info1.flag) {
                    equal = info1.level == info2.level;
                }
            }

            if (!equal) return false;
        }

        return true;
    }

    public TypedList copy() {
        // The copy is kind 8. It shares each part's text but duplicates its formatting.
        TypedList copy = new TypedList(8);

        for (Object item : (ArrayList) items) {
            TextPart part = (TextPart) item;
            TextPart result = new TextPart();
            result.text = part.text;
            result.formatting = (Formatting) part.formatting.duplicate();
            CollectionUtils.add((ArrayList) copy.items, result);
        }

        return copy;
    }

    public void applyLayout(LayoutContext context) {
        // A null list, as in kind 10 before any add, makes this a no-op.
        if (items == null) return;

        Iterator<?> iterator = ((ArrayList<?>) items).iterator();
        while (iterator.hasNext()) {
            NamedItem item = (NamedItem) iterator.next();
            item.applyLayout(context);
        }
    }

    public TextPart first() {
        return (TextPart) ((ArrayList<?>) items).get(0);
    }

    public void addRecord(Record record) {
        CollectionUtils.add((ArrayList) items, record);
    }

    public void addIfAbsent(NamedItem item) {
        if (items == null) {
            items = new ArrayList<>();
        }

        // Names are compared with StringFormat.areEqual. An item whose name is already present is
        // not added, so the first item with a given name is kept.
        NamedItem existing = findByName(item.name);
        if (existing == null) {
            CollectionUtils.add((ArrayList) items, item);
        }
    }

    public void removeByName(String name) {
        if (items == null) return;

        NamedItem item = findByName(name);

        if (item == null) return;

        ((ArrayList<NamedItem>) items).remove(item);
    }

    public NamedItem findByName(String name) {
        if (items == null) return null;

        for (int i = 0; i < ((ArrayList<NamedItem>) items).size(); i++) {
            NamedItem item = ((ArrayList<NamedItem>) items).get(i);

            if (StringFormat.areEqual(item.name, name)) return item;
        }

        return null;
    }

    public int getCount() {
        // Only the default branch tolerates a null list, which is how kind 10 reports 0 before
        // anything is added.
        switch (kind) {
            case 0:
                return ((ArrayList) items).size();
            case 3:
                return ((ArrayList) items).size();
            case 4:
                return ((ArrayList) items).size();
            case 5:
                return ((ArrayList) items).size();
            case 6:
                return ((ArrayList) items).size();
            case 8:
                return ((ArrayList) items).size();
            case 9:
                return ((ArrayList) items).size();
            default:
                ArrayList list = (ArrayList) items;
                return list != null ? list.size() : 0;
        }
    }

    @Override
    public int hashCode() {
        // Only kind 9 hashes its contents, folding each ListInfo hash in as hash * 397 XOR element
        // hash. Element hashes 5 then 7 give 5 * 397 = 1985, then 1985 XOR 7 = 1990. Other kinds
        // fall back to Object's hash.
        switch (kind) {
            case 9:
                int hash = 0;
                for (Object item : (ArrayList) items) {
                    ListInfo info = (ListInfo) item;
                    hash = hash * 397 ^ info.hashCode();
                }
                return hash;
            default:
                return super.hashCode();
        }

    }

    @Override
    public Iterator iterator() {
        switch (kind) {
            case 0:
                return ((ArrayList) items).iterator();
            case 1:
                return ((ArrayList) items).iterator();
            case 2:
                return ((ArrayList) items).iterator();
            case 3:
                return ((ArrayList) items).iterator();
            case 4:
                return ((ArrayList) items).iterator();
            case 5:
                return ((ArrayList) items).iterator();
            case 6:
                return ((ArrayList) items).iterator();
            case 7:
                return ((ArrayList) items).iterator();
            case 8:
                return ((ArrayList) items).iterator();
            case 9:
                return ((ArrayList) items).iterator();
            case 10:
                // Kind 10 with no list yet iterates an empty list instead of failing.
                ArrayList list = (ArrayList) items;
                list = list != null ? list : new ArrayList();
                return list.iterator();
            default:
                // Kind 11 holds a LazyList or the empty sentinel; kinds above 11 hold an ArrayList.
                if (items instanceof ArrayList) return ((ArrayList) items).iterator();
                return items instanceof LazyList ? new LazyIterator((LazyList) items) : Collections.emptyIterator();
        }
    }

    /**
     * Every branch clears the list the same way. fillSlots relies on this to empty the list before
     * refilling it.
     */
    public void clear() {
        switch (kind) {
            case 0:
                ((ArrayList) items).clear();
                break;
            case 4:
                ((ArrayList) items).clear();
                break;
            case 5:
                ((ArrayList) items).clear();
                break;
            case 8:
                ((ArrayList) items).clear();
                break;
            default:
                ((ArrayList) items).clear();
                break;
        }
    }

    /**
     * Scans from the start and returns the first segment whose layout is visible and which is not
     * active, or null when there is none.
     */
    public Segment findFirstVisible() {
        for (Segment segment : (ArrayList<Segment>) items) {
            if (segment.layout.isVisible() && !segment.isActive()) {
                return segment;
            }
        }

        return null;
    }

    /**
     * A null record returns null without pruning. Otherwise stale segments are dropped back to
     * front, so a removal does not shift indexes still to be checked. It then returns the first
     * remaining segment whose owner is the record, compared by reference.
     */
    public Segment removeStaleAndFind(Object record) {
        if (record == null) {
            return null;
        }

        int index = ((ArrayList<Segment>) items).size();

        while (--index >= 0) {
            if (getItemAt(index).isStale()) {
                ((ArrayList<Segment>) items).remove(index);
            }
        }

        for (Segment segment : (ArrayList<Segment>) items) {
            if (record == segment.owner) {
                return segment;
            }
        }

        return null;
    }

    public Entry getKeyAt(int index) {
        return (Entry) ((ArrayList<Entry>) items).get(index);
    }

    public int removeInactive() {
        int count = 0;

        // Keeps only segments that are visible and inactive and removes every other one. It walks
        // backwards so indexes stay valid and returns the number removed.
        for (int i = ((ArrayList<Segment>) items).size() - 1; i >= 0; i--) {
            Segment segment = getItemAt(i);

            if (segment.layout.isVisible() && !segment.isActive()) {
                continue;
            }

            ((ArrayList<Segment>) items).remove(i);

            count++;
        }

        return count;
    }

    public void removeByOwner(Object value) {
        int index = 0;

        // Removes only the first segment owned by value, compared by reference, and returns at
        // once; returning right away is what makes removal inside the for-each loop workable.
        for (Segment segment : (ArrayList<Segment>) items) {
            if (value == segment.owner) {
                ((ArrayList<Segment>) items).remove(index);
                return;
            }

            index++;
        }
    }


    public Entry findEntry(String name) {
        for (Entry entry : (ArrayList<Entry>) items) {
            if (StringFormat.areEqual(entry.name, name)) return entry;
        }

        return null;
    }

    public Span getSpanAt(int index) {
        return (Span) ((ArrayList<Span>) items).get(index);
    }

    /**
     * Once a segment whose layout is the same object as the block's is found, it and every later
     * segment are reset. Earlier segments are untouched.
     */
    public void flagMatchingBlocks(Segment block) {
        boolean matched = false;

        for (Segment segment : (ArrayList<Segment>) items) {
            matched |= segment.layout == block.layout;

            if (matched) {
                segment.reset();
            }
        }
    }

    public Segment getItemAt(int index) {
        return (Segment) ((ArrayList<Segment>) items).get(index);
    }

    /**
     * Rebuilds the list as exactly 30 parts, placed by the number parsed from each part's name.
     * Parts with flag 1 or a non-numeric name are dropped, and empty slots get a new Part. Parts
     * named '2' and 'x' leave the '2' part at index 2 and 29 new parts. When two parts name the
     * same number, the later one wins.
     */
    public void fillSlots() {
        // An empty list stays empty rather than being padded to 30 parts.
        if (getCount() == 0) return;

        Part[] parts = new Part[30];

        for (Part part : (Iterable<Part>) (Iterable) this) {
            if (part.flag == 1) continue;

            String name = part.name;

            int value = NumberParser.parser.parseOr(name, -1);

            if (value == -1) continue;

            parts[value] = part;
        }

        for (int i = 0; i < 30; i++) {
            if (parts[i] == null) {
                parts[i] = new Part();
            }
        }

        clear();

        for (int i = 0; i < 30; i++) {
            Part part = parts[i];

            addPart(part);
        }
    }

    public int addEntry(Entry entry) {
        CollectionUtils.add((ArrayList) items, entry);
        // Returns the index of the appended entry.
        return ((ArrayList) items).size() - 1;
    }

    public int addPart(Part part) {
        Objects.requireNonNull(part, "value");
        CollectionUtils.add((ArrayList) items, part);
        return ((ArrayList) items).size() - 1;
    }

    /**
     * Prunes stale segments and looks up the anchor's segment, returning false with nothing else
     * changed when there is none. Otherwise it pops segments from the end up to and including the
     * anchor's. Unlocked visible segments are padded through the writer, each segment is reset,
     * and layout state 3 is set on active segments, or on all of them when force is set.
     */
    public boolean removeThrough(Object anchor, DocumentWriter writer, boolean force) {
        Segment segment = removeStaleAndFind(anchor);

        boolean wasRemoved = segment != null;

        if (!wasRemoved) return false;

        for (int index = ((ArrayList) items).size() - 1; index >= 0; index--) {
            Segment item = getItemAt(index);

            if (!item.locked && item.isVisible()) {
                writer.applyPadding(item, true);
            }

            item.reset();

            boolean discard = force || item.isActive();

            if (discard) {
                item.layout.setState(3);
            }

            ((ArrayList) items).remove(index);

            // The anchor's segment has already been removed when the loop stops, so it is popped
            // along with the segments after it.
            if (item.owner == anchor)
                break;
        }

        return true;
    }

    public String toText() {
        // Concatenates the part texts in order, skipping null texts; every element is treated as a
        // TextPart.
        StringBuilder builder = new StringBuilder();

        for (TextPart part : (ArrayList<TextPart>) items) {
            String text = part.text;
            if (text != null) {
                builder.append(text);
            }
        }

        return builder.toString();
    }
}
