package stark.common.bean;

import androidx.annotation.Keep;

import java.util.List;

/**
 * The lucky-day types or terms.
 */
@Keep
public class StkLuckyDayTypeTermList {

    public List<StkValueLabel> list;
}
