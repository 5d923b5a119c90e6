package stark.common.bean;

import androidx.annotation.Keep;

/**
 * One calendar day of the almanac's day info.
 */
@Keep
public class StkDayInfo {

    public String date;
    public String week;
}
