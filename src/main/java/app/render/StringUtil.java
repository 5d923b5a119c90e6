package app.render;

public final class StringUtil {
    /**
     * Appends source from offset onward to dest, then returns all of dest's text.
     */
    public static String appendSubstring( final String source, final int offset, final StringBuilder dest ) {
        dest.append( source.substring( offset ) );
        return dest.toString();
    }
}
