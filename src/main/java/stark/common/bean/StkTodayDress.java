package stark.common.bean;

import androidx.annotation.Keep;

/**
 * The dress advice of one day.
 */
@Keep
public class StkTodayDress {

    public String color;
    public String content;
}
