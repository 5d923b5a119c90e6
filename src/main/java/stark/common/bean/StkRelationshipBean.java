package stark.common.bean;

import androidx.annotation.Keep;

/**
 * A kinship call's result.
 */
@Keep
public class StkRelationshipBean {

    public String result;
}
