/*
 * Color modifier that scales only the green channel by the inherited amount, rounds the result,
 * and writes itself as a greenMod element.
 */
package app.chart;

import app.render.FlagUtil;
import app.render.FloatUtil;

public final class GreenModifier extends ColorModifier
{
    @Override
    public final void applyGreen(final String s, final XmlWriter xmlWriter) {
        ColorModifier.writeModifier("greenMod", s, super.amount, xmlWriter);
    }
    
    @Override
    public final FlagUtil transform(final FlagUtil d) {
        // Example: green 200 with amount 0.5 gives round(100) = 100, while alpha, red and blue
        // pass through unchanged.
        return new FlagUtil(d.getAlpha(), d.getRed(), FloatUtil.round(d.getGreen() * super.amount), d.getBlue());
    }
    
    @Override
    public final int getPriority() {
        return 10;
    }
    
    @Override
    public final ColorModifier copy() {
        return new GreenModifier();
    }
}
