package stark.common.bean;

import androidx.annotation.Keep;

import com.google.gson.JsonObject;

/**
 * A resource under a tag. extra is the resource's own JSON object, whose fields depend on the tag.
 */
@Keep
public class StkResBean {

    public String name;
    public String url;
    private JsonObject extra;

    public JsonObject getExtra() {
        return extra;
    }

    public void setExtra(JsonObject extra) {
        this.extra = extra;
    }
}
