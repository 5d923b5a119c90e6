/*
 * A kind-15 style property set that reads two spacing values as integers by their property keys.
 */
package app.chart;

public final class ListProperties extends StyleBase {

   @Override
   public final int getKind() {
      return 15;
   }

   public final int getSpaceBefore() {
      return (Integer) this.getProperty(15290);
   }

   public final int getSpaceAfter() {
      return (Integer) this.getProperty(15300);
   }

}
