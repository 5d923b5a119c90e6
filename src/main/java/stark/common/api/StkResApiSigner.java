package stark.common.api;

import java.util.Map;
import java.util.TreeMap;

import stark.common.basic.utils.MD5Utils;

/**
 * Signs the parameters of the calls that the resource server checks.
 */
public class StkResApiSigner {

    /**
     * The MD5 of "name=value" pairs joined by "&", sorted by name. Values enter in their string
     * form, as they are sent.
     */
    public static String getSign(Map<String, Object> paramMap) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<>(paramMap).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return MD5Utils.strToMd5By32(sb.toString());
    }
}
