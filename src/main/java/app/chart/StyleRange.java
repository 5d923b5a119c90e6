/*
 * Holds a start and an end Anchor, a ratio and an enabled flag. The constructor stores its four
 * arguments as given and accepts null anchors.
 */
package app.chart;

public final class StyleRange
{
   public Anchor start;
   public Anchor end;
   public double ratio;
   public boolean enabled;

   public StyleRange(
         Anchor start, Anchor end, double ratio, boolean enabled) {
      if (start != null) {
         @SuppressWarnings("unused")
         Anchor none = Anchor.NONE;
      }
      if (end != null) {
         @SuppressWarnings("unused")
         Anchor none = Anchor.NONE;
      }

      this.start = start;
      this.end = end;
      this.ratio = ratio;
      this.enabled = enabled;
   }
}
