package stark.common.bean;

import androidx.annotation.Keep;

/**
 * One person's birth data for the marriage match.
 */
@Keep
public class StkMarryOf8cParam {

    public String fullName;
    public int year;
    public int month;
    public int day;
    public int hour;
}
