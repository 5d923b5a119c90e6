/*
 * Turns a locale id into a locale tag, answering two ids from a fixed table and passing all others
 * to LocaleLookup.getTag.
 */
package app.chart;

import app.render.LocaleLookup;
import app.render.NameIndex;
import app.render.StringUtil;

public final class LocaleResolver {
    public static final NameIndex fallbackLocale = new NameIndex("fr-029");

    public static String localeForLcid(int lcid) {
        String name;
        switch (lcid) {
            case 1034: {
                name = "es-ES";
                break;
            }
            case 7180: {
                name = "fr-029";
                break;
            }
            default: {
                name = "";
                break;
            }
        }
        // An empty name means there is no fixed entry, so every id other than 1034 and 7180
        // reaches LocaleLookup.
        if (StringUtil.isNotEmpty(name)) {
            return name;
        }
        return LocaleLookup.getTag(lcid, true);
    }
}
