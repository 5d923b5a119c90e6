/*
 * Resolves bidirectional embedding levels for a list of text segments and returns the text as
 * ordered pieces, each with one level and one segment index. The constructor packs each character
 * of each segment into one long in packedData, together with embedding marks derived from how
 * consecutive segments' LevelPath values differ. resolveRuns then rewrites the type and level
 * fields in a fixed sequence of passes: explicit marks, per-run type rules, implicit levels, and
 * resetting separators and trailing whitespace. Optional passes follow for vertical reversal and
 * number-run collapsing, and the data is then cut into StringInfo pieces. Every pass reads and
 * writes through getBits and setBits, so all of them depend on the static masks and shifts.
 */
package app.render;

import java.util.ArrayList;

/**
 * resolveRuns builds one instance per call and mutates its packedData in place through the
 * instance helpers below.
 */
public final class BidiRunner
{
    // Each character is packed into one long. Fields, as {first bit, bit count} counted from the top bit:
    // 0: character {0, 16}
    // 1: sign flag {16, 1}, set for number runs that keep their signs
    // 2: bidi type {17, 7}
    // 3: embedding level {24, 8}
    // 4: segment flag {32, 1}
    // 5: segment index {33, 31}
    public static long[] masks;
    /**
     * Both arrays are indexed by the field numbers listed above, so every field argument passed to
     * getBits or setBits must use that numbering.
     */
    public static int[] shifts;

    static
    {
        int[][] layout = new int[][]{new int[]{0, 16}, new int[]{16, 1}, new int[]{17, 7}, new int[]{24, 8}, new int[]{32, 1}, new int[]{33, 31}};
        masks = new long[6];
        shifts = new int[6];
        for (int i = 0; i < 6; i++)
        {
            // The shift is the number of bits below the field, which is 64 minus the field's end
            // bit. For the level field {24, 8} the shift is 64 - 32 = 32 and the mask is 0xFF <<
            // 32. For the segment index {33, 31} the shift is 0 and the mask is 2^31 - 1.
            int shift = 64 - (layout[i][0] + layout[i][1]);
            masks[i] = ((1L << layout[i][1]) - 1L) << shift;
            shifts[i] = shift;
        }
    }

    /**
     * The constructor does not set this, so a new instance enters the resolution passes. It
     * becomes true at their end, and the output stage checks it.
     */
    public boolean resolved;
    /**
     * Set by setCharAttributes when any character has class 8, and it enables the pass where
     * class-8 characters copy an earlier type.
     */
    public boolean hasSpecialMark;
    /**
     * Set for class 2 or class 6, and it gates the pass that turns type 2 into type 1.
     */
    public boolean hasWeakType;
    /**
     * Copied from vertical orientation, and it enables the pass that reverses odd runs and
     * reverses the run order.
     */
    public boolean mirror;
    /**
     * Enables both the number-run collapsing pass and the reordering of the output pieces.
     */
    public boolean collapseRuns;
    /**
     * Changes how setCharAttributes types a class-5 character that ends a segment, and how a + - /
     * separator between numbers is treated.
     */
    public boolean rightToLeft;
    /**
     * Is 1 when either right-to-left or vertical is set, otherwise 0. Paragraph breaks, separators
     * and trailing whitespace fall back to it.
     */
    public int baseLevel;
    /**
     * Holds one entry per character, generated marks included. The constructor fixes its length,
     * and the mirror pass swaps in a new array of the same length.
     */
    public long[] packedData;

    /**
     * Works in two passes. The first pass sums each segment's text length and mark count to size
     * packedData. The second pass writes entries at consecutive indices starting from zero.
     */
    public BidiRunner(TextSegment[] furiganaList, boolean orientationR2L, boolean orientationVertical,
                      boolean collapseRuns)
    {
        mirror = orientationVertical;
        this.collapseRuns = collapseRuns;

        rightToLeft = orientationR2L;
        baseLevel = orientationR2L || orientationVertical ? 1 : 0;
        // Reverse writing happens only when both flags are set. baseLevel is already 1 when either
        // flag is set.
        boolean isRTL = orientationVertical && orientationR2L;

        // Paths start and end as new LevelPath(9, null), so marks open the levels of the first
        // segment and close those of the last segment.
        LevelPath prevCoords = new LevelPath(9, null);
        int totalLength = 0;
        for (int i = 0; i < furiganaList.length; i++)
        {
            TextSegment furi = furiganaList[i];
            char[] chars = transitionChars(prevCoords, furi.levels);
            totalLength += furi.text.length() + chars.length;
            prevCoords = furi.levels;
        }
        char[] chars = transitionChars(prevCoords, new LevelPath(9, null));
        totalLength += chars.length;
        packedData = new long[totalLength];

        int idx = 0;
        prevCoords = new LevelPath(9, null);
        for (int i = 0; i < furiganaList.length; i++)
        {
            // realI is what gets stored as each character's segment index, so pieces can be mapped
            // back to their segment even when written in reverse.
            int realI = isRTL ? furiganaList.length - 1 - i : i;
            TextSegment furi = furiganaList[realI];
            for (char c : transitionChars(prevCoords, furi.levels))
            {
                // Leading marks take the segment index of the segment they open, and their segment
                // flag is set to 1 whatever that segment's isFirst is.
                setCharAttributes(idx++, c, realI, true, false);
            }
            prevCoords = furi.levels;
            for (int j = 0; j < furi.text.length(); j++)
            {
                // The third argument of setCharAttributes, although named level, is written to the
                // segment index field. The level field starts at 0 here and is filled by
                // resolveRuns.
                setCharAttributes(idx++, furi.text.charAt(j), realI, furi.isFirst, furi.isLast);
            }
        }
        for (char c : transitionChars(prevCoords, new LevelPath(9, null)))
        {
            // Closing marks are given the last array index as their segment, even when the
            // segments were written in reverse.
            setCharAttributes(idx++, c, furiganaList.length - 1, true, false);
        }
    }

    /**
     * Each pass depends on types written by the passes before it, so their order matters. For
     * example, the separator rule needs the type 3 and type 6 split made earlier, and the implicit
     * levels need every neutral already replaced.
     */
    public static StringInfo[] resolveRuns(TextSegment[] segments, boolean orientationR2L,
                                           boolean orientationVertical, boolean collapseRuns)
    {
        BidiRunner bidiData = new BidiRunner(segments, orientationR2L, orientationVertical, collapseRuns);
        if (!bidiData.resolved)
        {
            // Explicit levels from embedding and override marks
            int prevLevel = bidiData.baseLevel;
            // array holds the override state in parallel with customStack, which holds the levels.
            // Both are pushed and popped together, and array doubles from 4 when full.
            int[] array = EmptyArrays.ints;
            IntList customStack = new IntList();
            int customStackIndexer = 0;
            // sl is the override in force: 0 for none, 1 to force type 1, and 2 to force type 0.
            int sl = 0;
            // level is the current embedding level. prevLevel is the level of the last character
            // that is neither a control nor type 9, and marks take it.
            int level = prevLevel;
            for (int i = 0; i < bidiData.packedData.length; i++)
            {
                int type = (int)bidiData.getBits(i, 2);
                // Types 17 and 18 open the next odd level: 0 becomes 1, 1 becomes 3, and 2 becomes
                // 3. At level 60 or above, nothing is pushed and the level stays as it is.
                if ((type == 17) || (type == 18))
                {
                    bidiData.setLevel(i, prevLevel);
                    if (level < 60)
                    {
                        customStack.add(level);
                        if (customStackIndexer == array.length)
                        {
                            int[] grown = new int[(array.length == 0) ? 4 : (array.length * 2)];
                            ByteArrays.copy(array, 0, grown, 0, customStackIndexer);
                            array = grown;
                        }
                        array[customStackIndexer] = sl;
                        // next odd level
                        level = (level + 1) | 1;
                        sl = (type == 17) ? 0 : 1;
                        customStackIndexer++;
                    }
                }
                else if ((type == 15) || (type == 16))
                {
                    // Types 15 and 16 open the next even level: 0 becomes 2, 1 becomes 2, and 2
                    // becomes 4. At 59 or above, nothing is pushed. sl becomes 0 for type 15 and 2
                    // for type 16.
                    bidiData.setLevel(i, prevLevel);
                    if (level < 59)
                    {
                        customStack.add(level);
                        if (customStackIndexer == array.length)
                        {
                            int[] grown = new int[(array.length == 0) ? 4 : (array.length * 2)];
                            ByteArrays.copy(array, 0, grown, 0, customStackIndexer);
                            array = grown;
                        }
                        array[customStackIndexer] = sl;
                        // next even level
                        level = (level | 1) + 1;
                        sl = (type == 15) ? 0 : 2;
                        customStackIndexer++;
                    }
                }
                // Type 10 is skipped here because the reset further down levels it.
                if (type != 10)
                {
                    // Controls and type-9 characters keep the level of the character before them
                    // and become type 9, which later passes step over. An opening mark that
                    // isBidiControl accepts therefore keeps the level from before the push.
                    if ((isBidiControl(bidiData.charAt(i))) || (type == 9))
                    {
                        bidiData.setLevel(i, prevLevel);
                        bidiData.setType(i, 9);
                    }
                    else
                    {
                        bidiData.setLevel(i, level);
                        // An active override replaces the character's own type, so the run rules
                        // below see only a strong type.
                        if (sl == 2)
                        {
                            bidiData.setType(i, 0);
                        }
                        else if (sl == 1)
                        {
                            bidiData.setType(i, 1);
                        }
                        prevLevel = level;
                    }
                }
                // The closing mark has already been levelled above, so it keeps the inner level. A
                // close with an empty stack changes nothing.
                if (type == 14)
                {
                    if (customStack.size > 0)
                    {
                        int index = customStack.size - 1;
                        level = customStack.get(index);
                        customStack.removeAt(customStack.size - 1);
                        if (customStackIndexer == 0)
                        {
                            throw new IllegalStateException("The stack is empty.");
                        }
                        sl = array[--customStackIndexer];
                        array[customStackIndexer] = 0;
                    }
                }
                // A type-10 character resets to the base level and drops every open embedding, so
                // no nesting carries across it.
                if (type == 10)
                {
                    bidiData.setLevel(i, bidiData.baseLevel);
                    level = bidiData.baseLevel;
                    customStack.clear();
                    ByteArrays.clear(array, 0, customStackIndexer);
                    customStackIndexer = 0;
                    sl = 0;
                }
            }

            // Split into runs of equal level
            ArrayList<RunSpan> runs = new ArrayList<RunSpan>();
            for (int i = 0; i < bidiData.packedData.length;)
            {
                // Runs are maximal spans with equal level fields, and they include the type-9
                // characters placed inside them.
                int levelCurrent = (int)bidiData.getBits(i, 3);
                int startIndex = i;
                int endIndex = i + 1;
                while (endIndex < bidiData.packedData.length && (int)bidiData.getBits(endIndex, 3) == levelCurrent)
                {
                    endIndex++;
                }

                // Type-9 neighbours are skipped because they only copy a nearby level. At either
                // end of the text, the base level stands in as the neighbour.
                int levelPrev = bidiData.baseLevel;
                for (int j = startIndex - 1; j >= 0; j--)
                {
                    if ((int)bidiData.getBits(j, 2) == 9)
                    {
                        continue;
                    }
                    levelPrev = (int)bidiData.getBits(j, 3);
                    break;
                }

                int levelNext = bidiData.baseLevel;
                for (int j = endIndex; j < bidiData.packedData.length; j++)
                {
                    if ((int)bidiData.getBits(j, 2) == 9)
                    {
                        continue;
                    }
                    levelNext = (int)bidiData.getBits(j, 3);
                    break;
                }

                // Each boundary takes the direction of the higher of the two levels, so sos and
                // eos are only 0 or 1. For example, a run at level 1 followed by level 2 gets eos
                // = levelToDirection(2) = 0.
                int sos = levelToDirection(Math.max(levelPrev, levelCurrent));
                int eos = levelToDirection(Math.max(levelNext, levelCurrent));
                RunSpan run = new RunSpan(startIndex, endIndex, sos, eos, levelCurrent);
                runs.add(run);
                i = endIndex;
            }

            for (RunSpan run : runs)
            {
                if (bidiData.hasSpecialMark)
                {
                    // A class-8 character takes the type of the nearest earlier character in the
                    // run that is not type 9. At the run's start it takes sosType instead.
                    int lastStrong = run.sosType;
                    for (int j = run.start; j < run.end; j++)
                    {
                        int type = (int)bidiData.getBits(j, 2);
                        if (type == 8)
                        {
                            bidiData.setType(j, lastStrong);
                        }
                        else
                        {
                            if (type == 9)
                            {
                                continue;
                            }
                            lastStrong = type;
                        }
                    }
                }
                // Type 3 becomes 6 when the most recent of types 0, 1 and 2 in the run was 2, and
                // stays 3 otherwise. For example, 2,12,3 gives 2,12,6, and 1,3 is unchanged. The
                // search restarts for each run.
                int lastStrong = 3;
                for (int j = run.start; j < run.end; j++)
                {
                    int type = (int)bidiData.getBits(j, 2);
                    if ((type == 0) || (type == 1))
                    {
                        lastStrong = 3;
                    }
                    else if (type == 2)
                    {
                        lastStrong = 6;
                    }
                    else if (type == 3)
                    {
                        bidiData.setType(j, lastStrong);
                    }
                }
                // This must follow the pass above, which still reads type 2. hasWeakType is also
                // set by class 6, but only type 2 is converted here.
                if (bidiData.hasWeakType)
                {
                    for (int j = run.start; j < run.end; j++)
                    {
                        if ((int)bidiData.getBits(j, 2) == 2)
                        {
                            bidiData.setType(j, 1);
                        }
                    }
                }
                // A single separator between two numbers of the same type takes their type
                for (int j = run.start + 1; j < run.end - 1; j++)
                {
                    int type = (int)bidiData.getBits(j, 2);
                    // The loop skips the first and last character of the run because a separator
                    // needs a neighbour on each side. Type 7 joins two 3s or two 6s, while type 4
                    // joins only two 3s. Type-9 characters in between are skipped and retyped as
                    // well. For example, 3,7,3 gives 3,3,3, while 6,4,6 stays as it is.
                    if ((type == 4) || (type == 7))
                    {
                        int prevIndex = j - 1;
                        while (prevIndex >= run.start && ((int)bidiData.getBits(prevIndex, 2) == 9))
                        {
                            prevIndex--;
                        }
                        if (prevIndex >= run.start)
                        {
                            int prevType = (int)bidiData.getBits(prevIndex, 2);
                            if ((prevType == 3) || (prevType == 6 && type == 7))
                            {
                                int nextIndex = j + 1;
                                while (nextIndex < run.end && ((int)bidiData.getBits(nextIndex, 2) == 9))
                                {
                                    nextIndex++;
                                }
                                if (nextIndex < run.end && ((int)bidiData.getBits(nextIndex, 2) == prevType))
                                {
                                    boolean skipSeparator = false;
                                    // In right-to-left text, a + - / separator is left alone when
                                    // any character from prevIndex to nextIndex has segment flag
                                    // 0. That flag is 0 only for characters of a segment whose
                                    // isFirst was false.
                                    if (bidiData.rightToLeft && isSignChar(bidiData.charAt(j)))
                                    {
                                        for (int k = prevIndex; k <= nextIndex; k++)
                                        {
                                            if (bidiData.getBits(k, 4) == 0L)
                                            {
                                                skipSeparator = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!skipSeparator)
                                    {
                                        for (int k = prevIndex + 1; k <= nextIndex - 1; k++)
                                        {
                                            bidiData.setType(k, prevType);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A span of types 5 and 9 that holds at least one type 5 becomes type 3 when the
                // character before it, or failing that the one after, is type 3. sosType and
                // eosType are only 0 or 1, so run edges never supply the 3. For example, 3,5,0
                // gives 3,3,0.
                int spaceStart = run.start;
                while (spaceStart < run.end)
                {
                    if ((int)bidiData.getBits(spaceStart, 2) == 5 || (int)bidiData.getBits(spaceStart, 2) == 9)
                    {
                        int strongTypeForSpaceSeq = 0;
                        int endSpaceSeq = spaceStart;
                        boolean onlyControls = false;
                        if ((int)bidiData.getBits(spaceStart, 2) == 9)
                        {
                            onlyControls = true;
                        }
                        while (endSpaceSeq < run.end && ((int)bidiData.getBits(endSpaceSeq, 2) == 5 || (int)bidiData.getBits(endSpaceSeq, 2) == 9))
                        {
                            if ((int)bidiData.getBits(endSpaceSeq, 2) != 9)
                            {
                                onlyControls = false;
                            }
                            endSpaceSeq++;
                        }
                        if (!onlyControls)
                        {
                            if (spaceStart == run.start)
                            {
                                strongTypeForSpaceSeq = run.sosType;
                            }
                            else
                            {
                                // The character before a span is never type 5 or 9, because a span
                                // is always entered at its first member.
                                strongTypeForSpaceSeq = (int)bidiData.getBits(spaceStart - 1, 2);
                            }
                            if (strongTypeForSpaceSeq != 3)
                            {
                                if (endSpaceSeq == run.end)
                                {
                                    strongTypeForSpaceSeq = run.eosType;
                                }
                                else
                                {
                                    strongTypeForSpaceSeq = (int)bidiData.getBits(endSpaceSeq, 2);
                                }
                            }
                            if (strongTypeForSpaceSeq == 3)
                            {
                                for (int j = spaceStart; j < endSpaceSeq; j++)
                                {
                                    bidiData.setType(j, 3);
                                }
                            }
                        }
                        spaceStart = endSpaceSeq;
                    }
                    else
                    {
                        spaceStart++;
                    }
                }
                // Any remaining span of types 4, 5, 7 and 9 that is not made only of type 9
                // becomes type 13. Retyped characters are no longer spacing types, so stepping j
                // by one does not reprocess them.
                for (int j = run.start; j < run.end; j++)
                {
                    int type = (int)bidiData.getBits(j, 2);
                    if (isSpacingType((int)bidiData.getBits(j, 2)))
                    {
                        int spanEnd = j + 1;
                        boolean onlyControls = false;
                        if (type == 9)
                        {
                            onlyControls = true;
                        }
                        while (spanEnd < run.end && isSpacingType((int)bidiData.getBits(spanEnd, 2)))
                        {
                            if ((int)bidiData.getBits(spanEnd, 2) != 9)
                            {
                                onlyControls = false;
                            }
                            spanEnd++;
                        }
                        if (!onlyControls)
                        {
                            for (int k = j; k < spanEnd; k++)
                            {
                                bidiData.setType(k, 13);
                            }
                        }
                    }
                }
                // Type 3 becomes 0 after a type 0, or at the start of a run whose sosType is 0. It
                // stays 3 after a type 1, or when sosType is 1. For example, with sosType 0, 3,1,3
                // gives 0,1,3.
                int numberType = 0;
                if (run.sosType == 0)
                {
                    numberType = 0;
                }
                else
                {
                    numberType = 3;
                }
                for (int j = run.start; j < run.end; j++)
                {
                    int type = (int)bidiData.getBits(j, 2);
                    if (type == 1)
                    {
                        numberType = 3;
                    }
                    else if (type == 0)
                    {
                        numberType = 0;
                    }
                    else if (type == 3)
                    {
                        bidiData.setType(j, numberType);
                    }
                }
                // Neutrals take the direction of their surroundings, or the run's own direction
                for (int j = run.start; j < run.end; j++)
                {
                    int type = (int)bidiData.getBits(j, 2);
                    if (!isNeutral(type))
                    {
                        continue;
                    }
                    int neutralStart = j;
                    int neutralEnd;
                    for (neutralEnd = neutralStart; neutralEnd < run.end; neutralEnd++)
                    {
                        if (!isNeutral((int)bidiData.getBits(neutralEnd, 2)))
                        {
                            break;
                        }
                    }
                    // A neighbour of type 6 or 3 counts as 1. When both sides agree, the span
                    // takes that type, otherwise it takes the run level's direction. For example,
                    // at level 0, 1,12,3 gives 12 the type 1, and 0,12,1 gives it 0.
                    int startType = 0;
                    if (neutralStart == run.start)
                    {
                        startType = run.sosType;
                    }
                    else
                    {
                        startType = (int)bidiData.getBits(neutralStart - 1, 2);
                        if (startType == 6 || startType == 3)
                        {
                            startType = 1;
                        }
                    }
                    int endType = 0;
                    if (neutralEnd == run.end)
                    {
                        endType = run.eosType;
                    }
                    else
                    {
                        endType = (int)bidiData.getBits(neutralEnd, 2);
                        if (endType == 6 || endType == 3)
                        {
                            endType = 1;
                        }
                    }
                    if (startType != endType)
                    {
                        startType = levelToDirection(run.level);
                    }
                    for (int k = neutralStart; k < neutralEnd; k++)
                    {
                        bidiData.setType(k, startType);
                    }
                    // Setting j to neutralEnd and then incrementing skips the non-neutral
                    // character that ends the span, which this pass never changes.
                    j = neutralEnd;
                }
            }

            // Implicit levels
            for (int i = 0; i < bidiData.packedData.length;)
            {
                // An even level rises by 1 for type 1 and by 2 for types 6 and 3. An odd level
                // rises by 1 for types 0, 6 and 3. For example, level 0 with type 3 becomes 2,
                // level 1 with type 3 becomes 2, and level 1 with type 1 stays 1.
                int type = (int)bidiData.getBits(i, 2);
                int newLevel = (int)bidiData.getBits(i, 3);
                if ((newLevel % 2) == 0)
                {
                    if (type != 1)
                    {
                        if (type != 6 && type != 3)
                        {
                            i++;
                            continue;
                        }
                        newLevel += 2;
                    }
                    else
                    {
                        newLevel += 1;
                    }
                }
                else if ((type != 0) && (type != 6) && (type != 3))
                {
                    i++;
                    continue;
                }
                else
                {
                    newLevel += 1;
                }
                bidiData.setLevel(i, newLevel);
                i++;
            }

            // Separators and the whitespace before them return to the base level
            int lastLevel = bidiData.baseLevel;
            for (int i = 0; i < bidiData.packedData.length; i++)
            {
                int charClass = BidiTypes.typeOf(bidiData.charAt(i));
                // A class 10 or 11 character drops to the base level, together with the unbroken
                // class 12, class 9 and control characters just before it.
                if (charClass == 10 || charClass == 11)
                {
                    bidiData.setLevel(i, bidiData.baseLevel);
                    for (int k = i - 1; k >= 0; k--)
                    {
                        int prevClass = BidiTypes.typeOf(bidiData.charAt(k));
                        if ((prevClass != 12) && (prevClass != 9) && !isBidiControl(bidiData.charAt(k)))
                        {
                            break;
                        }
                        bidiData.setLevel(k, bidiData.baseLevel);
                    }
                }
                // Class 9 and control characters copy the level of the last other character, which
                // is the base level right after a separator.
                if (isBidiControl(bidiData.charAt(i)) || (charClass == 9))
                {
                    bidiData.setLevel(i, lastLevel);
                }
                else
                {
                    lastLevel = (int)bidiData.getBits(i, 3);
                }
            }

            // Class 12, class 9 and control characters at the very end of the text go to the base
            // level. The walk stops at the first character that is none of these.
            for (int i = bidiData.packedData.length - 1; i >= 0; i--)
            {
                int charClass = BidiTypes.typeOf(bidiData.charAt(i));
                if ((charClass != 12) && (charClass != 9) && !isBidiControl(bidiData.charAt(i)))
                {
                    break;
                }
                bidiData.setLevel(i, bidiData.baseLevel);
            }

            if (bidiData.mirror)
            {
                // Reverse and mirror odd-level runs, placing every run from the end
                int runStart = 0;
                int runLevel = -1;
                int runLength = 0;
                int i = 0;
                long[] destinationArray = new long[bidiData.packedData.length];
                // The loop runs one step past the end with level -1, so that the last run is
                // flushed.
                while (i < bidiData.packedData.length + 1)
                {
                    int currLevel = (i < bidiData.packedData.length) ? (int)bidiData.getBits(i, 3) : -1;
                    if (currLevel != runLevel)
                    {
                        if (runLength > 0)
                        {
                            boolean isOdd = (runLevel % 2) == 1;
                            if (isOdd)
                            {
                                ByteArrays.reverse(bidiData.packedData, runStart, runLength);
                                for (int j = runStart; j < runStart + runLength; j++)
                                {
                                    char ch = bidiData.charAt(j);
                                    char mirrored = P128Field.mirror(ch);
                                    if (mirrored != ch)
                                    {
                                        bidiData.setBits(j, 0, mirrored);
                                    }
                                }
                            }
                            // The run [runStart, i) is copied to [len - i, len - runStart), which
                            // places the runs in reverse order. For example, with length 5, a
                            // level-0 run [0,2) lands at 3..4, and a level-1 run [2,5) is reversed
                            // and lands at 0..2.
                            ByteArrays.copy(bidiData.packedData, runStart, destinationArray, bidiData.packedData.length - i, runLength);
                        }
                        runStart = i;
                        runLevel = currLevel;
                        runLength = 0;
                    }
                    runLength++;
                    i++;
                }
                // The collapse pass and the output stage both read this reordered array.
                bidiData.packedData = destinationArray;
            }

            if (bidiData.collapseRuns)
            {
                // Even-level runs holding only numbers and number punctuation move to a neighbouring level
                int runStart = 0;
                boolean hasNumber = false;
                boolean hasSign = false;
                int runLength = 0;
                boolean hasOther = false;
                int runLevel = -1;
                int prevRunLevel = -1;
                int i = 0;
                // The extra step with level -1 flushes the final run.
                while (i < bidiData.packedData.length + 1)
                {
                    char ch = '\uFFFF';
                    int currLevel = -1;
                    if (i < bidiData.packedData.length)
                    {
                        ch = bidiData.charAt(i);
                        currLevel = (int)bidiData.getBits(i, 3);
                    }
                    // Control characters are neither counted in runLength nor allowed to end a
                    // run.
                    if (!isBidiControl(ch))
                    {
                        if (currLevel != runLevel)
                        {
                            // Flags are gathered only in even runs, so only even runs qualify. A
                            // run qualifies when it contains class 3 or class 6 characters, and
                            // otherwise only + - / , . : or ،.
                            if (hasNumber && !hasOther)
                            {
                                // Some examples: a run at level 2 between levels 1 and 1 gives
                                // max(1, 1) = 1. A first run at level 2 before level 3 gives
                                // max(-1, 2) = 2, so it is unchanged. A last run at level 2 after
                                // level 1 gives max(1, -1) = 1. newLevel never exceeds runLevel.
                                int clamped = Math.max(Math.min(runLevel, prevRunLevel), Math.min(runLevel, currLevel));
                                int newLevel = (clamped < 0) ? runLevel : Math.min(clamped, runLevel);
                                if (newLevel != runLevel)
                                {
                                    for (int j = 0; j < runLength; j++)
                                    {
                                        bidiData.setLevel(runStart + j, newLevel);
                                    }
                                }
                                // The sign flag is set only when a run containing signs lands on
                                // an odd level. The output stage then cuts on it and reports
                                // keepSign.
                                boolean isOdd = (newLevel % 2) == 1;
                                if (isOdd && hasSign)
                                {
                                    for (int k = 0; k < runLength; k++)
                                    {
                                        bidiData.setBits(runStart + k, 1, 1L);
                                    }
                                }
                            }
                            runStart = i;
                            // prevRunLevel keeps the run's original level even when the run was
                            // moved.
                            prevRunLevel = runLevel;
                            hasNumber = false;
                            hasSign = false;
                            runLength = 0;
                            hasOther = false;
                            runLevel = currLevel;
                        }
                        runLength++;
                        if ((runLevel % 2) == 0)
                        {
                            int charClass = BidiTypes.typeOf(ch);
                            if (charClass == 3 || charClass == 6)
                            {
                                hasNumber = true;
                            }
                            else if (isSignChar(ch))
                            {
                                hasSign = true;
                            }
                            else if ((ch != ',') && (ch != '.') && (ch != ':') && (ch != '،'))
                            {
                                hasOther = true;
                            }
                        }
                    }
                    i++;
                }
            }

            bidiData.resolved = true;
        }

        StringInfo[] arrayReturn;
        if (bidiData.resolved)
        {
            // Cut the text wherever level, segment index or sign flag changes
            ArrayList<StringInfo> list = new ArrayList<StringInfo>();
            // A new piece starts when the level, segment index or sign flag changes. The type and
            // segment flag fields do not start one.
            long mask = masks[3] | masks[5] | masks[1];
            long prev = 0L;
            int idxOfCurrent = 0;
            StringBuilder strBuilder = new StringBuilder();
            int i = 0;
            while (i <= bidiData.packedData.length)
            {
                char ch = '\uFFFF';
                if (i < bidiData.packedData.length)
                {
                    ch = bidiData.charAt(i);
                }
                if (isBidiControl(ch))
                {
                    i++;
                    continue;
                }
                // Past the end, the key ~prev always differs from prev, which flushes the last
                // piece. prev starts at 0, but a first key of 0 needs no cut because the builder
                // is empty and idxOfCurrent is already 0.
                long key = (i >= bidiData.packedData.length) ? ~prev : (bidiData.packedData[i] & mask);
                if (key != prev)
                {
                    if (strBuilder.length() > 0)
                    {
                        // Each piece takes its level, segment index, type and sign from the
                        // character at idxOfCurrent.
                        StringInfo strI = new StringInfo(strBuilder.toString(), (int)bidiData.getBits(idxOfCurrent, 3), (int)bidiData.getBits(idxOfCurrent, 5));
                        strI.type = (int)bidiData.getBits(idxOfCurrent, 2);
                        if (bidiData.getBits(idxOfCurrent, 1) != 0L)
                        {
                            strI.hasSign = true;
                            strI.keepSign = true;
                        }
                        list.add(strI);
                    }
                    strBuilder.setLength(0);
                    idxOfCurrent = i;
                    prev = key;
                }
                // The character appended on the final step is never emitted, because the loop ends
                // before another flush.
                strBuilder.append(ch);
                i++;
            }
            StringInfo[] arrReturn = list.toArray(new StringInfo[0]);
            // For each level from the highest down to one above the lowest, every maximal sequence
            // of pieces at or above that level is reversed. For example, levels [0,1,2] stay the
            // same at level 2, and at level 1 become [0,2,1].
            if (bidiData.collapseRuns)
            {
                int baseLevel = bidiData.baseLevel;
                int len = arrReturn.length;
                int minLevel = Integer.MAX_VALUE;
                int maxLevel = Integer.MIN_VALUE;
                for (int j = 0; j < len; j++)
                {
                    StringInfo info = arrReturn[j];
                    minLevel = Math.min(minLevel, info.level);
                    maxLevel = Math.max(maxLevel, info.level);
                }
                // With no pieces, minLevel is greater than maxLevel, so this loop does not run.
                for (int level = maxLevel; level > minLevel; level--)
                {
                    int startIndex = 0;
                    int count = 0;
                    for (int j = 0; j <= arrReturn.length; j++)
                    {
                        if ((j < arrReturn.length) && (arrReturn[j].level >= level))
                        {
                            if (count == 0)
                            {
                                startIndex = j;
                            }
                            count++;
                        }
                        else
                        {
                            reverseRuns(arrReturn, startIndex, count);
                            startIndex = j;
                            count = 0;
                        }
                    }
                }
                // If the lowest level's parity differs from the base level's, the whole array is
                // reversed once more.
                if ((minLevel % 2) != (baseLevel % 2))
                {
                    reverseRuns(arrReturn, 0, arrReturn.length);
                }
            }
            arrayReturn = arrReturn;
        }
        else
        {
            arrayReturn = new StringInfo[0];
        }
        return arrayReturn;
    }

    // Marks that close the levels left and open the levels entered between two paths
    public static char[] transitionChars(LevelPath prev, LevelPath curr)
    {
        // Shared levels at the front of both paths need no marks. Each level of prev past the
        // shared part is closed with U+202C, and each level of curr past it is opened with U+202A
        // for 0 or U+202B for 1. For example, prev [0,1] and curr [0,0] give [U+202C, U+202A].
        int index;
        int startIndex = 0;
        while (startIndex < prev.getLength() && startIndex < curr.getLength() &&
               (prev.levelAt(startIndex) == curr.levelAt(startIndex)))
        {
            startIndex++;
        }
        // The array size is exact: one close per level left plus one open per level entered. The
        // constructor's counting pass relies on this.
        char[] marks = new char[(prev.getLength() - startIndex) +
                                (curr.getLength() - startIndex)];
        index = 0;
        int closeIndex = startIndex;
        while (closeIndex < prev.getLength())
        {
            char c = '\u202c';
            marks[index] = c;
            index++;
            closeIndex++;
        }
        while (startIndex < curr.getLength())
        {
            char c;
            switch (curr.levelAt(startIndex))
            {
                case 0:
                    c = '\u202a';
                    break;
                case 1:
                    c = '\u202b';
                    break;
                default:
                    throw new IllegalArgumentException("Specified argument was out of the range of valid values.\r\nParameter name: level");
            }
            marks[index] = c;
            index++;
            startIndex++;
        }
        return marks;
    }

    public final void setCharAttributes(int idx, char ch, int level,
                                        boolean isFirst, boolean isLast)
    {
        // The level is reset to 0 and the sign flag is not written. Only resolveRuns fills the
        // level, and only the collapse pass sets the sign flag.
        setBits(idx, 0, (long)ch);
        int charCls = BidiTypes.typeOf(ch);
        // In right-to-left text, a class-5 character that ends a segment becomes type 13. The
        // space passes then skip it, and it is treated as neutral instead.
        if (rightToLeft && charCls == 5 && isLast)
        {
            charCls = 13;
        }
        setBits(idx, 2, (long)charCls);
        setBits(idx, 3, (long)0);
        setBits(idx, 5, (long)level);
        setBits(idx, 4, isFirst ? 1L : 0L);

        if (charCls == 2 || charCls == 6)
        {
            hasWeakType = true;
        }
        if (charCls == 8)
        {
            hasSpecialMark = true;
        }
    }

    public final char charAt(int i)
    {
        return (char)getBits(i, 0);
    }

    public final long getBits(int idx, int field)
    {
        // The unsigned shift keeps results non-negative. For example, the character field shifted
        // right by 48 gives the char value without sign extension.
        return (packedData[idx] & masks[field]) >>> shifts[field];
    }

    public final void setLevel(int idx, int level)
    {
        setBits(idx, 3, (long)level);
    }

    public final void setType(int idx, int type)
    {
        setBits(idx, 2, (long)type);
    }

    public final void setBits(int idx, int field, long val)
    {
        // XOR-merging through the mask changes only the field's bits. Wider values are cut to fit:
        // level 300 is stored as 44, and -1 fills the whole field.
        long val1 = packedData[idx];
        long val2 = (val << shifts[field]);
        long val3 = (val1 ^ val2) & masks[field];
        packedData[idx] = val1 ^ val3;
    }

    public static boolean isSignChar(char c)
    {
        // / is included along with + and -, so the collapse and separator passes treat it as a
        // sign.
        return c == '+' || c == '-' || c == '/';
    }

    public static boolean isBidiControl(char c)
    {
        // These five code points are the same marks transitionChars emits, plus U+202D and U+202E.
        return c == '\u202a' || c == '\u202b' ||
               c == '\u202d' || c == '\u202e' ||
               c == '\u202c';
    }

    public static int levelToDirection(int level)
    {
        // An even level gives 0 and an odd level gives 1. A negative odd level has remainder -1,
        // which also falls to the default of 1.
        int direction;
        switch (level % 2)
        {
            case 0:
                direction = 0;
                break;
            default:
                direction = 1;
                break;
        }
        return direction;
    }

    public static boolean isNeutral(int charCls)
    {
        // These types form the spans the neutral pass resolves from their neighbours.
        switch (charCls)
        {
            case 12:
            case 13:
            case 10:
            case 11:
            case 9:
                return true;
        }
        return false;
    }

    public static boolean isSpacingType(int charCls)
    {
        // These types are joined into spans that become 13 unless they are only type 9.
        switch (charCls)
        {
            case 4:
            case 5:
            case 7:
            case 9:
                return true;
        }
        return false;
    }

    // Reverses the order of the runs in the range, keeping neighbours of equal direction parity together
    public static void reverseRuns(StringInfo[] runs, int startIndex, int count)
    {
        // Groups of neighbouring pieces with equal parity move as blocks. A group at offset o with
        // length L lands at count - o - L. For example, levels [1,1,2] become [2, first 1, second
        // 1].
        if (count <= 1)
            return;
        StringInfo[] reversed = new StringInfo[count];
        int runStart = startIndex;
        int runParity = -1;
        int runLen = 0;
        int i = 0;
        while (i <= count)
        {
            boolean sameParity = (i < count) && ((runs[startIndex + i].level % 2) == runParity);
            if (sameParity)
            {
                runLen++;
            }
            else
            {
                // On the first step runLen is 0, so nothing is written. The real groups are
                // written on later steps.
                int index = (count - (runStart - startIndex)) - runLen;
                if (runLen == 1)
                {
                    reversed[index] = runs[runStart];
                }
                else if (runLen > 1)
                {
                    ByteArrays.copy(runs, runStart, reversed, index,
                              runLen);
                }
                runStart = startIndex + i;
                // Past the end of the array the parity is set to -1, which is never compared
                // because the loop has finished.
                runParity = (runStart < runs.length) ? (runs[runStart].level % 2) : -1;
                runLen = 1;
            }
            i++;
        }
        ByteArrays.copy(reversed, 0, runs, startIndex,
                  count);
    }

    /**
     * start is inclusive and end is exclusive. sosType and eosType come from levelToDirection, so
     * they are 0 or 1, and level is the run's shared level field.
     */
    public static final class RunSpan
    {
        public int start;
        public int end;
        public int sosType;
        public int eosType;
        public int level;

        public RunSpan(int start, int end, int sosType, int eosType, int level)
        {
            this.start = start;
            this.end = end;
            this.sosType = sosType;
            this.eosType = eosType;
            this.level = level;
        }
    }
}
