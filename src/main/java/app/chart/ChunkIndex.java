/*
 * Marks a position in a TextStream as a stream plus index, or reads both from a parent when one is
 * set. An instance with a parent is read-only: both setters throw. Equality and hashing use stream
 * identity and index.
 */
package app.chart;

import app.util.CollectionUtils;

public final class ChunkIndex {
   public TextStream story;
   public int index;
   /**
    * When non-null, getStory and getIndex read the parent's fields, and both setters throw.
    */
   public ChunkIndex parent;

   @Override
   public final boolean equals(Object other) {
      // A non-ChunkIndex argument is turned into null, so isSameAs returns false for it.
      return this.isSameAs((ChunkIndex)(!ChunkIndex.class.isInstance(other)?null:other));
   }

   public final void setStory(TextStream stream) {
      try {
         if(this.parent != null) {
            // The checked Exception is rethrown unchecked through sneakyThrow, so callers need no
            // throws clause.
            throw new Exception("ChunkIndex, instance is read-only");
         }
         this.story = stream;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public ChunkIndex() {
      this.setStory((TextStream)null);
      // A new unbound position starts at Integer.MIN_VALUE with no stream.
      this.setIndex(-2147483648);
   }

   public final void setIndex(int index) {
      try {
         if(this.parent != null) {
            throw new Exception("ChunkIndex, instance is read-only");
         }
         this.index = index;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public ChunkIndex(TextStream stream, int index) {
      this.setStory(stream);
      this.setIndex(index);
   }

   public static int getLength(TextStream stream) {
      // A stream without a length counts as one character, so setToEnd puts the index at 0 for it.
      return stream.hasLength() ? stream.size() : 1;
   }

   public final char getChar() {
      return this.getStory().charAt(this.getIndex());
   }

   public final int getIndex() {
      return this.parent == null?this.index:this.parent.index;
   }

   public final boolean isAtEnd() {
      // An orphan is never at the end; for a stream of size 5, index 4 or more is at the end.
      return !this.isOrphan() && this.getIndex() >= getLength(this.getStory()) - 1;
   }

   public final boolean isOrphan() {
      return this.getStory() == null;
   }

   public final TextStream getStory() {
      return this.parent == null?this.story:this.parent.story;
   }

   @Override
   public final int hashCode() {
      // Identity hashing of the stream matches the reference comparison in isSameAs.
      return System.identityHashCode(this.getStory()) * 31 + this.getIndex();
   }

   public final void setToStart(TextStream stream) {
      this.setStory(stream);
      this.setIndex(0);
   }

   public final void setToEnd(TextStream stream) {
      this.setStory(stream);
      // Math.max clamps an empty stream with a length: size 0 gives -1, which becomes index 0.
      this.setIndex(Math.max(0, getLength(this.getStory()) - 1));
   }

   public final boolean isSameAs(ChunkIndex other) {
      // Null gives false and the same reference gives true; otherwise both the stream reference
      // and the index must match.
      return CollectionUtils.isSame(null, other)?false:(CollectionUtils.isSame(this, other)?true:this.getStory() == other.getStory() && this.getIndex() == other.getIndex());
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
