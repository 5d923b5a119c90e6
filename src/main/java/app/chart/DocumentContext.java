/*
 * Holds one document's formatting state (alignment, font info, geometry, style, line style,
 * outline, shading, settings and blocks) behind the LayoutContainer and StyleHolder contracts.
 * Most getters return their field exactly as it was set. The outline, settings and shading getters
 * fall back to a TableState when their own field is null. ensureContext builds that TableState on
 * first use from the current style and the parent document's defaults, then keeps it. So the style
 * in force at the first fallback lookup is the only one the TableState ever sees.
 */
package app.chart;

import app.render.OrderedDictionary;

public final class DocumentContext implements LayoutContainer, StyleHolder
{
    public Alignment alignment;
    public FontInfo fontInfo;
    public Geometry geometry;
    public int index;
    public OrderedDictionary<Block> glyphs;
    public StyleState outline;
    public Settings settings;
    public Document parent;
    public Style style;
    public TableState textBody;
    public LineStyle lineStyle;
    public Shading shading;

    @Override
    public StyleState getOutline()
    {
        // An explicit outline wins; otherwise the default formats' outline is used, and null is
        // returned when the context has no default formats.
        if (outline != null) return outline;
        return ensureContext().getDefaultFormats() == null ? null : ensureContext().getDefaultFormats().outline;
    }

    @Override
    public void setOutline(StyleState outline)
    {
        this.outline = outline;
    }

    @Override
    public void setShading(Shading shading)
    {
        this.shading = shading;
    }

    @Override
    public Shading getShading()
    {
        // Unlike outline and settings, the fallback shading is copied into the field, so later
        // reads keep it even if the context's shading changes; setShading(null) brings the lookup
        // back.
        if (shading == null && ensureContext().getShading() != null)
            shading = ensureContext().getShading();
        return shading;
    }

    @Override
    public Alignment getAlignment()
    {
        return alignment;
    }

    @Override
    public FontInfo getFontInfo()
    {
        return fontInfo;
    }

    @Override
    public int getIndex()
    {
        return index;
    }

    @Override
    public void setBlocks(OrderedDictionary<Block> blocks)
    {
        this.glyphs = blocks;
    }

    @Override
    public Settings getSettings()
    {
        if (settings != null) return settings;
        return ensureContext().getDefaultFormats() == null ? null : ensureContext().getDefaultFormats().settings;
    }

    @Override
    public Geometry getGeometry()
    {
        return geometry;
    }

    @Override
    public OrderedDictionary<Block> getBlocks()
    {
        return glyphs;
    }

    @Override
    public Style getStyle()
    {
        return style;
    }

    @Override
    public LineStyle getLineStyle()
    {
        return lineStyle;
    }

    public DocumentContext(Document parent) {
        // Index starts at 255 until setIndex replaces it.
        this.index = 255;
        this.parent = parent;
    }

    public TableState ensureContext()
    {
        // Needs parent to be non-null on the first call; later calls return the cached instance
        // without re-reading style or defaults.
        if (textBody == null) textBody = new TableState(style, parent.getDefaults());
        return textBody;
    }

    @Override
    public void setAlignmentValue(Alignment value)
    {
        alignment = value;
    }

    @Override
    public void setStyle(Style value)
    {
        style = value;
    }

    @Override
    public void setFontInfoValue(FontInfo value)
    {
        fontInfo = value;
    }

    @Override
    public void setGeometry(Geometry value)
    {
        geometry = value;
    }

    @Override
    public void setLineStyle(LineStyle value)
    {
        lineStyle = value;
    }

    @Override
    public void setSettingsValue(Settings value)
    {
        settings = value;
    }

    @Override
    public void setIndex(int value)
    {
        index = value;
    }
}
