package app.chart;

import app.render.Bounds;
import app.render.Numbers;
import app.render.Regex;
import app.render.ShapeGroup;
import app.render.SvgFormat;
import app.util.BitOps;
import app.util.CollectionUtils;
import java.util.ArrayList;

/**
 * Lays out a row of text tokens as {@link TextBlock}s and
 * tracks the height of the tallest one.
 *
 * @see ParagraphStyle
 * @see FieldSource
 */
public final class LineLayout {
    public LayoutContext context;
    public FieldSource fontSource;
    public ParagraphStyle style;
    public float totalHeight;
    /**
     * Collects each formatted block in sequential order.
     */
    public ArrayList<TextBlock> lines =
        new ArrayList<TextBlock>();
    public int lineCount;
    public boolean align;

    public LineLayout(LayoutContext context, FieldSource fontSource, ParagraphStyle fields, int lineCount, boolean align)
    {
        this.context = context;
        this.fontSource = fontSource;
        this.style = fields;
        this.lineCount = lineCount;
        // The starting height is the high float of the style's packed size, or 0 without a style.
        // Blocks can only raise it.
        this.totalHeight = style == null ? 0: BitOps.highFloat(fields.packedSize);
        this.align = align;
    }

    /**
     * Appends a block for each token of the list.
     * @param xadjust Width available to each token.
     * @param units Tokens to format.
     * @param rtl If this is {@code true}, the tokens are taken in reverse order.
     */
    public final void appendTokens(float xadjust, TextToken[] units, boolean rtl)
    {
        for (int index = 0; index < units.length; index++) {
            TextToken unit;
            if (rtl) {
                // With three tokens, index 0 reads units[2] and index 2 reads units[0].
                unit = units[units.length - (index + 1)];
            }
            else {
                unit = units[index];
            }

            // Tokens of kind 0 are skipped.
            if (!(unit.kind != 0)) {
                continue;
            }

            // Unless aligned, the token is looked up again by its key.
            TextToken restyledToken;
            if (!align) {
                restyledToken = fontSource.getSession().getFields().find(unit.key);
            }
            else {
                restyledToken = unit;
            }

            TextBlock run;
            // A token missing from the session still yields an empty block, so it keeps its cell
            // in buildOutline.
            if (restyledToken == null) {
                run = new TextBlock(new ShapeGroup(), Bounds.EMPTY);
            }
            else {
                String text = restyledToken.getText();
                if (restyledToken.kind == 2) {
                    NumberToken number = (NumberToken) restyledToken;
                    if (FormatUtil.isGeneral(number.format)) {
                        // Drop decimals until the number fits the available width.
                        int decimals = 9;
                        // The first pass reformats with 9 decimals and each later pass with one
                        // fewer. After 0 decimals the loop stops, even if the text is still wider
                        // than xadjust.
                        for (float width = TextMeasure.measureWidth(text, context.theme.fonts.getFont(), context.textStyle);
                             width > xadjust && decimals >= 0;
                             width = TextMeasure.measureWidth(text, context.theme.fonts.getFont(), context.textStyle), decimals--) {
                            text = Numbers.formatDecimals(number.value, decimals);
                        }
                    }
                }

                float lineWidth;
                if (restyledToken.kind == 2 && !restyledToken.isWrappable()) {
                    lineWidth = TextMeasure.measureLine(text, context.theme.fonts.getFont(), context.textStyle);
                }
                else {
                    FontFace font = context.theme.fonts.getFont();
                    TextStyle textStyle = context.textStyle;
                    float available = xadjust - SvgFormat.toLayoutUnits(4);
                    // Splits after each non-word character and keeps it at the end of the
                    // preceding piece: "a-b c" gives "a-", "b " and "c".
                    String[] words = new Regex("(?<=[^\\w])", 32).pattern.split(text);
                    int count = words.length;
                    float[] widths = new float[count];
                    for (int i = 0; i < words.length; i++) {
                        String word = words[i];
                        widths[i] = TextMeasure.getMetrics(font, textStyle).width(word);
                    }
                    // Widest run of consecutive words that stays below the available width.
                    float widest = widths[0];
                    for (int start = 0; start < count; start++) {
                        float sum = 0.0F;
                        int end = start;
                        // The run stops before the word that would reach the limit. Widths 3, 4
                        // and 5 with 8 available give 7 from the first start.
                        for (; end < count && widths[end] + sum < available; sum += widths[end], end++) {}
                        widest = Math.max(widest, sum);
                    }
                    // A fixed 91440 is added on each side of the widest run.
                    lineWidth = widest + 91440.0F + 91440.0F;
                }

                // The block width is at least xadjust less two converted units, and grows to the
                // measured line width when that is larger.
                float max = Math.max(xadjust - SvgFormat.toLayoutUnits(2), lineWidth);
                run = TextBlock.create(TextMeasure.prepare(text),
                    new TextFormat(context.theme.fonts.getFont(), context.theme.fonts.getSize(),
                        (FillSpec) context.textStyle.paint.current().fill,
                        (StrokeSpec) context.textStyle.paint.current().stroke,
                        context.textStyle.paint.getAlignment(), max),
                    context.textStyle, false, false);
            }

            CollectionUtils.add(lines, run);

            this.totalHeight = Math.max(this.totalHeight, run.bounds.height);
        }
    }

    public final ShapeGroup buildOutline(float width, float xOrigin)
    {
        // Each block sits in a cell of the given width, starting at xOrigin. style must be
        // non-null when not aligned.
        ShapeGroup location = new ShapeGroup();
        // Unless aligned, the style's marker comes first.
        if (!align) {
            location.add(this.style.marker);
        }

        // Centre each non-empty block in a cell of the given width.
        for (TextBlock run : lines) {
            if (!run.bounds.isEmpty()) {
                // Width 100 and a 60-wide block give dx 20. With totalHeight 30 and a block height
                // of 10, dy is 10.
                float dx = (width - run.bounds.width) / 2.0F;
                float dy = (totalHeight - run.bounds.height) / 2.0F;

                run.shape.transform.translate(dx + xOrigin, dy);
                location.add(run.shape);
            }

            // Empty blocks are not drawn but still advance xOrigin, so every token keeps its cell
            // position.
            xOrigin += width;
        }

        return location;
    }

}
