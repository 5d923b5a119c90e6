/*
 * Stores PropertyValue entries in an OrderedDictionary keyed by each value's key, together with an
 * optional NameIndex that maps names to integers. The mutators other than addEntry first call
 * checkWritable, which throws IllegalStateException once readOnly is set; addAll checks once and
 * then calls addEntry for each item. Names are passed through StringFormat.checkName before use.
 */
package app.chart;

import app.render.NameIndex;
import app.render.OrderedDictionary;
import app.render.StringFormat;
import java.util.Iterator;

public final class NameIndexedList implements Iterable<PropertyValue> {

   public OrderedDictionary<PropertyValue> entries;
   public NameIndex index;
   public boolean readOnly;

   /**
    * A zero value never creates the index. Once the index exists, a zero is inserted like any
    * other value. The index is sized from the number of entries at the moment it is created.
    */
   public final void addName(final String name, final int value) {
      StringFormat.checkName(name, StringFormat.hashOf(name));
      checkWritable();

      // The index is created lazily, on the first non-zero value.
      if (value == 0 && index == null) {
         return;
      }

      entries.findEntry(name);

      if (index == null) {
         index = new NameIndex(entries.size());
      }
      index.insertName(name, value, false);
   }

   public final void addEntry(final PropertyValue property) {
      entries.insert(property.key(), property, true);
   }

   /**
    * Returns 0 both when no index exists and when the name is absent, so a caller cannot tell a
    * stored 0 from a missing name.
    */
   public final int indexOf(final String name) {
      StringFormat.checkName(name, StringFormat.hashOf(name));

      if (index == null) {
         return 0;
      }
      return index.indexOf(name) >= 0 ? index.getIndex(name) : 0;
   }

   public final void putEntry(final String name, final PropertyValue newProperty) {
      StringFormat.checkName(newProperty.key(), name);

      checkWritable();
      entries.insert(newProperty.key(), newProperty, false);
   }

   public NameIndexedList(OrderedDictionary<PropertyValue> entries, NameIndex index) {
      this.entries = entries;
      this.index = index;
   }

   public NameIndexedList() {
      this.entries = new OrderedDictionary<>(0);
   }

   public final void checkWritable() {
      if (readOnly) {
         throw new IllegalStateException();
      }
   }

   public final void addAll(final Iterable<PropertyValue> newProperties) {
      checkWritable();

      for (PropertyValue newProperty : newProperties) {
         addEntry(newProperty);
      }
   }

   public final PropertyValue get(final String name) {
      StringFormat.checkName(name, StringFormat.hashOf(name));
      return entries.get(name);
   }

   public final int getCount() {
      return entries.size();
   }

   @Override
   public final Iterator<PropertyValue> iterator() {
      return entries.values().iterator();
   }
}
