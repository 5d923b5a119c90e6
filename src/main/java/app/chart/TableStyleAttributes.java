/*
 * Keeps a fixed set of style attribute names and a helper that writes a length style attribute and
 * a numeric length attribute through a StyleAttributeWriter.
 */
package app.chart;

import app.render.FloatUtil;
import app.render.StringSet;
import app.render.SvgFormat;

public final class TableStyleAttributes
{
    public static final StringSet ATTRIBUTE_NAMES = new StringSet(
            "break-before", "break-after", "align", "width", "rel-width", "writing-mode", "background-color", "may-break-between-rows", "keep-with-next", "page-number",
            "shadow", "border-model", "display", "min-row-height", "row-height", "keep-together", "use-optimal-row-height", "glyph-orientation-vertical", "vertical-align", "wrap-option",
            "border-line-width", "border-line-width-bottom", "border-line-width-left", "border-line-width-right", "border-line-width-top", "cell-protect", "decimal-places", "diagonal-bl-tr", "diagonal-bl-tr-widths", "diagonal-tl-br",
            "diagonal-tl-br-widths", "direction", "print-content", "repeat-content", "rotation-align", "rotation-angle", "shrink-to-fit", "text-align-source", "column-width", "rel-column-width",
            "use-optimal-column-width");


    /**
     * The two writes are independent: a null style skips the first and a NaN value skips the
     * second, so NaN marks an absent number. The style text is built with arguments 0.0 and false,
     * and the number is formatted by SvgFormat.
     */
    public static void writeAttributes(StyleAttributeWriter writer, LengthStyle style, int styleAttribute, double value, int valueAttribute) {
        if (style != null) writer.writeAttribute(styleAttribute, LengthStyle.toText(style, 0.0D, false));
        if (!FloatUtil.isNaN(value)) writer.writeAttribute(valueAttribute, SvgFormat.formatLength(value));
    }
}
