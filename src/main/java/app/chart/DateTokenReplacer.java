/*
 * Date format token holding a DateTime source and a position. A supplied custom formatter gets the
 * first chance to render it, and the shared date formatting is used when there is no formatter or
 * it returns null.
 */
package app.chart;

import app.render.DateTime;
import app.render.Regex;

public final class DateTokenReplacer
        extends FormatToken
{
    /**
     * Every digit run may be empty, so "1.2.3" and ".." both match.
     */
    public static Regex DATE_PATTERN = new Regex("\\d*[\\./]\\d*[\\./]\\d*", 66);

    public DateTime source;
    public int position;


    public DateTokenReplacer(DateTime source) {
        this.source = source;
        this.position = 0;
    }


    public DateTokenReplacer(DateTime source, int position) {
        this.source = source;
        this.position = position;
    }


    @Override
    public final String formatDate(String text, int index, CustomDateFormatter formatter) {
        String str = null;
        if (formatter != null)
            str = formatter.format(this.source.getValue(), text, this.position);
        if (str != null) return str;
        return DateFormatting.formatDate(text, this.source, index, this.position);
    }


    @Override
    public final String getPattern() { return this.source.toString(); }

    @Override
    public final int getType() { return 3; }
}
