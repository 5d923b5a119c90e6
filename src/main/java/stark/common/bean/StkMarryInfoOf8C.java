package stark.common.bean;

import androidx.annotation.Keep;

/**
 * The marriage match of two people's eight characters.
 */
@Keep
public class StkMarryInfoOf8C {

    public int score;
    public String content;
}
