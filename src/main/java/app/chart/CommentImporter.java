/*
 * Reads extended comment records from the part opened for the document's element and stores one
 * CommentInfo per record in the document's comment map, keyed by its paraId. Children whose name
 * is not at index 0 of commentKeys are skipped with next(). A missing "done" attribute reads as
 * "0", and any value other than "0" counts as done. The reader is finished only after the loop
 * ends, and an unopened part returns early without calling finish.
 */
package app.chart;

import app.render.KeywordTable;
import app.render.Numbers;

public final class CommentImporter
{
   public static final KeywordTable commentKeys = new KeywordTable("commentEx");

   public static void applyComments(DocumentReader reader) {
      PartReader partReader = reader.openCursor(reader.createElement().elementKind(15));
      if (partReader == null) {
         return;
      }

      while (partReader.moveToChild("commentsEx", 0)) {
         if (commentKeys.indexOf(partReader.getName()) != 0) {
            partReader.next();
            continue;
         }

         final int paraId = Numbers.parseId(partReader.getAttribute("paraId", "00000000"));
         final int parentParaId = Numbers.parseId(partReader.getAttribute("paraIdParent", "00000000"));
         final boolean done = !"0".equals(partReader.getAttribute("done", "0"));

         reader.document.comments.put(paraId, new CommentInfo(parentParaId, done), true);
      }

      reader.finish();
   }
}
