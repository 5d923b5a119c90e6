package stark.common.bean;

import androidx.annotation.Keep;

/**
 * A value with the label to show for it.
 */
@Keep
public class StkValueLabel {

    public int value;
    public String label;
}
