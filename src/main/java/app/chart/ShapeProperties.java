/*
 * Presents a ShapeElement, kept in the inherited target, as typed properties over its numbered
 * attribute map. Setters write straight into the shape's own attributes, converting doubles with
 * UnitConverter, and for two properties with LevelMapping first. Most getters read through
 * getEffectiveAttribute and undo the same scaling, while a few read only the locally set
 * attribute. Fill, line and text-body helpers are created on first request and then reused by this
 * wrapper.
 */
package app.chart;

import app.render.PropertyView;
import app.render.UnitConverter;

public final class ShapeProperties extends PropertyView
{
    /**
     * These three helpers start null and are built lazily by their getters, each bound to target.
     */
    public FillProperties fillProperties;
    public ResolverHolder lineProperties;
    public TableState textBody;

    @Override
    public final void setHeight(double height, boolean preserveAspectRatio)
    {
        ShapeElement shape = (ShapeElement)target;
        // The stored dimension is whatever Registry.resolveDimension returns for this shape, the
        // requested size, the aspect flag and the name 'height'; setWidth does the same with
        // 'width' into its own attribute.
        Double obj = Registry.resolveDimension(shape, height, preserveAspectRatio, "height");
        shape.attributes.set(4132, obj);
    }

    @Override
    public final void setWidth(double width, boolean preserveAspectRatio)
    {
        ShapeElement shape = (ShapeElement)target;
        Double obj = Registry.resolveDimension(shape, width, preserveAspectRatio, "width");
        shape.attributes.set(4131, obj);
    }

    @Override
    public final void setEmptyText(boolean value)
    {
        // True stores a literal pair of double quotes as the text; false removes attribute 897
        // only while it still holds that literal, so real text set by setTextValue survives
        // setEmptyText(false).
        if (value)
            ((ShapeElement)target).attributes.set(897, "\"\"");
        else if ("\"\"".equals((String)((ShapeElement)target).attributes.get(897)))
            ((ShapeElement)target).attributes.remove(897);
    }

    @Override
    public final boolean isProperty958()
    {
        // Reads the locally set attribute only, with no effective-value fallback, and unboxing
        // requires it to be a Boolean.
        Object value = ((ShapeElement)target).attributes.get(958);
        return (Boolean) value;
    }

    @Override
    public final String getFontName()
    {
        // Like isEmptyText, getFontSize and getLanguage, this reads the shape's own attribute map
        // rather than going through getEffectiveAttribute.
        return (String)((ShapeElement)target).attributes.get(896);
    }

    @Override
    public final boolean isEmptyText()
    {
        // Uses the same quoted-literal check as setEmptyText, so calling setTextValue with that
        // literal also makes this true.
        return "\"\"".equals((String)((ShapeElement)target).attributes.get(897));
    }

    @Override
    public final int getFontSize()
    {
        return ((Integer)((ShapeElement)target).attributes.get(4155));
    }

    @Override
    public final String getLanguage()
    {
        return (String)((ShapeElement)target).attributes.get(4157);
    }

    public final void setPageWidthInternal(int property, int value)
    {
        // A negative value means reset: the shape's default for the same property is stored
        // instead, so setPageWidth(-1) stores the default for 4128, while 0 is stored as given.
        int value2;
        if (value < 0)
            value2 = (Integer)((ShapeElement)target).getDefaultAttribute(property);
        else
            value2 = value;
        ((ShapeElement)target).attributes.set(property, value2);
    }

    @Override
    public final boolean isShapeVisible()
    {
        // The type code comes from local attribute 4155 with no effective-value fallback, while
        // visibility itself comes from the effective attribute 241.
        int textType = ((Integer)((ShapeElement)target).attributes.get(4155));
        boolean visible = (Boolean)((ShapeElement)target).getEffectiveAttribute(241);

        // Only type 0 and the types listed below keep the value of property 241
        if (textType != 0)
        {
            // Types 24 to 31 leave the effective value intact, so type 30 keeps a true visibility.
            switch (textType)
            {
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                    break;
                default:
                    // Only 136 to 175 pass this second check; any other nonzero type, such as 100,
                    // forces the result to false.
                    switch (textType)
                    {
                        case 136:
                        case 137:
                        case 138:
                        case 139:
                        case 140:
                        case 141:
                        case 142:
                        case 143:
                        case 144:
                        case 145:
                        case 146:
                        case 147:
                        case 148:
                        case 149:
                        case 150:
                        case 151:
                        case 152:
                        case 153:
                        case 154:
                        case 155:
                        case 156:
                        case 157:
                        case 158:
                        case 159:
                        case 160:
                        case 161:
                        case 162:
                        case 163:
                        case 164:
                        case 165:
                        case 166:
                        case 167:
                        case 168:
                        case 169:
                        case 170:
                        case 171:
                        case 172:
                        case 173:
                        case 174:
                        case 175:
                            break;
                        default:
                            visible = false;
                            break;
                    }
                    break;
            }
        }

        return visible;
    }

    @Override
    public final void setTextValue(String value)
    {
        ((ShapeElement)target).attributes.set(897, value);
    }

    @Override
    public final void setProperty120(boolean value)
    {
        ((ShapeElement)target).attributes.set(120, value);
    }

    /**
     * Maps the value through LevelMapping before the fixed-point conversion; getProperty265
     * divides by 65536 and applies the reverse mapping, so a round trip depends on that pair of
     * mappings matching.
     */
    @Override
    public final void setProperty265(double value)
    {
        ((ShapeElement)target).attributes.set(265, UnitConverter.toFixed(LevelMapping.toStored265(value)));
    }

    @Override
    public final void setProperty264(double value)
    {
        ((ShapeElement)target).attributes.set(264, UnitConverter.toFixed(LevelMapping.toStored264(value)));
    }

    @Override
    public final void setProperty190(boolean value)
    {
        ((ShapeElement)target).attributes.set(190, value);
    }

    @Override
    public final void setProperty4096(int value)
    {
        ((ShapeElement)target).attributes.set(4096, value);
    }

    /**
     * Insets go in through UnitConverter.toEmus and come back from the getters divided by 12700,
     * so reading back 2.0 needs a stored 25400.
     */
    @Override
    public final void setTopInset(double value)
    {
        ((ShapeElement)target).attributes.set(132, UnitConverter.toEmus(value));
    }

    @Override
    public final void setBottomInset(double value)
    {
        ((ShapeElement)target).attributes.set(129, UnitConverter.toEmus(value));
    }

    @Override
    public final void setLeftInset(double value)
    {
        ((ShapeElement)target).attributes.set(131, UnitConverter.toEmus(value));
    }

    @Override
    public final void setRightInset(double value)
    {
        ((ShapeElement)target).attributes.set(130, UnitConverter.toEmus(value));
    }

    @Override
    public final void setProperty136(int value)
    {
        ((ShapeElement)target).attributes.set(136, value);
    }

    @Override
    public final String getTextValue()
    {
        return (String)((ShapeElement)target).attributes.get(897);
    }

    @Override
    public final void setFontName(String value)
    {
        ((ShapeElement)target).attributes.set(896, value);
    }

    /**
     * Scale is stored as a fixed-point integer; getScale divides by 65536, so a stored 98304 reads
     * as 1.5.
     */
    @Override
    public final void setScale(double value)
    {
        ((ShapeElement)target).attributes.set(4, UnitConverter.toFixed(value));
    }

    @Override
    public final void setProperty133(int value)
    {
        ((ShapeElement)target).attributes.set(133, value);
    }

    @Override
    public final void setProperty4126(int value)
    {
        ((ShapeElement)target).attributes.set(4126, value);
    }

    @Override
    public final void setProperty4125(int value)
    {
        ((ShapeElement)target).attributes.set(4125, value);
    }

    @Override
    public final void setProperty135(int value)
    {
        ((ShapeElement)target).attributes.set(135, value);
    }

    public ShapeProperties(ShapeElement properties)
    {
        super(7);

        target = properties;
    }

    @Override
    public final boolean isProperty190()
    {
        // Each Boolean and Integer getter here unboxes the effective value, so the attribute must
        // resolve to a value of that type.
        Object value = ((ShapeElement)target).getEffectiveAttribute(190);
        return (Boolean) value;
    }

    @Override
    public final int getProperty4096()
    {
        Object value = ((ShapeElement)target).getEffectiveAttribute(4096);
        return (Integer) value;
    }

    @Override
    public final boolean isProperty317()
    {
        Object value = ((ShapeElement)target).getEffectiveAttribute(317);
        return (Boolean) value;
    }

    @Override
    public final double getTopInset()
    {
        return (Integer) ((ShapeElement)target).getEffectiveAttribute(132) / 12700d;
    }

    @Override
    public final double getBottomInset()
    {
        return (Integer) ((ShapeElement)target).getEffectiveAttribute(129) / 12700d;
    }

    @Override
    public final FillProperties getFillProperties()
    {
        // Built once from target and then returned on every call, so all callers share one
        // FillProperties per wrapper.
        if (this.fillProperties == null)
            fillProperties = new FillProperties((ShapeElement)target);
        return this.fillProperties;
    }

    @Override
    public final double getLeftInset()
    {
        return (Integer) ((ShapeElement)target).getEffectiveAttribute(131) / 12700d;
    }

    @Override
    public final int getProperty4126()
    {
        Object value = ((ShapeElement)target).getEffectiveAttribute(4126);
        return (Integer) value;
    }

    @Override
    public final double getRightInset()
    {
        return (Integer) ((ShapeElement)target).getEffectiveAttribute(130) / 12700d;
    }

    @Override
    public final int getProperty4125()
    {
        Object value = ((ShapeElement)target).getEffectiveAttribute(4125);
        return (Integer) value;
    }

    @Override
    public final int getProperty136()
    {
        Object value = ((ShapeElement)target).getEffectiveAttribute(136);
        return (Integer) value;
    }

    @Override
    public final int getPageWidth()
    {
        Object value = ((ShapeElement)target).getEffectiveAttribute(4128);
        return (Integer) value;
    }

    @Override
    public final int getPageHeight()
    {
        Object value = ((ShapeElement)target).getEffectiveAttribute(4127);
        return (Integer) value;
    }

    @Override
    public final TableState getTextBody()
    {
        TableState var;

        // The text-body check runs before the cache, so a shape reporting no text body returns
        // null even if a TableState was cached earlier.
        if (!((ShapeElement)target).hasTextBody())
            return (TableState)null;

        if (textBody == null)
            textBody = new TableState((ShapeElement)target);
        var = this.textBody;
        return (TableState)var;
    }

    @Override
    public final int getProperty135()
    {
        Object value = ((ShapeElement)target).getEffectiveAttribute(135);
        return (Integer) value;
    }

    @Override
    public final double getScale()
    {
        return (Integer) ((ShapeElement)target).getEffectiveAttribute(4) / 65536d;
    }

    @Override
    public final boolean isProperty574()
    {
        Object value = ((ShapeElement)target).getEffectiveAttribute(574);
        return (Boolean) value;
    }

    @Override
    public final int getProperty133()
    {
        Object value = ((ShapeElement)target).getEffectiveAttribute(133);
        return (Integer) value;
    }

    @Override
    public final ResolverHolder getLineProperties()
    {
        // Same lazy caching as the fill properties, wrapping target as an AttributeSource.
        if (lineProperties == null)
            lineProperties = new ResolverHolder((AttributeSource)(ShapeElement)target);
        return lineProperties;
    }

    @Override
    public final boolean isProperty948()
    {
        Object value = ((ShapeElement)target).getEffectiveAttribute(948);
        return (Boolean) value;
    }

    @Override
    public final boolean isProperty120()
    {
        // Reads the parent shape's effective value, whereas setProperty120 writes to this shape's
        // own attributes.
        Object value = ((ShapeElement)target).getParentShape().getEffectiveAttribute(120);
        return (Boolean) value;
    }

    @Override
    public final boolean isProperty318()
    {
        Object value = ((ShapeElement)target).getEffectiveAttribute(318);
        return (Boolean) value;
    }

    @Override
    public final double getProperty265()
    {
        // Divides the stored fixed-point integer by 65536 before LevelMapping converts it back.
        return LevelMapping.fromStored265((Integer) ((ShapeElement)target).getEffectiveAttribute(265) / 65536d);
    }

    @Override
    public final double getProperty264()
    {
        return LevelMapping.fromStored264((Integer) ((ShapeElement)target).getEffectiveAttribute(264) / 65536d);
    }

    @Override
    public final double getProperty257()
    {
        // Returns the raw fixed-point value as a double with no further mapping, so 32768 reads as
        // 0.5; the getters for 256, 258 and 259 follow the same rule.
        return (Integer) ((ShapeElement)target).getEffectiveAttribute(257) / 65536d;
    }

    @Override
    public final double getProperty258()
    {
        return (Integer) ((ShapeElement)target).getEffectiveAttribute(258) / 65536d;
    }

    @Override
    public final void setPageWidth(int pageWidth)
    {
        // Shares setPageWidthInternal with setPageHeight, so a negative width or height restores
        // that attribute's default.
        setPageWidthInternal(4128, pageWidth);
    }

    @Override
    public final double getProperty259()
    {
        return (Integer) ((ShapeElement)target).getEffectiveAttribute(259) / 65536d;
    }

    @Override
    public final void setPageHeight(int pageHeight)
    {
        setPageWidthInternal(4127, pageHeight);
    }

    @Override
    public final double getProperty256()
    {
        return (Integer) ((ShapeElement)target).getEffectiveAttribute(256) / 65536d;
    }

    @Override
    public final boolean isProperty700()
    {
        Object value = ((ShapeElement)target).getEffectiveAttribute(700);
        return (Boolean) value;
    }
}
