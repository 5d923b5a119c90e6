package app.chart;

import java.util.HashMap;

/**
 * Maps localized font style names to style codes
 * (0 regular, 1 bold, 2 italic, 3 bold italic).
 */
public final class FontStyleNames
{
    /**
     * All localized names.
     */
    public static HashMap<String, Integer> styleCodes =
        new HashMap <String, Integer>();

    /**
     * Codes use 1 for bold and 2 for italic, so 3 is both. Keys are lowercase only, and some names
     * appear both with and without a space.
     */
    static
    {app.util.BitOps.put(styleCodes, "normal", 0);
        app.util.BitOps.put(styleCodes, "regular", 0);
        app.util.BitOps.put(styleCodes, "bold", 1);
        app.util.BitOps.put(styleCodes, "italic", 2);
        app.util.BitOps.put(styleCodes, "bolditalic", 3);
        app.util.BitOps.put(styleCodes, "bold italic", 3);
        //finnish
        app.util.BitOps.put(styleCodes, "normaali", 0);
        app.util.BitOps.put(styleCodes, "säännöllinen", 0);
        app.util.BitOps.put(styleCodes, "lihavoitu", 1);
        app.util.BitOps.put(styleCodes, "kursivoitu", 2);
        app.util.BitOps.put(styleCodes, "lihavoitukursivoitu", 3);
        app.util.BitOps.put(styleCodes, "lihavoitu kursivoitu", 3);
        //dutch
        app.util.BitOps.put(styleCodes, "standaard", 0);
        app.util.BitOps.put(styleCodes, "gedurfd", 1);
        app.util.BitOps.put(styleCodes, "italiek", 2);
        app.util.BitOps.put(styleCodes, "gedurfd italiek", 3);
    }
}
