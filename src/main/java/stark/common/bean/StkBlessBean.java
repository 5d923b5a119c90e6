package stark.common.bean;

import androidx.annotation.Keep;

/**
 * A blessing text of one type.
 */
@Keep
public class StkBlessBean {

    public String content;
}
