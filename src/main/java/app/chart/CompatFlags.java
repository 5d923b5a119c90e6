/*
 * Turns a FontFeatures object into an int array of feature tags and classifies single tag values.
 * buildFlags adds the kerning tag first if kerning is on, then at most one number-spacing tag and
 * at most one number-form tag. It then adds one tag for each entry of the static table whose key
 * bits are all set in stylisticSets. classify reads only its arguments and FontTags, not the
 * table.
 */
package app.chart;

import app.util.ResolveContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class CompatFlags
{
    /**
     * Maps bit-mask keys to tags. The static initializer fills it through a chain of MapUtil.add
     * calls whose arguments pair tags with powers of two from 1 to 524288.
     */
    public static HashMap<Integer, Integer> flagValues;
    public static ResolveContext compatContext;
    
    public static int[] buildFlags(final FontFeatures features) {
        final ArrayList<Integer> list = new ArrayList<Integer>(4);
        if (features.isKerning()) {
            list.add(1801810542);
        }
        // Values other than 1 and 2 add no tag, and the same holds for numberForm below.
        switch (features.numberSpacing) {
            case 1: {
                list.add(1886287213);
                break;
            }
            case 2: {
                list.add(1953396077);
                break;
            }
        }
        switch (features.numberForm) {
            case 1: {
                list.add(1819178349);
                break;
            }
            case 2: {
                list.add(1869509997);
                break;
            }
        }
        // A key matches only when every one of its bits is set in stylisticSets. HashMap iteration
        // order is unspecified, so the order of these tags does not follow bit order.
        for (final int intValue : CompatFlags.flagValues.keySet()) {
            if ((features.stylisticSets & intValue) == intValue) {
                list.add(CompatFlags.flagValues.get(intValue));
            }
        }
        // Copies the boxed list into a primitive array of exactly the collected size; if nothing
        // matched, the array is empty.
        final int[] array = new int[list.size()];
        final Iterator iterator3 = list.iterator();
        int n = 0;
        while (iterator3.hasNext()) {
            array[n] = (int)iterator3.next();
            ++n;
        }
        return array;
    }
    
    /**
     * Returns 0 whenever FontTags.isDisabled(n) is true. For tag 1517910393 it returns 1 if either
     * flag is set and 2 otherwise. For 1214603890 or 1098015074 it returns 1, and any other tag
     * gives 2. The XOR with true acts as a negation.
     */
    public static int classify(final int n, final boolean b, final boolean b2) {
        return FontTags.isDisabled(n) ? 0 : ((n == 1517910393) ? ((b || b2) ? 1 : 2) : (((n == 1214603890 | n == 1098015074) ^ true) ? 2 : 1));
    }
    
    static {
        final HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        map.put(MapUtil.add(1936929081, map,
                MapUtil.add(1936929080, map,
                MapUtil.add(1936929079, map,
                MapUtil.add(1936929078, map,
                MapUtil.add(1936929077, map,
                MapUtil.add(1936929076, map,
                MapUtil.add(1936929075, map,
                MapUtil.add(1936929074, map,
                MapUtil.add(1936929073, map,
                MapUtil.add(1936929072, map,
                MapUtil.add(1936928825, map,
                MapUtil.add(1936928824, map,
                MapUtil.add(1936928823, map,
                MapUtil.add(1936928822, map,
                MapUtil.add(1936928821, map,
                MapUtil.add(1936928820, map,
                MapUtil.add(1936928819, map, MapUtil.add(1936928818, map, MapUtil.add(1936928817, map, 1, 2), 4), 8), 16), 32), 64), 128),
                256), 512), 1024), 2048), 4096), 8192), 16384), 32768), 65536), 131072), 262144), 524288), 1936929328);
        CompatFlags.flagValues = map;
        CompatFlags.compatContext = new DefaultResolveContext();
    }
}
