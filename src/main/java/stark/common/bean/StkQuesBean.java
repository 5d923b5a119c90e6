package stark.common.bean;

import androidx.annotation.Keep;

/**
 * A question with its answer.
 */
@Keep
public class StkQuesBean {

    public String question;
    public String answer;
}
