/*
 * Builds the element for this command according to kind. Kind 1 delegates to ElementBuilder. Kind
 * 2 makes a TextElement from the first argument passed through StringUtil.fixLength with 10. Any
 * other kind asks the current environment's registry for an Embed and returns null when none is
 * found.
 */
package app.chart;

import app.render.StringUtil;
import java.util.Objects;

public class ElementLoader extends Command
{
   public final int kind;

   public ElementLoader(int kind) {
      this.kind = kind;
   }

   @Override
   public Element createElement() {
      switch (kind)
      {
         case 1:
            return new ElementBuilder(this).build();

         case 2:
            String boxId = null;
            if (getArgs().has(0)) {
               boxId = getArgs().getString(0);
            }
            else {
               Objects.requireNonNull(getStart().getSection().getRootNode());
            }
            return new TextElement(this, StringUtil.fixLength(boxId, 10), true);
      }
      Embed embed = Environment.current().registry.lookup(this);
      return embed != null ? new TextElement(this, embed) : null;
   }
}
