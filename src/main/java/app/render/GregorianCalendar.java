/*
 * Gregorian calendar arithmetic on day counts, where year 1, month 1, day 1 is day 0. The two
 * tables hold the days before each month in common and leap years and drive both directions.
 * getAbsoluteDate turns a date into a day count, and getDatePart splits a tick count back into
 * year, day of year, month or day. The instance methods delegate to getDatePart and expose a
 * single era.
 */
package app.render;

public final class GregorianCalendar extends Calendar {
    public static int[] DAYS_TO_MONTH_365 = new int[]{0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};

    public static int[] DAYS_TO_MONTH_366 = new int[]{0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335, 366};

    public int value;

    public static Calendar instance = null;

    public GregorianCalendar() {
        this(1);
    }

    /**
     * type must be 1 to 12; it is stored as value and returned by getMonthValue.
     */
    public GregorianCalendar(int type) {
        if (type <= 0 || type > 12) {
            throw new IllegalArgumentException("ArgumentOutOfRange_Range");
        }
        this.value = type;
    }

    /**
     * Accepts years 1 to 9999 only, and the day must fit its month in that year's table. For
     * example, year 2, month 1, day 1 gives 365, and year 1, month 1, day 1 gives 0. A year is
     * leap when divisible by 4 but not by 100, or divisible by 400, so 1900 uses the 365 table and
     * 2000 the 366 one.
     */
    public static long getAbsoluteDate(int year, int month, int day) {
        if (year > 0 && year <= 9999 && month > 0 && month <= 12) {
            int[] daysToMonth = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0) ? DAYS_TO_MONTH_366 : DAYS_TO_MONTH_365;

            if (day > 0 && day <= (daysToMonth[month] - daysToMonth[month - 1])) {
                long previousYear = (long) year - 1;
                return previousYear * 365 + previousYear / 4 - previousYear / 100 + previousYear / 400
                        + daysToMonth[month - 1] + day - 1;
            } else
                throw new IllegalArgumentException("ArgumentOutOfRange_BadYearMonthDay");
        } else
            throw new IllegalArgumentException("ArgumentOutOfRange_BadYearMonthDay");
    }

    /**
     * part 0 returns the year, 1 the day of the year, 2 the month, and any other value the day of
     * the month, all counted from 1.
     */
    public static int getDatePart(long ticks, int part) {
        // 146097 days to every 400 years, 36524 days 100 years, 1461 days in 4 years, 365 days in the first year

        int[] daysToMonth;

        int monthNo;

        // The quotient becomes a day count that is then split into whole 400-, 100-, 4- and 1-year
        // blocks.
        int numOfDays = (int) (ticks / 864000000000L);
        int year400 = numOfDays / 146097;
        numOfDays -= year400 * 146097;

        int year100 = numOfDays / 36524;
        // The last day of a 400-year block would give 4 here, and the last day of a 4-year block
        // gives 4 for year1. Both are clamped to 3 so that day stays in the final, leap year. For
        // example, day 146096 gives year100 3, year4 24, year1 3, year 400 and day of year 366.
        if (year100 == 4) year100 = 3;
        numOfDays -= year100 * 36524;

        int year4 = numOfDays / 1461;
        numOfDays -= year4 * 1461;

        int year1 = numOfDays / 365;
        if (year1 == 4) year1 = 3;
        if (part == 0) return year400 * 400 + year100 * 100 + year4 * 4 + year1 + 1;

        numOfDays -= year1 * 365;
        if (part == 1) return numOfDays + 1;

        // The fourth year of a 4-year block is leap unless it is a century year (year4 24) that is
        // not the fourth century of its 400-year block.
        boolean leapYear = year1 == 3 && (year4 != 24 || year100 == 3);

        daysToMonth = leapYear
                ? GregorianCalendar.DAYS_TO_MONTH_366
                : GregorianCalendar.DAYS_TO_MONTH_365;
        // Dividing by 64 gives a starting index no higher than the answer, since every month start
        // in the tables is below 64 times its index, so the loop only walks forward. For example,
        // leap day 59 starts at 0 and stops at 2, and then 59 minus 31 plus 1 gives day 29.
        monthNo = numOfDays >> 6;

        while (numOfDays >= daysToMonth[monthNo])
            monthNo++;

        if (part == 2) return monthNo;

        return numOfDays - daysToMonth[monthNo - 1] + 1;
    }

    /**
     * Lazily creates and caches one shared instance with month value 1.
     */
    public static Calendar getInstance() {
        if (instance == null) instance = new GregorianCalendar();
        return instance;
    }

    @Override
    public final int getEra(DateTime time) {
        return 1;
    }

    @Override
    public final int getDayOfMonth(DateTime time) {
        return getDatePart(time.getTicks(), 3);
    }

    @Override
    public final int getMonth(DateTime time) {
        return getDatePart(time.getTicks(), 2);
    }

    @Override
    public final int getYear(DateTime time) {
        return getDatePart(time.getTicks(), 0);
    }

    @Override
    public final int getDayOfWeek(DateTime time) {
        return (int) (((time.getTicks() / 864000000000L) + 1) % 7);
    }

    @Override
    public final DateTime getDateTime(int year, int month, int day, int hour, int minute, int second, int millisecond, int era) {
        if (era != 0 && era != 1) {
            throw new IllegalArgumentException("ArgumentOutOfRange_InvalidEraValue");
        }
        return new DateTime(year, month, day, hour, minute, second, millisecond);
    }

    @Override
    public final void clear() {
        clearFields();
    }

    @Override
    public final int getMonthValue() {
        return this.value;
    }


    @Override
    public final int[] getEras() {
        return new int[]{1};
    }

    @Override
    public final DateTime getMinSupportedDate() {
        return DateTime.MIN_VALUE;
    }

    @Override
    public final DateTime getMaxSupportedDate() {
        return DateTime.MAX_VALUE;
    }

    /**
     * Applies the same leap rule as getAbsoluteDate after checking for era 0 or 1 and year 1 to
     * 9999.
     */
    @Override
    public final boolean isLeapYear(int year, int era) {
        if (era != 0 && era != 1) {
            throw new IllegalArgumentException("ArgumentOutOfRange_InvalidEraValue");
        }
        if (year <= 0 || year > 9999) {
            throw new IllegalArgumentException("ArgumentOutOfRange_Range");
        }
        if (year % 4 != 0 || year % 100 == 0 && year % 400 != 0)
            return false;
        return true;
    }
}
