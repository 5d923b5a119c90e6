/*
 * Serves three separate jobs through seven untyped fields, and the constructor or factory used
 * decides what each field holds. parseNameTable reads a font name table and keeps the chosen name
 * strings. The Widget and LayoutContext constructor sets up maps and lists for a layout solver,
 * and resolve then resets, applies constraints, clamps and relaxes sizes in a fixed order. The
 * stream constructor reads a sector-chained storage file: header, FAT, mini FAT and directory
 * entries, then builds a node tree on demand. A method used under the wrong job casts its fields
 * to the wrong type and fails.
 */
package app.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import diag.Trace;
import layout.Chain;
import layout.Constraint;
import layout.ConstraintEntry;
import layout.ConstraintKey;
import layout.Dimension;
import layout.EntryConstraint;
import layout.LayoutContext;
import layout.LengthLimit;
import layout.LinkedConstraint;
import layout.Relation;
import layout.Widget;
import util.BitOps;
import util.CollectionUtils;

public final class StructuredStorage
{
    // The fields are shared by three uses of this class: name table strings,
    // the layout constraint solver and the structured storage reader.
    public Object doc;          // full name / widget / mini FAT
    public Object qData;        // PostScript name / layout context / directory entries
    public Object chainCache;   // version / chain cache / underlying stream
    public Object name2Entry;   // family name / entries by key / storage header
    public Object lengthLimits; // family names / length limits / mini stream
    public Object relations;    // full names / relations / root storage
    public Object fatData;      // subfamily name / empty list / FAT

    /**
     * Leaves every field null; parseNameTable fills them in afterwards.
     */
    public StructuredStorage()
    {
    }

    /**
     * Layout mode: chainCache maps chain ids to Chain objects, name2Entry maps keys from formatKey
     * to entries, lengthLimits holds LengthLimit items and relations holds Relation items.
     */
    public StructuredStorage(Widget doc, LayoutContext qData)
    {
        this.doc = doc;
        this.qData = qData;

        this.chainCache = new IntMap<>(0);
        this.name2Entry = new OrderedDictionary<>(0);
        this.lengthLimits = new ArrayList<>();
        this.relations = new ArrayList<>();
        this.fatData = new ArrayList<>();
    }

    /**
     * Storage mode: the stream becomes chainCache and load reads all of the file structure at
     * once.
     */
    public StructuredStorage(SeekableStream stream)
    {
        this.load(stream);
    }

    public static String formatKey(ConstraintKey id)
    {
        // Joins the four key parts with hyphens, so parts 1, 2, 3 and 4 give "1-2-3-4"; register
        // and findEntry both use this, so keys with equal parts share one entry.
        return StringFormat.format("{0}-{1}-{2}-{3}", id.first, id.second, id.third, id.fourth);
    }

    /**
     * Returns the value of the first record with a matching language in list order, or null when
     * none matches.
     */
    public static String findNameByLanguage(ArrayList<NameRecord> list, int languageId)
    {
        Iterator<NameRecord> iter = list.iterator();

        while (true)
        {
            NameRecord item;
            do
            {
                // The inner loop skips records of other languages; the outer loop only runs once,
                // because a match returns at once.
                if (!iter.hasNext())
                {
                    return null;
                }

                item = iter.next();
            }
            while (item.languageId != languageId);

            return item.value;
        }
    }

    public static String pickName(ArrayList<NameRecord> list, int platformId)
    {
        // platformId only gates the call here and picks the preferred language below; the
        // candidates are taken from the whole list, not just from records of that platform.
        if (StructuredStorage.collectNames(list, platformId).size() == 0)
        {
            return null;
        }

        // Records with platform 3 and encoding 3 are used only when nothing else is available.
        ArrayList<NameRecord> searchList = new ArrayList<>();
        Iterator<NameRecord> iter = list.iterator();

        while (iter.hasNext())
        {
            NameRecord item = iter.next();

            if (item.platformId != 3 || item.encodingId != 3)
            {
                searchList.add(item);
            }
        }

        // When every record is platform 3 with encoding 3, the full list is used after all.
        searchList = searchList.size() == 0 ? list : searchList;
        if (searchList.size() == 0)
        {
            return null;
        }

        // Prefer English: language 1033 on Windows, language 0 on Macintosh.
        String name = null;
        if (platformId == 3)
        {
            name = StructuredStorage.findNameByLanguage(searchList, 1033);
        }
        else if (platformId == 1)
        {
            name = StructuredStorage.findNameByLanguage(searchList, 0);
        }

        // Example: with platformId 3 and records with languages 0 and 1033, the 1033 value is
        // returned; with no English match the first candidate's value is used.
        return name == null ? searchList.get(0).value : name;
    }

    /**
     * Tries platform 3, then 1, then 0, and returns null only when none of them has a record.
     */
    public static String pickFontName(ArrayList<NameRecord> names)
    {
        String name = StructuredStorage.pickName(names, 3);
        if (name == null)
        {
            name = StructuredStorage.pickName(names, 1);
        }

        if (name == null)
        {
            name = StructuredStorage.pickName(names, 0);
        }

        return name;
    }

    /**
     * Keeps list order and duplicates; gives an empty list when no record has the platform.
     */
    public static ArrayList<String> collectNames(ArrayList<NameRecord> nameRecords, int platformId)
    {
        ArrayList<String> arrayList = new ArrayList<>();
        Iterator<NameRecord> iter = nameRecords.iterator();

        while (iter.hasNext())
        {
            NameRecord item = iter.next();
            if (item.platformId == platformId)
            {
                arrayList.add(item.value);
            }
        }

        return arrayList;
    }

    /**
     * Returns the values of the first platform in the order 3, 1, 0 that has any, or an empty
     * list.
     */
    public static ArrayList<String> pickFontNames(ArrayList<NameRecord> nameRecords)
    {
        ArrayList<String> names = StructuredStorage.collectNames(nameRecords, 3);
        if (names.size() == 0)
        {
            names = StructuredStorage.collectNames(nameRecords, 1);
        }

        if (names.size() == 0)
        {
            names = StructuredStorage.collectNames(nameRecords, 0);
        }

        return names;
    }

    public static StructuredStorage parseNameTable(FontReader reader)
    {
        // Saved before the header is read, because string offsets are counted from the start of
        // the table.
        long tableStartOffset = reader.input.stream.getPosition();

        if (reader.readShort() != 0)
        {
            throw new IllegalStateException("Unsupported Name table format.");
        }

        // count and stringOffset are read as signed shorts and masked to unsigned below, so a raw
        // -1 count means 65535 records.
        short count = reader.readShort();
        short stringOffset = reader.readShort();
        StructuredStorage result = new StructuredStorage();

        ArrayList<NameRecord> familyEntries = new ArrayList<>();
        ArrayList<NameRecord> subfamilyEntries = new ArrayList<>();
        ArrayList<NameRecord> fullNameEntries = new ArrayList<>();
        ArrayList<NameRecord> postScriptEntries = new ArrayList<>();
        ArrayList<NameRecord> versionEntries = new ArrayList<>();

        // Load NT entries
        for (int i = 0; i < (count & '\uffff'); ++i)
        {
            int stringOff = stringOffset & '\uffff';

            // Each record is six unsigned 16-bit values, read in this order.
            int platformId = reader.readShort() & '\uffff';
            int encodingId = reader.readShort() & '\uffff';
            int langId = reader.readShort() & '\uffff';
            int nameId = reader.readShort() & '\uffff';
            int length = reader.readShort() & '\uffff';
            int offset = reader.readShort() & '\uffff';

            // A null decoder means the platform and encoding pair is not handled, and the record
            // is dropped.
            NameDecoder decoder = NameDecoder.forEncoding(platformId, encodingId);
            String value;
            if (decoder != null)
            {
                // The reader jumps to the string data and back, so the next record is read from
                // where this one ended.
                int position = (int)reader.input.stream.getPosition();
                reader.input.stream.seek(tableStartOffset + stringOff + offset);
                value = decoder.decode(reader.readBytes(length));
                reader.input.stream.seek(position);
            }
            else
            {
                value = null;
            }

            NameRecord ntEntry;
            // Values that TextUtil.hasText rejects are dropped and never take part in the choice.
            if (!TextUtil.hasText(value))
            {
                ntEntry = null;
            }
            else
            {
                ntEntry = new NameRecord();
                ntEntry.platformId = platformId;
                ntEntry.encodingId = encodingId;
                ntEntry.languageId = langId;
                ntEntry.nameId = nameId;
                ntEntry.value = value;
            }

            if (ntEntry != null)
            {
                int id = ntEntry.nameId;
                // Only name ids 1, 2, 4, 5 and 6 are kept; any other id is ignored.
                if (id == 1)
                {
                    familyEntries.add(ntEntry);
                }
                else if (id == 2)
                {
                    subfamilyEntries.add(ntEntry);
                }
                else if (id == 4)
                {
                    fullNameEntries.add(ntEntry);
                }
                else if (id == 5)
                {
                    versionEntries.add(ntEntry);
                }
                else if (id == 6)
                {
                    postScriptEntries.add(ntEntry);
                }
            }
        }

        // The field mapping here matches the comment on the fields; PostScript and version names
        // may stay null.
        result.name2Entry = pickFontName(familyEntries);
        result.fatData = pickFontName(subfamilyEntries);
        result.doc = pickFontName(fullNameEntries);
        result.qData = pickFontName(postScriptEntries);
        result.chainCache = pickFontName(versionEntries);

        result.lengthLimits = pickFontNames(familyEntries);
        result.relations = pickFontNames(fullNameEntries);

        // Family, subfamily and full name are required; any of them missing fails the whole parse.
        if ((String) result.name2Entry == null || (String) result.fatData == null || (String) result.doc == null)
        {
            throw new IllegalStateException("Font do not have required names.");
        }

        return result;
    }

    /**
     * Resets each value in chainCache and each entry in name2Entry, so a new resolve pass starts
     * from reset state.
     */
    public void invalidateAll()
    {
        for (Dimension item : (Iterable<Dimension>) (Iterable) (IntMap.ValueView) ((IntMap) this.chainCache).values())
        {
            item.reset();
        }

        for (ConstraintEntry item : (Iterable<ConstraintEntry>) (Iterable) (OrderedDictionary.ValueView) ((OrderedDictionary) this.name2Entry).values())
        {
            item.reset();
        }
    }

    /**
     * Applies, in list order, each constraint whose subject belongs to this widget and is not a
     * LinkedConstraint.
     */
    public void applyFixedChildren()
    {
        Iterator<Constraint> iter = ((ArrayList<Constraint>) ((LayoutContext) this.qData).constraints.items).iterator();

        while (true)
        {
            Constraint item;
            do
            {
                if (!iter.hasNext())
                {
                    return;
                }

                item = iter.next();
            }
            while (item.subject.getOwner() != (Widget) this.doc || item instanceof LinkedConstraint);

            item.apply();
        }
    }

    /**
     * Applies linked constraints in two passes, so all of those on the width run before any on the
     * height.
     */
    public void notifyChildren()
    {
        Iterator<Constraint> iter = ((ArrayList<Constraint>) ((LayoutContext) this.qData).constraints.items).iterator();

        Constraint item;
        while (iter.hasNext())
        {
            item = iter.next();
            if (item.subject == ((Widget) this.doc).width && item instanceof LinkedConstraint)
            {
                item.apply();
            }
        }

        iter = ((ArrayList<Constraint>) ((LayoutContext) this.qData).constraints.items).iterator();

        while (iter.hasNext())
        {
            item = iter.next();
            if (item.subject == ((Widget) this.doc).height && item instanceof LinkedConstraint)
            {
                item.apply();
            }
        }
    }

    public void applyParentConstraints()
    {
        Widget widget = (Widget) this.doc;
        Trace trace = widget.context.trace;
        if (!trace.disabled)
        {
            StringFormat.format("{0}: Applying parent constraints to children", Trace.describe(widget));
        }

        // Entries that are not deferred go first.
        for (ConstraintEntry entry : (Iterable<ConstraintEntry>) (Iterable) (OrderedDictionary.ValueView) ((OrderedDictionary) this.name2Entry).values())
        {
            // Rules are appended to the context's constraint list, so calling this twice adds them
            // twice.
            if (!entry.isDeferred())
            {
                ((LayoutContext) this.qData).constraints.add(entry.getRule());
            }
        }

        // Deferred rules are added in a second pass, keeping dictionary order within each group.
        for (ConstraintEntry entry : (Iterable<ConstraintEntry>) (Iterable) (OrderedDictionary.ValueView) ((OrderedDictionary) this.name2Entry).values())
        {
            if (entry.isDeferred())
            {
                ((LayoutContext) this.qData).constraints.add(entry.getRule());
            }
        }
    }

    /**
     * Builds a new list of constraints the context does not yet hold; the context itself is not
     * changed.
     */
    public ArrayList<Constraint> collectUnmatchedConstraints(boolean specialTypes)
    {
        ArrayList<Constraint> list = new ArrayList<>();

        for (ConstraintEntry entry : (Iterable<ConstraintEntry>) (Iterable) (OrderedDictionary.ValueView) ((OrderedDictionary) this.name2Entry).values())
        {
            int type = entry.getType();
            // Types 22 and 27 are selected when the flag is set, all others when it is not.
            if (specialTypes == (type == 22 || type == 27))
            {
                EntryConstraint constraint = entry.toConstraint();
                // Entries that give no constraint are skipped.
                if (constraint != null)
                {
                    boolean exists = false;
                    // Each candidate is compared with every existing constraint, so the cost grows
                    // with both counts.
                    for (Constraint existing : (ArrayList<Constraint>) ((LayoutContext) this.qData).constraints.items)
                    {
                        if (existing.matches(constraint))
                        {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists)
                    {
                        list.add(constraint);
                    }
                }
            }
        }

        return list;
    }

    public void applyLimits()
    {
        Iterator<LengthLimit> iter = ((ArrayList<LengthLimit>) this.lengthLimits).iterator();

        while (iter.hasNext())
        {
            LengthLimit item = iter.next();
            // An infinite limit always holds; otherwise absolute values are compared, so a length
            // of -12 with a limit of 10 fails and is set to 10.
            boolean satisfy = Float.isInfinite(item.limit) ? true : Math.abs(item.dimension.getLength()) <= Math.abs(item.limit);
            if (!satisfy)
            {
                item.dimension.setLength(item.limit);
            }
        }
    }

    /**
     * Relaxes relations until a whole pass changes nothing, running at most relations.size() + 1
     * passes, so a cycle of relations cannot loop forever.
     */
    public void solveSizes()
    {
        int iterCount = 0;

        do
        {
            boolean complete = true;

            for (Relation item : (ArrayList<Relation>) this.relations)
            {
                // Holds when the target is infinite, or the source is finite and no larger in
                // absolute value than target times ratio; for example source 50, target 20 and
                // ratio 2 fails, since 50 > 40.
                boolean satisfied = Float.isInfinite(item.measure(item.target))
                        || !Float.isInfinite(item.measure(item.source))
                        && Math.abs(item.measure(item.source)) <= Math.abs(item.measure(item.target) * item.ratio);
                if (satisfied)
                {
                    continue;
                }

                // byLength decides whether the length or the minimum length is raised; the example
                // above sets the source length to 40.
                if (item.byLength)
                {
                    item.source.setLength(item.target.getLength() * item.ratio);
                }
                else
                {
                    item.source.setMinLength(item.target.getMinLength() * item.ratio);
                }

                // A locked target locks its source too, but an unlocked target never unlocks it.
                if (item.target.isLocked())
                {
                    item.source.setLocked(true);
                }

                complete = false;
            }

            if (complete)
            {
                return;
            }

            // With three relations, iterCount reaches 4 after the fourth changing pass and the
            // loop stops.
            iterCount++;
        }
        while (iterCount <= ((ArrayList) this.relations).size());
    }

    /**
     * Walks relations depth-first from the end of chain, multiplying the ratios along the way;
     * when a walk comes back to its first dimension with a product under 1, every dimension on
     * that path is invalidated.
     */
    public void propagateChain(ArrayList<Dimension> chain, float multiplier)
    {
        Dimension first = chain.get(0);
        Dimension last = (Dimension) androidx.constraintlayout.core.widgets.analyzer.a.a(chain, 1);
        // Goes on walking while the chain has one element or last differs from the first;
        // otherwise the path is closed.
        if (chain.size() == 1 || last != first)
        {
            // A repeat of last among the inner elements is a loop that does not return to the
            // start, so the walk stops there.
            for (int i = 1; i < chain.size() - 2; ++i)
            {
                if (chain.get(i) == last)
                {
                    return;
                }
            }

            Iterator<Relation> field = this.findDependencies(last).iterator();

            while (field.hasNext())
            {
                Relation item = field.next();
                // The target is appended for the recursive call and removed after it, so chain is
                // restored for the next dependency.
                chain.add(item.target);
                this.propagateChain(chain, multiplier * item.ratio);
                chain.remove(chain.size() - 1);
            }

        }
        else
        {
            // Example: a loop with ratios 0.5 and 1.5 has product 0.75, so its dimensions are
            // invalidated; a product of 1 or more leaves them alone.
            if (multiplier < 1.0F)
            {
                Iterator<Dimension> iter = chain.iterator();

                while (iter.hasNext())
                {
                    Dimension item = iter.next();
                    item.invalidate();
                }
            }

        }
    }

    /**
     * Runs the solver steps in a fixed order, starting with a reset so that no values from a
     * previous run remain.
     */
    public void resolve()
    {
        this.invalidateAll();
        this.applyFixedChildren();
        this.notifyChildren();
        this.applyLimits();
        this.solveSizes();
    }

    /**
     * Returns the relations whose source is the given dimension, in list order.
     */
    public ArrayList<Relation> findDependencies(Dimension field)
    {
        ArrayList<Relation> arrayList = new ArrayList<>();
        Iterator<Relation> iter = ((ArrayList<Relation>) this.relations).iterator();

        while (iter.hasNext())
        {
            Relation item = iter.next();
            if (item.source == field)
            {
                arrayList.add(item);
            }
        }

        return arrayList;
    }

    public void load(SeekableStream buffer)
    {
        // The stream is kept in chainCache, and every later read seeks within it.
        this.chainCache = buffer;
        ((SeekableStream) buffer).seek(0L);

        SeekableStream source = (SeekableStream) this.chainCache;
        Endianness headerOrder = Endianness.littleEndian();
        BinaryReader headerReader = new BinaryReader(source);
        headerReader.endianness = headerOrder;
        // Header fields are read little-endian; the header is kept in name2Entry.
        StorageHeader header = (StorageHeader) (this.name2Entry = new StorageHeader(headerReader));

        ((FatTable) (this.fatData = new FatTable((SeekableStream) this.chainCache, header))).load();
        this.checkFat();

        StorageHeader storageHeader = (StorageHeader) this.name2Entry;
        // The mini FAT is a regular chain of miniFatSectorCount sectors of 512 bytes; its table
        // goes in doc.
        MemoryStream miniFatData = this.readChain(storageHeader.miniFatStartSector,
                storageHeader.miniFatSectorCount * 512, storageHeader.miniFatSectorCount * 512);
        this.doc = new AllocationTable(miniFatData);

        this.loadDirectoryEntries();
    }

    public MemoryStream getMiniStream()
    {
        // With no mini FAT sectors an empty stream is used, and it is created again on each call.
        if (((StorageHeader) this.name2Entry).miniFatSectorCount * 512 == 0)
        {
            this.lengthLimits = new MemoryStream(0);
        }

        if ((MemoryStream) this.lengthLimits == null)
        {
            // Otherwise the mini stream is the data of directory entry 0, read once and cached in
            // lengthLimits.
            DirectoryEntry root = ((DirectoryEntryList) this.qData).get(0);
            int startSector = root.startSector;

            // The root entry has no stream when its start sector is -1.
            if (startSector != -1)
            {
                // If the root start sector is -1, nothing is cached and null is returned.
                long size = root.streamSize;
                this.lengthLimits = this.readChain(startSector, (int)size, (int)size);
            }
        }

        return (MemoryStream) this.lengthLimits;
    }

    public void loadDirectoryEntries()
    {
        // Resets the entry list, so entries already loaded are discarded.
        this.qData = new DirectoryEntryList(2);

        SeekableStream source = (SeekableStream) this.chainCache;
        Endianness entryOrder = Endianness.littleEndian();
        BinaryReader entryReader = new BinaryReader(source);
        entryReader.endianness = entryOrder;

        int startSector = ((StorageHeader) this.name2Entry).directoryStartSector;
        // Records sectors already read; only whether a key is present matters, not the value
        // stored.
        HashMap visitedSectors = new HashMap<>();

        // -2 marks the end of a sector chain.
        while (startSector != -2)
        {
            ((SeekableStream) this.chainCache).seek(BitOps.sectorOffset(startSector, true));

            // Each sector holds four directory entries.
            for (int i = 0; i < 4; i++)
            {
                DirectoryEntryList entries = (DirectoryEntryList) this.qData;
                DirectoryEntry entry = new DirectoryEntry(entryReader);
                CollectionUtils.addItem(entries.entries, entry);
            }

            Integer sectorKey = startSector;
            if (!visitedSectors.containsKey(sectorKey))
            {
                BitOps.putValue(visitedSectors, sectorKey, Boolean.FALSE);
            }

            startSector = ((FatTable) this.fatData).next(startSector);
            // Example: a chain 3 → 7 → 3 reads sectors 3 and 7, then fails when 3 comes up again.
            if (visitedSectors.containsKey(startSector))
            {
                throw new IllegalStateException("The structured storage file seems to be corrupt. FAT contains cycles.");
            }
        }

    }

    public void checkFat()
    {
        // Looks at the first ten FAT entries at most; they pass once any of them is nonzero.
        int count = Math.min(10, ((FatTable) this.fatData).getEntryCount());

        for (int i = 0; (i & 0xffffffffL) < count; ++i)
        {
            if (((FatTable) this.fatData).next(i) != 0)
            {
                return;
            }
        }

        // Also reached when the FAT has no entries, because the loop never runs.
        throw new IllegalStateException("The FAT in the structured storage document seems to be corrupted.");

    }

    public Chain getCachedEntry(int chainId)
    {
        // Looks up a chain by id without creating one.
        return (Chain) ((IntMap) this.chainCache).get(chainId);
    }

    public void register(ConstraintEntry field)
    {
        ((OrderedDictionary) this.name2Entry).put(StructuredStorage.formatKey(field.getKey()), field, false);
    }

    public ConstraintEntry findEntry(ConstraintKey id)
    {
        return (ConstraintEntry) ((OrderedDictionary) this.name2Entry).get(StructuredStorage.formatKey(id));
    }

    public Chain getEntry(int chainId)
    {
        ((IntMap) this.chainCache).put(chainId, new Chain(chainId, (Widget) this.doc), false);
        return (Chain) ((IntMap) this.chainCache).get(chainId);
    }

    public MemoryStream readChain(int sector, int length, int maxLength)
    {
        // Load passes the same value twice, so the smaller of the two only matters when callers
        // differ.
        int size = Math.min(length, maxLength);
        if (size < 0)
        {
            throw new IllegalStateException("The structured storage file seems to be corrupt. Stream size is out of range.");
        }

        // A chain cannot hold more data than the sectors listed in the FAT.
        long fatCapacity = ((FatTable) this.fatData).getEntryCount() * 512L;
        if (size > fatCapacity)
        {
            size = (int) Math.max(0L, fatCapacity);
        }

        MemoryStream result = new MemoryStream(size);
        result.setLength(size);

        AllocationTable fat = (FatTable) this.fatData;
        SeekableStream buffer = (SeekableStream) this.chainCache;
        long position = buffer.getPosition();
        int bytesRead = 0;

        for (; sector != -2 && sector != -1; sector = fat.next(sector))
        {
            long sectorOffset = BitOps.sectorOffset(sector, true);
            // Seeks only when the next sector is not where the last read ended, so sectors that
            // follow each other are read without a seek.
            if (position != sectorOffset)
            {
                buffer.seek(sectorOffset);
                position = sectorOffset;
            }

            // Stops once size bytes are read, even if the chain goes on; a chain that ends early
            // leaves the rest of the buffer unread.
            int remaining = size - bytesRead;
            if (remaining == 0)
            {
                break;
            }

            // Example: 1300 bytes are read as 512, 512 and 276.
            int chunk = Math.min(512, remaining);
            buffer.read(result.getBuffer(), bytesRead, chunk);
            bytesRead += chunk;
            position += chunk;
        }

        return result;
    }

    /**
     * Builds the tree on first use; in storage mode relations holds the root node.
     */
    public StorageNode getRootDirectory()
    {
        if ((StorageNode) this.relations == null)
        {
            this.buildDirectory();
        }

        return (StorageNode) this.relations;
    }

    /**
     * Starts the walk at directory entry 0 with no parent, so that entry is expected to become the
     * root.
     */
    public void buildDirectory()
    {
        this.readDirectory(((DirectoryEntryList) this.qData).get(0), null);
    }

    /**
     * Walks the directory tree: the child goes under the new storage node, the left sibling is
     * handled by recursion, and the right sibling by looping, which limits recursion depth.
     */
    public void readDirectory(DirectoryEntry root, StorageNode parent)
    {
        // The visited flag stops an entry from being handled twice, so a cycle in the sibling or
        // child links ends the walk without an error.
        while (!root.visited)
        {
            root.visited = true;
            int type = root.entryType;
            // Type 0 entries are empty and end this branch of the walk.
            if (type == 0)
            {
                return;
            }

            entryBody:
            {
                if (type != 1)
                {
                    if (type == 2)
                    {
                        int size = (int)root.streamSize;
                        // Small streams live in the mini stream with 64-byte sectors and the mini
                        // FAT; the others use the main FAT and 512-byte sectors.
                        boolean regular = ((StorageHeader) this.name2Entry).isRegularStream(size);
                        AllocationTable table = regular ? (FatTable) this.fatData : (AllocationTable) this.doc;
                        SeekableStream stream = regular ? (SeekableStream) this.chainCache : this.getMiniStream();
                        int sectorSize = regular ? 512 : 64;
                        parent.addChild(root.name, new StreamNode(stream, table, root.startSector, size, sectorSize));
                        break entryBody;
                    }

                    // Types 1 and 5 fall through to make a storage node, and any other type is
                    // rejected.
                    if (type != 5)
                    {
                        throw new IllegalStateException("Unknown type of directory entry in the structured storage.");
                    }
                }

                StorageNode storage = new StorageNode(root.classId);

                // The first type 5 entry becomes the root; a later one is added under its parent
                // like any other storage.
                if (root.entryType == 5 && (StorageNode) this.relations == null)
                {
                    this.relations = storage;
                }
                else
                {
                    parent.addChild(root.name, storage);
                }

                // A null result means there is no child, left sibling or right sibling.
                DirectoryEntry child = ((DirectoryEntryList) this.qData).resolve(root, root.childId);
                if (child != null)
                {
                    this.readDirectory(child, storage);
                }
            }

            DirectoryEntry left = ((DirectoryEntryList) this.qData).resolve(root, root.leftSiblingId);
            if (left != null)
            {
                this.readDirectory(left, parent);
            }

            root = ((DirectoryEntryList) this.qData).resolve(root, root.rightSiblingId);
            if (root == null)
            {
                return;
            }
        }
    }
}
