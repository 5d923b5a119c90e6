/*
 * Paired getters and setters for layout settings, font info, the block dictionary, outline,
 * shading, index and alignment, plus a read-only style.
 */
package app.chart;

import app.render.OrderedDictionary;

public interface LayoutContainer {
    LayoutSettings getSettings();

    void setSettingsValue(final LayoutSettings settings);

    FontSettings getFontInfo();

    void setFontInfoValue(final FontSettings font);

    OrderedDictionary<Block> getBlocks();

    void setBlocks(final OrderedDictionary<Block> myOriginalProperties);

    StyleState getOutline();

    void setOutline(final StyleState outline);

    Shading getShading();

    void setShading(final Shading shading);

    int getIndex();

    void setIndex(int index);

    Alignment getAlignment();

    void setAlignmentValue(final Alignment alignment);

    StyleInfo getStyle();
}
