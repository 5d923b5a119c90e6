/*
 * A Gson-filled eight-characters reading, made of a title and its text.
 */
package stark.common.bean;

import androidx.annotation.Keep;

/**
 * An eight-characters reading.
 */
@Keep
public class StkInfoOf8C {

    public String title;
    public String content;
}
