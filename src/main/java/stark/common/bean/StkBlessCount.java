package stark.common.bean;

import androidx.annotation.Keep;

/**
 * How many blessing texts one type has.
 */
@Keep
public class StkBlessCount {

    public int total;
}
