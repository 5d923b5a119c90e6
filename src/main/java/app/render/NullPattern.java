/*
 * Pattern color space with no color components: it reports the name /Pattern and gives empty
 * operators and color strings.
 */
package app.render;

public final class NullPattern extends ColorSpace {
    @Override
    public final int getComponentCount() { return 0; }
    @Override
    public final String getName() { return "/Pattern"; }
    @Override
    public final String getStrokeOperator() { return ""; }
    @Override
    public final String getFillOperator() { return ""; }
    @Override
    public final String formatColor(FlagUtil density) { return ""; }
}
