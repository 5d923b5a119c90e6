/*
 * Static table of page dimensions plus a default scale, built once when the class loads. Each slot
 * is filled from an inch or millimetre measurement through the SvgFormat converters.
 */
package app.render;

public final class PageSizes {
    public static int defaultScale;
    /**
     * Indexed by slot number, so callers depend on each slot's position. Each entry holds what the
     * converter returned for one width-by-height pair.
     */
    public static long[] sizes;

    static {
        
        // Set before the table, so both are ready together; it holds SvgFormat's unit count for
        // 2.0.
        defaultScale = SvgFormat.toUnits(2.0);
        
        // fromInches takes inches, fromMillimeters millimetres
        sizes = new long[20];
        
        sizes[0] = SvgFormat.fromInches(8.5, 11.0);
        
        sizes[1] = SvgFormat.fromInches(8.5, 14.0);

        sizes[2] = SvgFormat.fromMillimeters(210.0, 297.0);
        
        sizes[3] = SvgFormat.fromInches(7.25, 10.5);

        sizes[4] = SvgFormat.fromInches(17.0, 11.0);

        sizes[5] = SvgFormat.fromMillimeters(297.0, 420.0);

        sizes[6] = SvgFormat.fromInches(4.1, 9.5);

        sizes[7] = SvgFormat.fromInches(3.875, 7.5);

        sizes[8] = SvgFormat.fromMillimeters(162.0, 229.0);

        sizes[9] = SvgFormat.fromMillimeters(110.0, 220.0);

        sizes[10] = SvgFormat.fromMillimeters(257.0, 364.0);

        sizes[11] = SvgFormat.fromMillimeters(182.0, 257.0);

        sizes[12] = SvgFormat.fromMillimeters(176.0, 250.0);

        sizes[14] = SvgFormat.fromMillimeters(100.0, 148.0);

        sizes[15] = SvgFormat.fromMillimeters(200.0, 148.0);

        sizes[16] = SvgFormat.fromMillimeters(148.0, 210.0);

        sizes[17] = SvgFormat.fromMillimeters(105.0, 148.0);

        sizes[18] = SvgFormat.fromMillimeters(128.0, 182.0);
    }

    /**
     * Rounds through NumberUtils first and then narrows to short, so the fraction is settled
     * before the cast.
     */
    public static short floatToShort(float value) {
        return NumberUtils.toShort(NumberUtils.round(value));
    }
}
