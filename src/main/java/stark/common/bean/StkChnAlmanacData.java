package stark.common.bean;

import androidx.annotation.Keep;

/**
 * The Chinese almanac of one day: its date and the year's stem-branch name.
 */
@Keep
public class StkChnAlmanacData {

    public String date;
    public String ganZhiYear;
}
