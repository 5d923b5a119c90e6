/*
 * Fills a static, publicly mutable map from lower-case style names in several languages to style
 * codes once, when the class is first initialized.
 */
package app.chart;

import app.util.BitOps;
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
     * Several names share one code, and English and Finnish list the combined style both joined
     * and with a space. As a result, "bold italic" and "bolditalic" both give 3.
     */
    static
    {BitOps.put(styleCodes, "normal", 0);
        BitOps.put(styleCodes, "regular", 0);
        BitOps.put(styleCodes, "bold", 1);
        BitOps.put(styleCodes, "italic", 2);
        BitOps.put(styleCodes, "bolditalic", 3);
        BitOps.put(styleCodes, "bold italic", 3);
        //finnish
        BitOps.put(styleCodes, "normaali", 0);
        BitOps.put(styleCodes, "säännöllinen", 0);
        BitOps.put(styleCodes, "lihavoitu", 1);
        BitOps.put(styleCodes, "kursivoitu", 2);
        BitOps.put(styleCodes, "lihavoitukursivoitu", 3);
        BitOps.put(styleCodes, "lihavoitu kursivoitu", 3);
        //dutch
        BitOps.put(styleCodes, "standaard", 0);
        BitOps.put(styleCodes, "gedurfd", 1);
        BitOps.put(styleCodes, "italiek", 2);
        BitOps.put(styleCodes, "gedurfd italiek", 3);
    }
}
