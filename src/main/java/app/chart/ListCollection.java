/*
 * Holds a document's list entries, list definitions and picture-bullet shapes. indexMap maps each
 * entry's index to its 1-based position in entries, and lookups by index go through it. Indexes
 * and list ids come from running maximums that are computed lazily. copyListFormat and importEntry
 * bring entries and definitions in from another document. A CopyContext records the
 * source-to-target index, id, style and bullet mappings, so repeated copies reuse earlier results.
 */
package app.chart;

import app.render.ComparisonContext;
import app.render.IndexMap;
import app.render.OrderedMap;
import app.render.StringUtil;
import app.util.CollectionUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class ListCollection implements Cloneable, Iterable<ListItem> {

   public Document document;
   public ArrayList<ListItem> entries = new ArrayList();
   public ArrayList<ListDefinition> lists = new ArrayList();
   public ArrayList<Shape> pictureBullets = new ArrayList();

   /**
    * Filled by registerEntry and rebuildIndex; missing keys come back as unmapped values, which
    * IndexMap.isUnmapped detects.
    */
   public IndexMap indexMap;
   /**
    * Zero means the maximum has not been computed yet; nextEntryIndex then scans the entries.
    */
   public int lastEntryIndex;
   /**
    * Zero means not yet computed; nextListId then scans the lists.
    */
   public int lastListId;
   public Object userData;

   /**
    * Adds the style to the list once, marks property 1120 as linked and sets the level limit to
    * 12. It then gives the definition a fresh ListLevelProperties in place of its old levels.
    */
   public static void linkListStyle(ListDefinition definition, ArrayList<Style> styles) {
      Style style = definition.getStyle();
      if(!styles.contains(style)) {
         styles.add(style);
      }

      style.properties.markLinked(1120);
      definition.setLevelLimit(12);
      definition.levels = new ListLevelProperties(definition.document, definition.kind);
   }

   public final int findListIndex(int listId) {
      for(int i = 0; i < this.lists.size(); ++i) {
         if(this.getList(i).id == listId) {
            return i;
         }
      }

      // Returns -1 when no list has the id; findListById turns that into null.
      return -1;
   }

   public final ListDefinition getOrCreateList(int listId) {
      int index = this.findListIndex(listId);
      if(index >= 0) {
         return this.getList(index);
      } else if(this.lists.size() > 0) {
         return this.getList(0);
      } else {
         // Only reached with no lists at all; the id serves as both id arguments, and the kind is
         // 2.
         ListDefinition definition = new ListDefinition(this.document, listId, 2, listId);
         CollectionUtils.add(this.lists, definition);
         return definition;
      }
   }

   public final ListItem createEntry(int kind) {
      int id = this.nextListId();
      // Each created entry gets its own new definition, with an id one past the current maximum.
      ListDefinition definition = new ListDefinition(this.document, id, kind, id);
      CollectionUtils.add(this.lists, definition);
      ListItem entry = new ListItem(this.document, this.nextEntryIndex());
      entry.listId = definition.id;
      this.registerEntry(entry);
      return entry;
   }

   public final ListItem resolveEntry(int key) {
      ListItem entry = this.getEntryForPosition(key);
      // A flagged definition redirects to the list item of the entry's style instead of the entry
      // itself.
      return entry.getDefinition().isFlagged()
              ? entry.getStyle().getListItem()
              : entry;
   }

   public final ListItem findEntryByName(String name) {
      if (!StringUtil.hasText(name)) {
         return null;
      } else {
         for (ListDefinition definition : lists) {
            if (StringUtil.equalsIgnoreCase(definition.name, name)) {
               for (ListItem entry : entries) {
                  if (entry.listId == definition.id) {
                     return entry;
                  }
               }
               // A definition that matches the name but has no entry using its id is an error, not
               // a null result.
               throw new IllegalStateException("ListCollection has invalid state.");
            }
         }
         return null;
      }
   }

   /**
    * Needs an entry with the same list id and equal content. It returns at once when the level
    * also matches; otherwise it returns the last content match, or null.
    */
   public final ListItem findMatchingEntry(ListItem entry) {
      ListItem result = null;
      for (ListItem item : entries) {
         if (item.listId == entry.listId) {
            TypedList listA = item.content;
            TypedList listB = entry.content;
            ComparisonContext ctx = new ComparisonContext<>();
            if (listA.sameAs(listB, ctx)) {
               if (item.level == entry.level) {
                  return item;
               }
               result = item;
            }
         }
      }
      return result;
   }

   public final void registerEntry(ListItem entry) {
      // Duplicate indexes are ignored. Size is read after the add, so the map holds 1-based
      // positions; for example, the third entry with index 7 maps 7 to 3.
      if(!this.indexMap.containsKey(entry.index)) {
         CollectionUtils.add(this.entries, entry);
         this.indexMap.put(entry.index, this.entries.size(), true);
      }

   }

   public final ListCollection cloneForDocument(Document doc, CopyOptions options) {
      Object clone;
      try {
         // The shallow clone carries the counters and userData over. The three collections and the
         // index map are then replaced so the copy shares no list with the source.
         clone = super.clone();
      } catch (CloneNotSupportedException ex) {
         throw new IllegalStateException(ex);
      }
      ListCollection copy = (ListCollection) clone;
      copy.document = doc;
      copy.indexMap = new IndexMap();
      copy.entries = new ArrayList();

      for (ListItem entry : this.entries) {
         // Copied entries keep their indexes, and copied definitions keep their ids.
         copy.registerEntry(entry.copyForDocument(doc, entry.index));
      }

      copy.lists = new ArrayList();

      for (ListDefinition list : this.lists) {
         ListDefinition copiedList = list.copyWithId(doc, list.id);
         CollectionUtils.add(copy.lists, copiedList);
      }

      copy.pictureBullets = new ArrayList();

      for (Shape bullet : this.pictureBullets) {
         Shape copiedShape = (Shape) bullet.copy(true, options);
         // Each bullet copy gets the target document's owner before it is added.
         copiedShape.owner = doc.owner;
         copy.addPictureBullet(copiedShape);
      }

      return copy;
   }

   public final void resolveLinkedLists() {
      ArrayList<Style> linkedStyles = new ArrayList<>();
      ArrayList<ListDefinition> chain = new ArrayList<>();
      for (ListDefinition definition : this.lists) {
         // A definition whose style was already linked through an earlier chain is linked
         // directly, without walking its chain again.
         if (linkedStyles.contains(definition.getStyle())) {
            linkListStyle(definition, linkedStyles);
            continue;
         }

         chain.clear();

         // Follows the style links; a chain that ends without looping is dropped, a loop keeps only its cycle.
         while (true) {
            if (definition == null || definition.getStyle() == null || definition.isTerminal()) {
               chain.clear();
               break;
            }
            // On a repeat, the entries before the first occurrence are removed, leaving only the
            // cycle. For A→B→C→B, the chain [A,B,C] becomes [B,C].
            if (chain.contains(definition)) {
               Iterator<ListDefinition> iterator = chain.iterator();
               while (iterator.hasNext()) {
                  ListDefinition item = iterator.next();
                  if (item != definition) {
                     iterator.remove();
                     continue;
                  }
                  break;
               }
               break;
            }

            chain.add(definition);
            // Steps to the definition of the current style's list item.
            definition = definition.getStyle().getListItem().getDefinition();
         }

         for (ListDefinition item : chain) {
            linkListStyle(item, linkedStyles);
         }
      }
   }

   /**
    * Empties the level paragraphs of flagged definitions but keeps the definitions themselves in
    * the list.
    */
   public final void clearFlaggedLists() {
      Iterator<ListDefinition> iterator = this.lists.iterator();

      while(iterator.hasNext()) {
         ListDefinition definition = iterator.next();
         if(definition.isFlagged()) {
            definition.levels.paragraphs.clear();
         }
      }

   }

   /**
    * Renumbers the entries 1..n in list order and makes the map the identity. For example, entries
    * with indexes 4 and 9 become 1 and 2.
    */
   public final void rebuildIndex() {
      int i;
      for(i = 0; i < this.entries.size(); ++i) {
         ListItem entry = this.getEntry(i);
         entry.index = i + 1;
      }

      this.indexMap.clear();

      for(i = 0; i < this.entries.size(); ++i) {
         this.indexMap.put(i + 1, i + 1, true);
      }

   }

   /**
    * On first use, lastEntryIndex becomes the largest existing index, then each call adds one.
    * With indexes 3 and 8, the calls return 9, then 10.
    */
   public final int nextEntryIndex() {
      if(this.lastEntryIndex == 0) {
         Iterator<ListItem> iterator = this.entries.iterator();

         while(iterator.hasNext()) {
            ListItem entry = iterator.next();
            this.lastEntryIndex = Math.max(this.lastEntryIndex, entry.index);
         }
      }

      return ++this.lastEntryIndex;
   }

   /**
    * Works like nextEntryIndex, but over the list definition ids.
    */
   public final int nextListId() {
      if(this.lastListId == 0) {
         Iterator<ListDefinition> iterator = this.lists.iterator();

         while(iterator.hasNext()) {
            ListDefinition definition = iterator.next();
            this.lastListId = Math.max(this.lastListId, definition.id);
         }
      }

      return ++this.lastListId;
   }

   /**
    * Copies the entry at index from context.source and returns the matching index in
    * context.target. It returns 0 when the source has no entry there. Styles and picture bullets
    * are synced only when a new definition was created.
    */
   public final int copyListFormat(CopyContext context, int index, boolean syncStyles) {
      boolean listIdChanged = false;
      ListItem source = context.source.listCollection.getPreviousEntry(index);
      if (source == null)
         return 0;
      // Each source entry is handled once per context; entryMap records the source index and the
      // new index.
      if (!context.entryMap.containsKey(source.index)) {
         ListItem existing;
         // An existing equal entry is reused only when its list was copied and its list id is not
         // already a target in listIdMap.
         if (context.isListCopied(source.listId) && (existing = findMatchingEntry(source)) != null && !context.listIdMap.hasValue(existing.listId)) {
            context.entryMap.put(source.index, existing.index, true);
         } else {
            ListItem entryCopy = source.copyForDocument(this.document, nextEntryIndex());
            registerEntry(entryCopy);
            context.entryMap.put(source.index, entryCopy.index, true);

            ListDefinition srcDef = source.getDefinition();
            // A source definition is copied only the first time its id is seen. Later entries just
            // take the mapped id.
            if (!context.listIdMap.containsKey(srcDef.id)) {

               ListDefinition existingDef = findListById(srcDef.id);
               // The source id is kept when free. If a target list already uses it, a random
               // unused id is drawn instead.
               if (existingDef == null || !context.isListCopied(srcDef.id)) {
                  int newId = srcDef.id;
                  if (existingDef != null) {
                     newId = allocateListId();
                  }
                  ListDefinition defCopy = srcDef.copyWithId(this.document, newId);
                  CollectionUtils.add(this.lists, defCopy);
                  context.listIdMap.put(srcDef.id, newId, false);
                  entryCopy.listId = newId;
                  listIdChanged = true;
               }
               else {
                  // For a list already copied, the id is mapped to the existing definition and
                  // nothing new is created.
                  context.listIdMap.put(srcDef.id, existingDef.id, false);
               }
            }
            else {
               entryCopy.listId = context.listIdMap.get(srcDef.id);
            }
         }
      }

      // Resolves the destination entry through entryMap, covering both the reused and the new
      // entry.
      ListItem destColl = context.target.listCollection.getPreviousEntry(context.entryMap.get(index));

      // Without a new definition, the style and level copying below is skipped.
      if (!listIdChanged)
         return destColl.index;
      Style srcStyle;

      if (syncStyles && source.getStyle() != null) {
         Style destStyle = context.target.styles.copyStyle(context, source.getStyle());
         if (!source.getDefinition().isTerminal()) {
            destColl.getDefinition().setLevelLimit(destStyle.styleId);
         } else {
            srcStyle = source.getStyle();
            // A style already mapped in styleMap keeps this definition and only sets its level
            // limit.
            if ((context.styleMap.lookup(srcStyle.styleId) != Integer.MIN_VALUE)) {
               destColl.getDefinition().setLevelLimit(destStyle.styleId);
            } else {
               // Otherwise, the entry is rebound to the copied style's own list and the level
               // copying is skipped.
               int newItemId = destStyle.getListItem().listId;
               destColl.listId = newItemId;
               context.listIdMap.put(source.listId, newItemId, false);
               return destColl.index;
            }
         }
      }

      // Walks the levels by index, copying each paragraph style and picture bullet into the
      // destination level.
      ListLevelProperties srcLP = source.getDefinition().levels;
      ListLevelProperties dstLP = destColl.getDefinition().levels;

      for (int i = 0; i < srcLP.getCount(); ++i) {
         ParagraphRun srcPR = srcLP.getParagraph(i);
         ParagraphRun dstPR = dstLP.getParagraph(i);
         int styleId = srcPR.getProperties().styleId;
         // A style id of 12287 is treated as having no style and is left alone.
         srcStyle = styleId == 12287 ? null : srcPR.document.styles.findStyle(srcPR.getProperties().styleId, true);
         if (srcStyle != null) {
            Style destStyle = null;
            // Only type-1 styles are copied; any other type clears the destination style to 12287.
            if (srcStyle.type == 1) {
               destStyle = context.target.styles.copyStyle(context, srcStyle);
            }
            if (destStyle == null) {
               dstPR.setStyleId(12287);
            } else {
               if (destStyle.type != 1) {
                  throw new IllegalArgumentException("The style must be a paragraph style.");
               }
               if (destStyle.getDocument() != dstPR.document) {
                  throw new IllegalArgumentException("The style must belong to this document.");
               }
               dstPR.setStyleId(destStyle.styleId);
            }
         }
         if (srcPR.hasPictureBullet())
         {
            // A bullet already copied in this context is reused by its mapped id; otherwise the
            // shape is copied, added and recorded in pictureMap.
            int mappedBulletId = context.pictureMap.get(srcPR.getBulletId());
            if (!IndexMap.isUnmapped(mappedBulletId)) {
               dstPR.setBulletId(mappedBulletId);
            }
            else {
               Shape sourceViewport = srcPR.getShape();
               Shape destViewport = (Shape) context.target.copyShape(sourceViewport, true);
               int bulletId = context.target.listCollection.addPictureBullet(destViewport);
               dstPR.setBulletId(bulletId);
               context.pictureMap.put(srcPR.getBulletId(), dstPR.getBulletId(), true);
            }
         }
      }

      return destColl.index;
   }

   public final ListItem importEntry(ListItem listItem, boolean syncStyles) {

      // A null item throws NullPointerException with the message "srcList".
      Objects.requireNonNull(listItem, "srcList");

      boolean sameDocument = this.document == listItem.document;
      ListItem result;

      // A cross-document import with style sync goes through copyListFormat with a fresh
      // CopyContext.
      if (!sameDocument && syncStyles) {
         CopyContext copyContext = new CopyContext(listItem.document, this.document, 0);
         copyContext.sourceListId = listItem.listId;
         // Style sync is passed as false here even though syncStyles was set.
         int dstIdx = copyListFormat(copyContext, listItem.index, false);
         result = getEntryForPosition(dstIdx);
      } else {
         if (!sameDocument) {
            // Without style sync, a cross-document import returns an equal existing entry as-is
            // and skips the level-limit step.
            ListItem possible = findMatchingEntry(listItem);
            if (possible != null) {
               return possible;
            }
         }

         // Otherwise, the import always adds a new entry and a new definition with the next list
         // id.
         result = listItem.copyForDocument(this.document, nextEntryIndex());

         registerEntry(result);

         ListDefinition sourceDef = listItem.getDefinition();
         int newListId = nextListId();
         ListDefinition definitionCopy = sourceDef.copyWithId(this.document, newListId);

         CollectionUtils.add(this.lists, definitionCopy);
         result.listId = definitionCopy.id;
      }
      // Every returned entry, whether copied through either path, gets level limit 12287.
      result.getDefinition().setLevelLimit(12287);
      return result;
   }

   public final void applyParagraphTabs(Paragraph source, Paragraph target) {
      // Uses revision 0 of the source's list properties.
      ParagraphRun listParagraph = this.getListParagraph(source, 0);
      if(listParagraph != null) {
         if(target.hasProperty(1140)) {
            // Collects the kind-7 tabs by position. The first kind-6 tab with no kind-7 tab at its
            // position then gets a kind-7 tab at its offset, and only one is added.
            OrderedMap tabsByPosition = new OrderedMap();

            int i;
            for(i = 0; i < target.getTabs().tabs.count; ++i) {
               if(target.getTabs().getItem(i).kind == 7) {
                  TabStop tabStop = target.getTabs().getItem(i).getTabStop();
                  tabsByPosition.put(Objects.<TabStop>requireNonNull(tabStop, "tabStop").position, tabStop);
               }
            }

            for(i = 0; i < target.getTabs().tabs.count; ++i) {
               if(target.getTabs().getItem(i).kind == 6 && tabsByPosition.get(target.getTabs().getItem(i).position) == null) {
                  TabStops tabs = target.getTabs();
                  TabStop tabStop = new TabStop(target.getTabs().getItem(i).getOffset(), 7, 0);
                  tabs.ensureTabs();
                  tabs.tabs.put(tabStop.position, tabStop);
                  break;
               }
            }
         }

         // The list paragraph's format is applied first, then the level's format, so the level's
         // values win.
         listParagraph.getFormat().applyTo(target, null);
         ListInfo info = this.getEntryForPosition(source.getListId()).getInfo(source.getLevel());
         if(info != null) {
            info.paragraph.getFormat().applyTo(target, null);
         }
      } else if(source.isLeftIndentSet()) {
         target.setLeftIndent(0);
         target.setFirstLineIndent(0);
         if(target.hasProperty(1140)) {
            for(int i = 0; i < target.getTabs().tabs.count; ++i) {
               TabStop tabStop = target.getTabs().getItem(i);
               if(tabStop.kind == 6) {
                  tabStop.kind = 7;
               }
            }

            target.getTabs().sortTabs();
         }
      }
   }

   public ListCollection(Document document) {
      this.indexMap = new IndexMap();
      this.lastEntryIndex = 0;
      this.lastListId = 0;
      this.document = document;
   }

   public final int addPictureBullet(Shape pictureShape) {
      Objects.requireNonNull(pictureShape, "shape");
      if(pictureShape.getParent() != null) {
         throw new IllegalArgumentException("The picture bullet shape must have no parent node.");
      } else if(pictureShape.getDocument() != this.document) {
         throw new IllegalArgumentException("The picture bullet shape must belong to this document.");
      } else {
         pictureShape.setPictureBullet(true);
         CollectionUtils.add(this.pictureBullets, pictureShape);
         // The returned bullet id is the shape's 0-based position, which getPictureBullet takes.
         return this.pictureBullets.size() - 1;
      }
   }

   public final Shape getPictureBullet(int index) {
      return this.pictureBullets.get(index);
   }

   public final ListDefinition findListById(int listId) {
      int index = this.findListIndex(listId);
      return index != -1?this.lists.get(index):null;
   }

   public final ListDefinition getList(int index) {
      return this.lists.get(index);
   }

   public final ListItem getEntryForPosition(int position) {
      // An empty collection first gets a default entry of kind 2, so a lookup never fails for lack
      // of entries.
      if (this.getCount() == 0) {
         this.createEntry(2);
      }
      int target = this.indexMap.get(position);
      // An unmapped position is used as a 1-based position directly, then clamped into range. With
      // 3 entries, an unmapped 10 gives 9, which is clamped to 2, the last entry.
      target = IndexMap.isUnmapped(target) ? (position - 1) : (target - 1);
      if (target < 0)
         target = 0;
      else if (target >= this.getCount())
         target = this.getCount() - 1;
      return this.getEntry(target);
   }

   public ListItem getEntry(int index) {
      return this.entries.get(index);
   }

   /**
    * Unlike getEntryForPosition, this returns null for unmapped or out-of-range indexes and
    * creates nothing.
    */
   public ListItem getPreviousEntry(int index) {
      int mappedIndex = this.indexMap.get(index);
      if(IndexMap.isUnmapped(mappedIndex))
         return null;
      if(--mappedIndex < 0 || mappedIndex >= this.getCount())
         return null;
      return this.getEntry(mappedIndex);
   }

   public int getCount() {
      return this.entries.size();
   }

   @Override
   public Iterator<ListItem> iterator() {
      return this.entries.iterator();
   }

   public final int getPictureBulletCount() {
      return this.pictureBullets.size();
   }

   public final int getListCount() {
      return this.lists.size();
   }

   // Draws random ids until one is non-zero and not yet used by a list.
   public final int allocateListId() {
      int listId;
      do {
         listId = Randomizer.nextInt();
      } while (listId == 0 || this.findListById(listId) != null);
      return listId;
   }

   public final int copyEntryLinked(CopyContext context, int index) {
      // The linked variant of copyListFormat, with style sync turned on.
      return this.copyListFormat(context, index, true);
   }

   public final ParagraphRun getListParagraph(Paragraph paragraph, int revision) {
      // Property 1120 holds the list id, and an absent value or 0 means no list. Property 1110
      // holds the level, which defaults to 0.
      Object listValue = paragraph.getProperty(1120, revision);
      if(listValue == null) {
         return null;
      } else {
         Integer listId = (Integer) listValue;
         if(listId.intValue() == 0) {
            return null;
         } else {
            ListItem entry = this.resolveEntry(listId);
            Object levelValue = paragraph.getProperty(1110, revision);
            int level = levelValue != null ? ((Integer) levelValue).intValue() : 0;
            return entry.getParagraph(level);
         }
      }
   }

}
