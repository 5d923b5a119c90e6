package stark.common.bean;

import androidx.annotation.Keep;

/**
 * The retirement age and the year and month it is reached.
 */
@Keep
public class StkRetirementRet {

    public int age;
    public String date;
}
