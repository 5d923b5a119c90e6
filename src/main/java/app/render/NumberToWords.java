/*
 * Spells out a long in words, in a language chosen from a language id. toWords picks a
 * LanguageConverter and splits the value into three-digit groups. It walks the groups from the
 * highest down, appending each group's digits and group name, then the lowest group, a prefix and
 * an optional suffix. All language-specific wording comes from converter callbacks; this class
 * only orders them and passes context, such as whether other groups exist.
 */
package app.render;

import java.util.ArrayList;

/**
 * Converts a long integer to its written equivalent.
 *
 *
 */
public final class NumberToWords
{
    /**
     * createConverter switches on each name's position in this list, so inserting or reordering
     * entries changes which converter a locale gets.
     */
    public final static LocaleSet supportedLocales = new LocaleSet(
        "fr",     //French
        "fr-BE",
        "fr-CA",
        "fr-FR",
        "fr-LU",
        "fr-MC",
        "fr-CH",
        "fy-NL",
        "de",     // German
        "de-AT",
        "de-DE",
        "de-LI",
        "de-LU",
        "de-CH",
        "pt",     // Portuguese
        "pt-BR",
        "pt-PT",
        "es",     // Spanish
        "es-AR",
        "es-BO",
        "es-CL",
        "es-CO",
        "es-CR",
        "es-DO",
        "es-EC",
        "es-SV",
        "es-GT",
        "es-HN",
        "es-MX",
        "es-NI",
        "es-PA",
        "es-PY",
        "es-PE",
        "es-PR",
        "es-ES",
        "es-ES_tradnl",
        "es-US",
        "es-UY",
        "es-VE",
        "nl",     // Dutch
        "nl-NL",
        "nl-BE",
        "cs-CZ",  // Czech
        "hr-HR",  // Croatian
        "pl-PL",  // Polish
        "ro-RO",  // Romanian
        "eu-ES"   // Basque
    );
    public LanguageConverter converter;

    public static LanguageConverter createConverter(int language)
    {
        LanguageTag tag;

        // Any failure to resolve the id falls back to the system default tag instead of
        // propagating.
        try {
            tag = LanguageTag.fromLanguageId(language);
        }
        catch (Exception e) {
            tag = SystemLanguage.getDefault();
        }

        String localeName = tag.locale.name;

        // Positions select converter families; for example, "de-AT" sits at index 9 and yields a
        // GermanConverter. Any result not listed gets DefaultConverter.
        return switch (NumberToWords.supportedLocales.indexOf(localeName)) {
        case 0,
             1,
             2,
             3,
             4,
             5,
             6,
             7 -> new FrenchConverter();
        case 8,
             9,
             10,
             11,
             12,
             13 -> new GermanConverter();
        case 14,
             15,
             16 -> new PortugueseConverter();
        case 17,
             18,
             19,
             20,
             21,
             22,
             23,
             24,
             25,
             26,
             27,
             28,
             29,
             30,
             31,
             32,
             33,
             34,
             35,
             36,
             37,
             38 -> new SpanishConverter();
        case 39,
             40,
             41 -> new DutchConverter();
        case 42 -> new CzechConverter();
        case 43 -> new CroatianConverter();
        case 44 -> new PolishConverter();
        case 45 -> new RomanianConverter();
        case 46 -> new BasqueConverter();
        default -> new DefaultConverter();
        };
    }

    public static StringBuilder toWords(long value, boolean cardinal, boolean startWithCapital, int language)
    {
        var converter = NumberToWords.createConverter(language);

        var nTout = new NumberToWords(converter);
        StringBuilder result;

        // Zero never reaches the group loop; its word comes straight from the converter.
        if (value == 0) {
            result = new StringBuilder(converter.zeroWord(
                cardinal));
        }
        else {
            result = new StringBuilder();

            // groups of three digits, lowest group first
            var grps = Numbers.splitIntoGroups(value, 3);

            // Runs from the highest group down to index 1. Group 0 is handled after the loop
            // because only it receives the caller's cardinal flag and the ordinal ending. For 2005
            // the groups are [5, 2]: j=1 appends the words for 2 and the thousands name, then
            // group 0 appends 5.
            for (int j = grps.size() - 1; j > 0; j--) {
                int iValue = grps.get(j);

                if (iValue != 0) {
                    // A group equal to 1 writes no digits unless the converter spells out one, but
                    // it still gets its group name below.
                    if ((iValue != 1) || converter.spellsOutOne()) {
                        // True when a higher group, already processed, exists above this one.
                        boolean bHasOtherGroups = j < grps.size() - 1;

                        // For exactly 1000 in a language that omits the one, only the group name
                        // is written.
                        if (converter.omitsOneBeforeThousand() && (value == 1000)) {
                        }
                        else {
                            // Higher groups are always spelled in cardinal form with nonZeroSeen
                            // true; the caller's cardinal flag reaches them only as lookAhead.
                            nTout.appendGroupDigits(result, iValue, true, bHasOtherGroups, true, cardinal, grps, j);
                        }
                    }

                    LanguageConverter.appendGroupName(result, nTout.converter.groupName(j, cardinal, iValue, grps),
                        converter.groupNameForm(cardinal, iValue, grps, j),
                        nTout.converter.groupSeparator());
                }
            }

            // A zero lowest group writes no digits, so an ordinal such as the one for 3000 needs
            // its ending appended here.
            if (grps.get(0) == 0) {
                if (!cardinal) {
                    nTout.converter.appendOrdinalEnding(result);
                }
            }
            else {
                nTout.appendGroupDigits(result, grps.get(0), cardinal, grps.size() > 1, false, cardinal, grps, 0);
            }
        }

        // Prefix and suffix are applied after the body is built, so they wrap the whole phrase.
        result.insert(0, nTout.converter.prefix(value, cardinal));

        String sSuffix = nTout.converter.suffix(value, cardinal);

        if (sSuffix != null) {
            result.append(sSuffix);
        }

        // German output is always capitalized; other languages are capitalized only when
        // requested.
        if ((nTout.converter instanceof GermanConverter) || startWithCapital) {
            result.setCharAt(0, Character.toUpperCase(result.charAt(0)));
        }

        return result;
    }

    public NumberToWords(LanguageConverter nc)
    {
        this.converter = nc;
    }

    /**
     * Appends the words for one group of up to three digits.
     */
    public final void appendGroupDigits(StringBuilder result, int value, boolean cardinal,
                      boolean hasOtherGroups, boolean nonZeroSeen, boolean lookAhead,
                      ArrayList<Integer> groups, int groupPosition)
    {
        // Splits the group into hundreds and the last two digits, so 345 gives 3 and 45. Hundreds
        // are appended only when nonzero. appendTens is always called, even with 0, which leaves
        // the empty-tens case to the converter.
        int iHundreds = value / 100;
        int iTens = value - (iHundreds * 100);

        if (iHundreds != 0) {
            converter.appendHundreds(result, iHundreds,
                cardinal, iTens != 0, hasOtherGroups, nonZeroSeen, lookAhead, groups, groupPosition);
        }

        // hasOtherGroups passed to appendTens is also true when hundreds were just written.
        converter.appendTens(result, iTens,
            iHundreds, cardinal, (iHundreds != 0) || hasOtherGroups, nonZeroSeen, lookAhead, groups, groupPosition);
    }
}
