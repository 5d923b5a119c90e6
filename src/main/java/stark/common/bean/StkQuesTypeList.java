/*
 * The question type list as Gson builds it from the envelope's data, made of id and name pairs.
 */
package stark.common.bean;

import androidx.annotation.Keep;

import java.util.List;

/**
 * The question types.
 */
@Keep
public class StkQuesTypeList {

    public List<StkQuesType> list;

    @Keep
    public static class StkQuesType {

        public int id;
        public String name;
    }
}
