/*
 * A one-character text element identified by an integer code. getSymbolString maps the code to a
 * fixed string, which also serves as its text. computeWidth measures that string through the
 * current layout font, with special cases for spaces, dashes and zero-width codes. The result is
 * cached in measuredWidth, where Integer.MIN_VALUE means not yet measured. Line breaking and
 * spacing depend on whether the paragraph is justified.
 */
package app.chart;

import app.render.FontInfo;
import app.render.Metrics;

public final class SymbolElement extends TextStream {
    public SymbolElement(final int symbolType) {
        this.symbolType = symbolType;

        // This code starts with a cached width of 0, so getTotalWidth recomputes it together with
        // its leading and trailing space.
        if (symbolType == 0x2E17)
            measuredWidth = 0;
    }

    @Override
    public final boolean allowsLineBreak() {
        // Outside a line no break is allowed; non-justified paragraphs always allow one, and
        // justified ones allow it only for 0x2A1E.
        if (getLine() == null)
            return false;
        return !getParagraphStyle().justified
            || symbolType == 0x2A1E;
    }

    @Override
    public final boolean hasSpacing() {
        return getLine() != null && getParagraphStyle().justified
            && hasFlag(7);
    }

    @Override
    public final TextStream copy() {
        SymbolElement result = new SymbolElement(symbolType);
        copyAttributesTo(result);
        return result;
    }

    @Override
    public final boolean isIdeographicSpace() {
        return symbolType == 0x2A1E;
    }

    @Override
    public final String getText() {
        return getSymbolString();
    }

    @Override
    public final boolean isBreakable() {
        return symbolType != 0x2A21;
    }

    @Override
    public final int getCachedWidth() {
        // Measured once, when the sentinel is still present; the result of the first
        // scaleMetric(0, 1) call is discarded.
        if (Integer.MIN_VALUE == measuredWidth) {
            scaleMetric(0, 1);
            measuredWidth = scaleMetric(computeWidth(), 1);
        }
        return measuredWidth;
    }

    public final int getTotalWidth() {
        // A zero cached width falls back to a fresh measurement plus leading and trailing space.
        if (measuredWidth != 0)
            return getWidth();
        else {
            final int middleWidth;
            {
                scaleMetric(0, 1);
                middleWidth = scaleMetric(computeWidth(), 1);
            }
            final int preMetricSize = getLeadingSpace() + middleWidth;
            return getTrailingSpace() + preMetricSize;
        }
    }

    @Override
    public final int getLength() {
        return 1;
    }

    @Override
    public final int getSpanCount() {
        return 1;
    }

    @Override
    public final int computeWidth() {
        final FontInfo af;
        String dash = "\u2014";
        switch (symbolType) {
        case 0x2613: {
            final FontInfo font;
            final String space;
            // When the font lacks a U+00A0 glyph, wide faces use the full space width and others
            // half of it, so a space width of 10 gives 5.
            if (getParagraphStyle().fixedSpaces) {
                final boolean hasGlyph = layout.getFont().face.glyphs.contains(0xA0, false);
                final boolean wide = layout.getFont().face.wide;
                if (!hasGlyph)
                    return wide ? layout.getSpaceWidth() : layout.getSpaceWidth() / 0x2;
                font = layout.getFont();
                space = Symbols.fixedSpace;
            } else {
                font = layout.getFont();
                space = Symbols.plainSpace;
            }
            return font.stringWidth(space);
        }
        case 0x2618:
        case 0x2619:
            return 0;
        case 0x2A10:
            af = layout.getFont();
            break;
        case 0x2A11:
            af = layout.getFont();
            dash = "\u2013";
            break;
        case 0x2A12:
            // The em dash width is rounded before the integer division, so 22.6 rounds to 23 and
            // gives 5.
            return Metrics.round(layout.getFont().measure("\u2014")) / 4;
        case 0x2A1F:
        case 0x2A20:
            return 0;
        case 0x2A21: {
            // The listed font families get no width for this symbol.
            final String fontFamily = layout.getFont().face.family;
            final boolean hasSymbol = "Calibri".equals(fontFamily)
                || "Calibri Light".equals(fontFamily) || "MS Gothic".equals(fontFamily);
            if (hasSymbol)
                return 0;
            else
                return layout.getFont().charWidth(0);
        }
        default:
            return layout.getFont().stringWidth(getSymbolString());
        }

        // Reached only for codes 0x2A10 and 0x2A11, which measure an em or en dash.
        return Metrics.round(af.measure(dash));
    }

    @Override
    public final int getSymbolType() {
        return symbolType;
    }

    public final String getSymbolString() {
        switch (symbolType) {
        case 0x2416:
            return "-";
        case 0x2613:
            return Symbols.plainSpace;
        case 0x2E17:
            return "-";
        case 0x2618:
            return "\u200c";
        case 0x2619:
            return "\u200d";
        case 0x2C14:
            return "\u2014";
        case 0x2C15:
            return "\u2013";
        case 0x2A10:
            return "\u2003";
        case 0x2A11:
            return "\u2002";
        case 0x2A12:
            return "\u2005";
        case 0x2A1E:
            return "\u3000";
        case 0x2A1F:
            return "\u200a";
        case 0x2A20:
            return "\ufeff";
        case 0x2A21:
            return Symbols.plainSpace;
        // Unknown codes throw, including those reaching computeWidth's default branch.
        default:
            throw new IllegalStateException("Invalid symbol type.");
        }
    }

    public int symbolType;
}
