package stark.common.bean;

import androidx.annotation.Keep;

import java.util.List;

/**
 * Baby names for a surname.
 */
@Keep
public class StkNamingBean {

    public List<String> names;
}
