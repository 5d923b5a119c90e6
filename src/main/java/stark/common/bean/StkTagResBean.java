package stark.common.bean;

import androidx.annotation.Keep;

import java.util.List;

/**
 * A child tag with its resources.
 */
@Keep
public class StkTagResBean {

    public String name;
    public List<StkResBean> list;
}
