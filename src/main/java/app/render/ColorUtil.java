/*
 * Converts a FlagUtil color to an Android ARGB int, mapping the none and default colors to their
 * own sentinel values first.
 */
package app.render;

import android.graphics.Color;

public final class ColorUtil {

    public static int toArgb(FlagUtil tc) {
        if (tc.isNone())
            return NullColor.VALUE;

        if (FlagUtil.isSame(tc, FlagUtil.DEFAULT))
            return DefaultColor.VALUE;

        return Color.argb(tc.alpha(), tc.red(), tc.green(), tc.blue());
    }

    public static final LocaleSet systemColor = new LocaleSet("window", "windowtext");
}
