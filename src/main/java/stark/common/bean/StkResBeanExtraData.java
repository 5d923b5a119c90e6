package stark.common.bean;

import androidx.annotation.Keep;

/**
 * A resource whose extra JSON has been parsed into extraData.
 */
@Keep
public class StkResBeanExtraData<T> extends StkResBean {

    private T extraData;

    public T getExtraData() {
        return extraData;
    }

    public void setExtraData(T extraData) {
        this.extraData = extraData;
    }
}
