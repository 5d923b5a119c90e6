package stark.common.bean;

import androidx.annotation.Keep;

import java.util.List;

/**
 * The lucky days of one type and term.
 */
@Keep
public class StkLuckDayList {

    public List<String> list;
}
