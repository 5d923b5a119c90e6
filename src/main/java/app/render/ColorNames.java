/*
 * Maps color name strings to FlagUtil color constants through one static OrderedDictionary, which
 * the static block fills when the class is first initialized. fromName is the read path: it asks
 * the dictionary for the name and returns FlagUtil.EMPTY instead of null for a name that is not in
 * the table. Several spellings share one constant: gray and grey forms, and shortened dk, lt and
 * med prefixes beside the full dark, light and medium names. Each alias stores the very same
 * constant as its full name, so a color looked up by any spelling is the identical object to one
 * looked up by the full name.
 */
package app.render;

public final class ColorNames {
    /**
     * Shared table from name to color constant. It is declared above the static block, and static
     * initializers run in textual order, so it already exists when the inserts below run; placing
     * the static block above this line would make the first insert throw NullPointerException. The
     * field is public and not final, so other code can add entries or replace the table, and
     * fromName reads whatever the field holds at the moment of the call.
     */
    public static OrderedDictionary<FlagUtil> names = new OrderedDictionary<>(false);

    /**
     * Looks the name up exactly as given, with no trimming or case change in this method, so
     * whether a differently capitalized name matches depends only on how the dictionary compares
     * keys. For example fromName("dkRed") returns FlagUtil.DARK_RED, while a name absent from the
     * table returns FlagUtil.EMPTY, which callers can compare against to tell an unknown name from
     * a real color.
     */
    public static FlagUtil fromName(String name) {
        // A null result from get is the only miss case handled here; a null name goes straight to
        // the dictionary, so its handling depends on OrderedDictionary.
        FlagUtil result = names.get(name);
        if (result != null)
            return result;
         // Fallback for any name the table does not hold, so callers never need their own null
         // check on the result.
         return FlagUtil.EMPTY;

    }

    static {
        // Runs once, during class initialization, which any call to fromName triggers first, so
        // lookups see the table only after every insert in this block has run. Each key in this
        // block appears exactly once; colors with several spellings get one insert per spelling,
        // all passing the same constant.
        names.insert("aliceBlue", FlagUtil.ALICE_BLUE, true);
        names.insert("antiqueWhite", FlagUtil.ANTIQUE_WHITE, true);
        names.insert("aqua", FlagUtil.AQUA, true);
        names.insert("aquamarine", FlagUtil.AQUAMARINE, true);
        names.insert("azure", FlagUtil.AZURE, true);
        names.insert("beige", FlagUtil.BEIGE, true);
        names.insert("bisque", FlagUtil.BISQUE, true);
        names.insert("black", FlagUtil.BLACK, true);
        names.insert("blanchedAlmond", FlagUtil.BLANCHED_ALMOND, true);
        names.insert("blue", FlagUtil.BLUE, true);
        names.insert("blueViolet", FlagUtil.BLUE_VIOLET, true);
        names.insert("brown", FlagUtil.BROWN, true);
        names.insert("burlyWood", FlagUtil.BURLY_WOOD, true);
        names.insert("cadetBlue", FlagUtil.CADET_BLUE, true);
        names.insert("chartreuse", FlagUtil.CHARTREUSE, true);
        names.insert("chocolate", FlagUtil.CHOCOLATE, true);
        names.insert("coral", FlagUtil.CORAL, true);
        names.insert("cornflowerBlue", FlagUtil.CORNFLOWER_BLUE, true);
        names.insert("cornsilk", FlagUtil.CORNSILK, true);
        names.insert("crimson", FlagUtil.CRIMSON, true);
        names.insert("cyan", FlagUtil.CYAN, true);
        // The dark series uses full names; each of these constants also has a dk key further down,
        // and the gray shades a grey spelling as well, so DARK_GRAY ends up with four keys:
        // darkGray, darkGrey, dkGray and dkGrey.
        names.insert("darkBlue", FlagUtil.DARK_BLUE, true);
        names.insert("darkCyan", FlagUtil.DARK_CYAN, true);
        names.insert("darkGoldenrod", FlagUtil.DARK_GOLDENROD, true);
        names.insert("darkGray", FlagUtil.DARK_GRAY, true);
        names.insert("darkGreen", FlagUtil.DARK_GREEN, true);
        // Spelling alias: darkGrey stores the same DARK_GRAY constant as darkGray, so either name
        // yields the identical object.
        names.insert("darkGrey", FlagUtil.DARK_GRAY, true);
        names.insert("darkKhaki", FlagUtil.DARK_KHAKI, true);
        names.insert("darkMagenta", FlagUtil.DARK_MAGENTA, true);
        names.insert("darkOliveGreen", FlagUtil.DARK_OLIVE_GREEN, true);
        names.insert("darkOrange", FlagUtil.DARK_ORANGE, true);
        names.insert("darkOrchid", FlagUtil.DARK_ORCHID, true);
        names.insert("darkRed", FlagUtil.DARK_RED, true);
        names.insert("darkSalmon", FlagUtil.DARK_SALMON, true);
        names.insert("darkSeaGreen", FlagUtil.DARK_SEA_GREEN, true);
        names.insert("darkSlateBlue", FlagUtil.DARK_SLATE_BLUE, true);
        names.insert("darkSlateGray", FlagUtil.DARK_SLATE_GRAY, true);
        // Same pattern for the slate shade: darkSlateGray and darkSlateGrey both resolve to
        // DARK_SLATE_GRAY.
        names.insert("darkSlateGrey", FlagUtil.DARK_SLATE_GRAY, true);
        names.insert("darkTurquoise", FlagUtil.DARK_TURQUOISE, true);
        names.insert("darkViolet", FlagUtil.DARK_VIOLET, true);
        names.insert("deepPink", FlagUtil.DEEP_PINK, true);
        names.insert("deepSkyBlue", FlagUtil.DEEP_SKY_BLUE, true);
        // dimGray and dimGrey both resolve to DIM_GRAY; there is no shortened prefix form for this
        // color.
        names.insert("dimGray", FlagUtil.DIM_GRAY, true);
        names.insert("dimGrey", FlagUtil.DIM_GRAY, true);
        // The dk block repeats the dark block key for key with the prefix shortened. A dark color
        // added above without its dk twin here would resolve only by its full name, and fromName
        // on the short form would return FlagUtil.EMPTY.
        names.insert("dkBlue", FlagUtil.DARK_BLUE, true);
        names.insert("dkCyan", FlagUtil.DARK_CYAN, true);
        names.insert("dkGoldenrod", FlagUtil.DARK_GOLDENROD, true);
        names.insert("dkGray", FlagUtil.DARK_GRAY, true);
        names.insert("dkGreen", FlagUtil.DARK_GREEN, true);
        names.insert("dkGrey", FlagUtil.DARK_GRAY, true);
        names.insert("dkKhaki", FlagUtil.DARK_KHAKI, true);
        names.insert("dkMagenta", FlagUtil.DARK_MAGENTA, true);
        names.insert("dkOliveGreen", FlagUtil.DARK_OLIVE_GREEN, true);
        names.insert("dkOrange", FlagUtil.DARK_ORANGE, true);
        names.insert("dkOrchid", FlagUtil.DARK_ORCHID, true);
        names.insert("dkRed", FlagUtil.DARK_RED, true);
        names.insert("dkSalmon", FlagUtil.DARK_SALMON, true);
        names.insert("dkSeaGreen", FlagUtil.DARK_SEA_GREEN, true);
        names.insert("dkSlateBlue", FlagUtil.DARK_SLATE_BLUE, true);
        names.insert("dkSlateGray", FlagUtil.DARK_SLATE_GRAY, true);
        names.insert("dkSlateGrey", FlagUtil.DARK_SLATE_GRAY, true);
        names.insert("dkTurquoise", FlagUtil.DARK_TURQUOISE, true);
        names.insert("dkViolet", FlagUtil.DARK_VIOLET, true);
        names.insert("dodgerBlue", FlagUtil.DODGER_BLUE, true);
        names.insert("firebrick", FlagUtil.FIREBRICK, true);
        names.insert("floralWhite", FlagUtil.FLORAL_WHITE, true);
        names.insert("forestGreen", FlagUtil.FOREST_GREEN, true);
        names.insert("fuchsia", FlagUtil.FUCHSIA, true);
        names.insert("gainsboro", FlagUtil.GAINSBORO, true);
        names.insert("ghostWhite", FlagUtil.GHOST_WHITE, true);
        names.insert("gold", FlagUtil.GOLD, true);
        names.insert("goldenrod", FlagUtil.GOLDENROD, true);
        // gray and, two lines down, grey both store FlagUtil.GRAY, so the spelling never changes
        // which constant is returned.
        names.insert("gray", FlagUtil.GRAY, true);
        names.insert("green", FlagUtil.GREEN, true);
        names.insert("greenYellow", FlagUtil.GREEN_YELLOW, true);
        names.insert("grey", FlagUtil.GRAY, true);
        names.insert("honeydew", FlagUtil.HONEYDEW, true);
        names.insert("hotPink", FlagUtil.HOT_PINK, true);
        names.insert("indianRed", FlagUtil.INDIAN_RED, true);
        names.insert("indigo", FlagUtil.INDIGO, true);
        names.insert("ivory", FlagUtil.IVORY, true);
        names.insert("khaki", FlagUtil.KHAKI, true);
        names.insert("lavender", FlagUtil.LAVENDER, true);
        names.insert("lavenderBlush", FlagUtil.LAVENDER_BLUSH, true);
        names.insert("lawnGreen", FlagUtil.LAWN_GREEN, true);
        names.insert("lemonChiffon", FlagUtil.LEMON_CHIFFON, true);
        // The light series uses full names; each constant here also has an lt key further down,
        // and the gray shades a grey spelling, so LIGHT_GRAY has four keys: lightGray, lightGrey,
        // ltGray and ltGrey.
        names.insert("lightBlue", FlagUtil.LIGHT_BLUE, true);
        names.insert("lightCoral", FlagUtil.LIGHT_CORAL, true);
        names.insert("lightCyan", FlagUtil.LIGHT_CYAN, true);
        names.insert("lightGoldenrodYellow", FlagUtil.LIGHT_GOLDENROD_YELLOW, true);
        names.insert("lightGray", FlagUtil.LIGHT_GRAY, true);
        names.insert("lightGreen", FlagUtil.LIGHT_GREEN, true);
        names.insert("lightGrey", FlagUtil.LIGHT_GRAY, true);
        names.insert("lightPink", FlagUtil.LIGHT_PINK, true);
        names.insert("lightSalmon", FlagUtil.LIGHT_SALMON, true);
        names.insert("lightSeaGreen", FlagUtil.LIGHT_SEA_GREEN, true);
        names.insert("lightSkyBlue", FlagUtil.LIGHT_SKY_BLUE, true);
        names.insert("lightSlateGray", FlagUtil.LIGHT_SLATE_GRAY, true);
        names.insert("lightSlateGrey", FlagUtil.LIGHT_SLATE_GRAY, true);
        names.insert("lightSteelBlue", FlagUtil.LIGHT_STEEL_BLUE, true);
        names.insert("lightYellow", FlagUtil.LIGHT_YELLOW, true);
        names.insert("lime", FlagUtil.LIME, true);
        names.insert("limeGreen", FlagUtil.LIME_GREEN, true);
        names.insert("linen", FlagUtil.LINEN, true);
        // The lt block repeats the light block key for key with the prefix shortened; adding a
        // light color without its lt twin leaves the short name returning FlagUtil.EMPTY.
        names.insert("ltBlue", FlagUtil.LIGHT_BLUE, true);
        names.insert("ltCoral", FlagUtil.LIGHT_CORAL, true);
        names.insert("ltCyan", FlagUtil.LIGHT_CYAN, true);
        names.insert("ltGoldenrodYellow", FlagUtil.LIGHT_GOLDENROD_YELLOW, true);
        names.insert("ltGray", FlagUtil.LIGHT_GRAY, true);
        names.insert("ltGreen", FlagUtil.LIGHT_GREEN, true);
        names.insert("ltGrey", FlagUtil.LIGHT_GRAY, true);
        names.insert("ltPink", FlagUtil.LIGHT_PINK, true);
        names.insert("ltSalmon", FlagUtil.LIGHT_SALMON, true);
        names.insert("ltSeaGreen", FlagUtil.LIGHT_SEA_GREEN, true);
        names.insert("ltSkyBlue", FlagUtil.LIGHT_SKY_BLUE, true);
        names.insert("ltSlateGray", FlagUtil.LIGHT_SLATE_GRAY, true);
        names.insert("ltSlateGrey", FlagUtil.LIGHT_SLATE_GRAY, true);
        names.insert("ltSteelBlue", FlagUtil.LIGHT_STEEL_BLUE, true);
        names.insert("ltYellow", FlagUtil.LIGHT_YELLOW, true);
        names.insert("magenta", FlagUtil.MAGENTA, true);
        names.insert("maroon", FlagUtil.MAROON, true);
        // Entries sit in case-insensitive alphabetical order, which is why medAquamarine and
        // medBlue come before the medium names while medOrchid through medVioletRed follow them.
        names.insert("medAquamarine", FlagUtil.MEDIUM_AQUAMARINE, true);
        names.insert("medBlue", FlagUtil.MEDIUM_BLUE, true);
        // Every medium name here has a med twin storing the same constant, for example mediumBlue
        // and medBlue both give MEDIUM_BLUE.
        names.insert("mediumAquamarine", FlagUtil.MEDIUM_AQUAMARINE, true);
        names.insert("mediumBlue", FlagUtil.MEDIUM_BLUE, true);
        names.insert("mediumOrchid", FlagUtil.MEDIUM_ORCHID, true);
        names.insert("mediumPurple", FlagUtil.MEDIUM_PURPLE, true);
        names.insert("mediumSeaGreen", FlagUtil.MEDIUM_SEA_GREEN, true);
        names.insert("mediumSlateBlue", FlagUtil.MEDIUM_SLATE_BLUE, true);
        names.insert("mediumSpringGreen", FlagUtil.MEDIUM_SPRING_GREEN, true);
        names.insert("mediumTurquoise", FlagUtil.MEDIUM_TURQUOISE, true);
        names.insert("mediumVioletRed", FlagUtil.MEDIUM_VIOLET_RED, true);
        names.insert("medOrchid", FlagUtil.MEDIUM_ORCHID, true);
        names.insert("medPurple", FlagUtil.MEDIUM_PURPLE, true);
        names.insert("medSeaGreen", FlagUtil.MEDIUM_SEA_GREEN, true);
        names.insert("medSlateBlue", FlagUtil.MEDIUM_SLATE_BLUE, true);
        names.insert("medSpringGreen", FlagUtil.MEDIUM_SPRING_GREEN, true);
        names.insert("medTurquoise", FlagUtil.MEDIUM_TURQUOISE, true);
        names.insert("medVioletRed", FlagUtil.MEDIUM_VIOLET_RED, true);
        // From here on each color has a single key, except slate gray, which takes both the gray
        // and grey spellings.
        names.insert("midnightBlue", FlagUtil.MIDNIGHT_BLUE, true);
        names.insert("mintCream", FlagUtil.MINT_CREAM, true);
        names.insert("mistyRose", FlagUtil.MISTY_ROSE, true);
        names.insert("moccasin", FlagUtil.MOCCASIN, true);
        names.insert("navajoWhite", FlagUtil.NAVAJO_WHITE, true);
        names.insert("navy", FlagUtil.NAVY, true);
        names.insert("oldLace", FlagUtil.OLD_LACE, true);
        names.insert("olive", FlagUtil.OLIVE, true);
        names.insert("oliveDrab", FlagUtil.OLIVE_DRAB, true);
        names.insert("orange", FlagUtil.ORANGE, true);
        names.insert("orangeRed", FlagUtil.ORANGE_RED, true);
        names.insert("orchid", FlagUtil.ORCHID, true);
        names.insert("paleGoldenrod", FlagUtil.PALE_GOLDENROD, true);
        names.insert("paleGreen", FlagUtil.PALE_GREEN, true);
        names.insert("paleTurquoise", FlagUtil.PALE_TURQUOISE, true);
        names.insert("paleVioletRed", FlagUtil.PALE_VIOLET_RED, true);
        names.insert("papayaWhip", FlagUtil.PAPAYA_WHIP, true);
        names.insert("peachPuff", FlagUtil.PEACH_PUFF, true);
        names.insert("peru", FlagUtil.PERU, true);
        names.insert("pink", FlagUtil.PINK, true);
        names.insert("plum", FlagUtil.PLUM, true);
        names.insert("powderBlue", FlagUtil.POWDER_BLUE, true);
        names.insert("purple", FlagUtil.PURPLE, true);
        names.insert("red", FlagUtil.RED, true);
        names.insert("rosyBrown", FlagUtil.ROSY_BROWN, true);
        names.insert("royalBlue", FlagUtil.ROYAL_BLUE, true);
        names.insert("saddleBrown", FlagUtil.SADDLE_BROWN, true);
        names.insert("salmon", FlagUtil.SALMON, true);
        names.insert("sandyBrown", FlagUtil.SANDY_BROWN, true);
        names.insert("seaGreen", FlagUtil.SEA_GREEN, true);
        names.insert("seaShell", FlagUtil.SEA_SHELL, true);
        names.insert("sienna", FlagUtil.SIENNA, true);
        names.insert("silver", FlagUtil.SILVER, true);
        names.insert("skyBlue", FlagUtil.SKY_BLUE, true);
        names.insert("slateBlue", FlagUtil.SLATE_BLUE, true);
        // slateGray and slateGrey both store SLATE_GRAY.
        names.insert("slateGray", FlagUtil.SLATE_GRAY, true);
        names.insert("slateGrey", FlagUtil.SLATE_GRAY, true);
        names.insert("snow", FlagUtil.SNOW, true);
        names.insert("springGreen", FlagUtil.SPRING_GREEN, true);
        names.insert("steelBlue", FlagUtil.STEEL_BLUE, true);
        names.insert("tan", FlagUtil.TAN, true);
        names.insert("teal", FlagUtil.TEAL, true);
        names.insert("thistle", FlagUtil.THISTLE, true);
        names.insert("tomato", FlagUtil.TOMATO, true);
        names.insert("turquoise", FlagUtil.TURQUOISE, true);
        names.insert("violet", FlagUtil.VIOLET, true);
        names.insert("wheat", FlagUtil.WHEAT, true);
        names.insert("white", FlagUtil.WHITE, true);
        names.insert("whiteSmoke", FlagUtil.WHITE_SMOKE, true);
        names.insert("yellow", FlagUtil.YELLOW, true);
        names.insert("yellowGreen", FlagUtil.YELLOW_GREEN, true);
    }
}
