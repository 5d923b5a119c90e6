/*
 * A Gson-filled glyphomancy reading, made of a title and its text.
 */
package stark.common.bean;

import androidx.annotation.Keep;

/**
 * A glyphomancy reading.
 */
@Keep
public class StkInfoOfCharMeasure {

    public String title;
    public String content;
}
