package stark.common.bean;

import androidx.annotation.Keep;

import java.util.List;

/**
 * A page of a tag's resource sets.
 */
@Keep
public class StkResSetBean {

    public int total;
    public List<StkResBean> list;
}
