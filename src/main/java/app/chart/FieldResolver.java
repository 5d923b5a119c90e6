/*
 * Base resolver that finds the field region for an item and walks document blocks backward through
 * previous links, looking for marks carried by fields. Per-item results are cached in the options'
 * FieldCache. Subclasses supply findRegion, the root block, relevance and ownership. The shared
 * code matches ranges, resolves values, applies list-item lookups, computes indices for several
 * field types and measures container depth. resolveField and findFieldStart descend the node tree
 * and treat node type 32 as a field whose data links to its start and end nodes.
 */
package app.chart;

import app.render.CharUtil;
import app.util.ResolveContext;
import java.util.HashMap;
import java.util.Objects;

public abstract class FieldResolver extends FieldHandler
{
    // Returned when a field jumps out of the block being searched
    public static Object sentinel;
    /**
     * Holds the cache and the page offset that is computed once for every resolver using these
     * options.
     */
    public FieldOptions options;
    
    public FieldResolver(final FieldOptions options) {
        super(6);
        this.options = options;
    }
    
    @Override
    public final boolean matchRange(final FieldRange fieldRange, final boolean b) {
        // With b false, unsupported field kinds are rejected before any lookup; with b true the
        // kind check is skipped, and b is also passed on to attach.
        if (!b && !FieldKinds.isSupported(fieldRange.getKind())) {
            return false;
        }
        // Relevance must match exactly, so a relevant resolver never takes an irrelevant range and
        // the reverse.
        if (this.isFieldRelevant() != fieldRange.isRelevant()) {
            return false;
        }
        final FieldRun fieldRegion = this.findRegion(fieldRange.getStart());
        if (fieldRegion == null) {
            return false;
        }
        fieldRegion.attach(fieldRange, this, b);
        return true;
    }
    
    /**
     * Walks backward from the region's block, or from the subclass root when the region has none,
     * trying resolveField on each block until it reaches the cached entry's origin. A found mark
     * is returned at once and cached only if the context allows it. If nothing is found, the value
     * cached by an earlier search is passed through context.accept. This lets repeated lookups for
     * the same item stop at blocks already searched.
     */
    @Override
    public final FieldMark resolveValue(final Item item, final ResolveContext context) {
        final FieldRun fieldRegion = this.findRegion(item);
        if (fieldRegion == null) {
            return null;
        }
        final FieldCache cache = this.options.cache;
        // A missing entry is created and stored before the walk, so the updates below persist.
        CacheEntry entry = (CacheEntry)CharUtil.get(cache.entries, item);
        if (entry == null) {
            entry = new CacheEntry();
            ((HashMap)cache.entries).put(item, entry);
        }
        BlockNode root = fieldRegion.getBlock();
        if (root == null) {
            root = this.getRoot();
        }
        // The walk stops at entry.origin, the root where an earlier search began; when origin is
        // null it runs until previous is null.
        for (BlockNode block = root; block != entry.origin; block = (BlockNode)block.previous) {
            final Object fieldValue = resolveField(block, block, context);
            // The sentinel means a field crossed into another block; it counts as not found, and
            // the walk moves to the previous block.
            if (fieldValue != null && fieldValue != FieldResolver.sentinel) {
                final FieldMark mark = (FieldMark)fieldValue;
                if (context.canCache(mark)) {
                    entry.origin = root;
                    entry.value = mark;
                }
                return mark;
            }
            // Tells the context that one block was passed before stepping to the previous block.
            context.nextBlock();
        }
        // Even without a new mark, origin moves to this root when allowed, so a later call stops
        // here.
        if (context.canCache(null)) {
            entry.origin = root;
        }
        return context.accept(entry.value);
    }
    
    /**
     * Scans the children of composite in the context's direction and recurses into nested
     * composites. A marked field's mark is passed through context.accept, and a non-null result is
     * returned. The scan then jumps to the field's opposite boundary, its start going backward and
     * its end going forward, which skips the field's content. A boundary in another block returns
     * the sentinel. Any non-null result from a nested call, including the sentinel, is passed up,
     * and null means nothing was found.
     */
    public static Object resolveField(final BlockNode block, final CompositeNode composite, final ResolveContext context) {
        Node node;
        if (context.isBackward()) {
            node = composite.lastChild;
        }
        else {
            node = composite.firstChild;
        }
        while (node != null) {
            if (node.getNodeType() == 32) {
                final FieldData data = (FieldData)node.getData();
                final FieldBase field = data.field;
                final MarkedField marked = MarkedField.class.isInstance(field) ? (MarkedField)field : null;
                if (marked != null && marked.mark != null) {
                    final FieldMark m = context.accept(marked.mark);
                    if (m != null) {
                        return m;
                    }
                }
                if (context.isBackward()) {
                    node = data.fieldStart;
                }
                else {
                    node = data.fieldEnd;
                }
                // A field that spans blocks ends the search of this block.
                if (node.getBlock() != block) {
                    return FieldResolver.sentinel;
                }
            }
            else {
                final CompositeNode child = CompositeNode.class.isInstance(node) ? (CompositeNode)node : null;
                if (child != null) {
                    final Object resolved = resolveField(block, child, context);
                    if (resolved != null) {
                        return resolved;
                    }
                }
            }
            // After a jump, stepping from the boundary node moves past the field entirely.
            if (context.isBackward()) {
                node = node.previousSibling();
            }
            else {
                node = node.nextSibling();
            }
        }
        return null;
    }
    
    /**
     * Walks blocks backward from the region's block, or the root, until previous is null, without
     * using the cache. For each block, one descent through last children and one through first
     * children must both end on marked fields. The range between them is scanned for the match's
     * label, and the first hit is stored on the match and ends the walk. match must be a
     * ListScanner.ListItemRef, or the cast throws.
     */
    @Override
    public final void applyFormat(final Item item, final ItemMatch match) {
        final FieldRun fieldRegion = this.findRegion(item);
        if (fieldRegion == null) {
            return;
        }
        BlockNode root = fieldRegion.getBlock();
        if (root == null) {
            root = this.getRoot();
        }
        for (BlockNode block = root; block != null; block = (BlockNode)block.previous) {
            final Mark start = findFieldStart(block, true);
            final Mark end = findFieldStart(block, false);
            if (start != null) {
                if (end != null) {
                    final ListScanner.ListItemRef listItemRef = (ListScanner.ListItemRef)match;
                    final ListScanner.ListItemRef.ByLevelItemScan byLevelItemScan = new ListScanner.ListItemRef.ByLevelItemScan(listItemRef.label, block);
                    byLevelItemScan.scan(new NodeRange(start, true, end, true));
                    if ((listItemRef.item = byLevelItemScan.matched) != null) {
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Descends from start along a single child path, last children when b is true and first
     * children otherwise, until it reaches a field node or a leaf. It returns the field's mark
     * only for a MarkedField that has one, and null for a leaf, an unmarked field or an empty
     * composite.
     */
    public static Mark findFieldStart(final Node start, final boolean b) {
        Node node = start;
        while (node != null) {
            if (node.getNodeType() == 32) {
                final FieldBase field = ((FieldData)node.getData()).field;
                final MarkedField marked = MarkedField.class.isInstance(field) ? (MarkedField)field : null;
                if (marked != null && marked.mark != null) {
                    return marked.mark;
                }
                return null;
            }
            else {
                final CompositeNode composite = CompositeNode.class.isInstance(node) ? (CompositeNode)node : null;
                if (composite == null) {
                    return null;
                }
                if (b) {
                    node = composite.lastChild;
                }
                else {
                    node = composite.firstChild;
                }
            }
        }
        return null;
    }
    
    /**
     * Records the range on the region and then computes a number by field type; a missing region,
     * a missing target or an unhandled type gives -1.
     */
    @Override
    public final int getIndexOf(final FieldRange fieldRange) {
        final FieldRun fieldRegion = this.findRegion(fieldRange.getStart());
        if (fieldRegion == null) {
            return -1;
        }
        fieldRegion.range = fieldRange;
        final FieldOptions options = this.options;
        switch (fieldRegion.getFieldType()) {
            // Counts the parent links at and above the target's container. That container is the
            // content's block container when it is a BlockContainer, and otherwise the container
            // of the target's block. Example: a container whose parent has no parent gives 2.
            case 65: {
                final FieldBase target = FieldRun.findTarget(fieldRegion);
                if (target == null) {
                    return -1;
                }
                final ContainerBase blockContainer = target.getContent().getBlockContainer();
                BlockContainer container = BlockContainer.class.isInstance(blockContainer) ? (BlockContainer)blockContainer : null;
                int depth;
                if (container != null) {
                    final ContainerBase currentContainer = target.getContent().getBlockContainer();
                    container = BlockContainer.class.isInstance(currentContainer) ? (BlockContainer)currentContainer : null;
                    depth = 0;
                }
                else {
                    container = (BlockContainer)target.getBlock().container;
                    depth = 0;
                }
                while (container != null) {
                    container = (BlockContainer)container.parent;
                    ++depth;
                }
                return depth;
            }
            // Counts the blocks from the container's first block onward while they stay in that
            // container, and does not count an empty first block. Example: three blocks with an
            // empty first one give 2.
            case 66: {
                final Node target = FieldRun.findTarget(fieldRegion);
                if (target == null) {
                    return -1;
                }
                final BlockContainer container = (BlockContainer)target.getBlock().container;
                int n = !((BlockNode)container.firstBlock).isEmpty() ? 1 : 0;
                BlockNode block = (BlockNode)container.firstBlock;
                while (true) {
                    block = (BlockNode)block.next;
                    if (block == null || block.container != container) {
                        return n;
                    }
                    ++n;
                }
            }
            // Looks up the referenced field by name in the document's field index. On success it
            // stores that field's target on the instruction and returns the field's index.
            case 37: {
                final RefInstruction instruction = (RefInstruction)fieldRegion.getInstruction();
                final TargetField m = (TargetField)fieldRegion.getDocument().getFieldIndex().find(instruction.getTargetName());
                if (m == null) {
                    instruction.getTargetName();
                    return -1;
                }
                else {
                    instruction.target = m.target;
                    return FieldRun.indexOf(m);
                }
            }
            case 33: {
                return FieldRun.indexOf(fieldRegion);
            }
            // Adds the cached page offset to the first page number from page setup. The offset is
            // -1 only when a building-block gallery content control names the Cover Pages gallery,
            // setting 2050 is true and setting 2200 is 0; otherwise it is 0. Example: first page 1
            // with such a cover page gives 0.
            case 26: {
                final int firstPageNumber = fieldRegion.getDocument().getPageSetup().getFirstPageNumber(0);
                if (!options.pageOffsetReady) {
                    final Document document = fieldRegion.paragraph.getDocument();
                    Objects.requireNonNull(document);
                    // Iterates nodes of type 28 in the document and casts each to ContentControl;
                    // the scan stops at the first cover-page gallery.
                    final NodeCollection collection = new NodeCollection<>(document, 28, true);
                    final NodeIterator iterator = new NodeIterator<>(collection);
                    boolean hasCoverPage = false;
                    while (iterator.hasNext()) {
                        final ContentControl control = (ContentControl)iterator.next();
                        if (!control.isBuildingBlockGallery() || control.galleryInfo == null) {
                            continue;
                        }
                        control.checkAccess(control.isBuildingBlockGallery(), "BuildingBlockType is only accessible for BuildingBlockGallery SDT type.");
                        if ("Cover Pages".equals(((GalleryInfo)control.galleryInfo).gallery)) {
                            hasCoverPage = true;
                            break;
                        }
                    }
                    // A counted cover page shifts the page number back by one
                    PropertyMap properties;
                    // Order of evaluation matters: properties is assigned only when a cover page
                    // was found, and 2200 is read only when 2050 is true. The casts expect a
                    // Boolean and an Integer.
                    if (!hasCoverPage || !(Boolean)(properties = document.getSettings().getProperties()).get(2050) || ((Integer)properties.get(2200)).intValue() != 0) {
                        options.pageOffset = 0;
                    }
                    else {
                        options.pageOffset = -1;
                    }
                    // Marks the offset as computed, so later page fields reuse it without
                    // rescanning content controls.
                    options.pageOffsetReady = true;
                }
                return firstPageNumber + options.pageOffset;
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Counts the ancestors above the region's block container, starting from its parent. A block
     * whose container has no parent gives 0, and one level deeper gives 1. A missing region or
     * block gives -1.
     */
    @Override
    public final int getDepth(final Item item) {
        final FieldRun fieldRegion = this.findRegion(item);
        if (fieldRegion == null) {
            return -1;
        }
        final BlockBase block = fieldRegion.getBlock();
        if (block == null) {
            return -1;
        }
        BlockContainer container = (BlockContainer)((BlockContainer)block.container).parent;
        int n = 0;
        while (container != null) {
            container = (BlockContainer)container.parent;
            ++n;
        }
        return n;
    }
    
    @Override
    public final FieldOptions getSettings() {
        return this.options;
    }
    
    /**
     * Returns the field run that the item belongs to, or null, which every caller here treats as
     * not found.
     */
    public abstract FieldRun findRegion(final Item item);
    
    public abstract void setOwner(final FieldBase field);
    
    /**
     * Compared with each range's own relevance in matchRange.
     */
    public abstract boolean isFieldRelevant();
    
    /**
     * Starting block used when a region has no block of its own.
     */
    public abstract BlockNode getRoot();
    
    static {
        // A plain object, compared only by reference, so it cannot be confused with a real mark.
        FieldResolver.sentinel = new Object();
    }
}
