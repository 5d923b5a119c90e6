/*
 * Layout settings bound to a document that pass it to the base and fix the maximum line count at
 * 16.
 */
package app.chart;

import app.util.LayoutSettings;

public final class DocumentLayoutSettings extends LayoutSettings
{
    public DocumentLayoutSettings(final Document document) {
        super(document);
    }
    
    @Override
    public final int getMaxLines() {
        return 16;
    }
}
