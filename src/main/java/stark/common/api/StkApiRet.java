package stark.common.api;

import androidx.annotation.Keep;

/**
 * The resource server's answer envelope: code 0 is success, message is the server's text.
 */
@Keep
public class StkApiRet<T> {

    public int code;
    public String message;
    public T data;
}
