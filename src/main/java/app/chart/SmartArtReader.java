/*
 * Reader bound to a document reader, with a static name table of four tag names that are looked up
 * by index.
 */
package app.chart;

import app.util.NameTable;

public final class SmartArtReader extends ChartReaderBase
{
    public static final NameTable knownTags;
    public DocumentReader document;
    
    public SmartArtReader(final DocumentReader document) {
        this.document = document;
    }
    
    static {
        knownTags = new NameTable("cs", "dm", "lo", "qs");
    }
}
