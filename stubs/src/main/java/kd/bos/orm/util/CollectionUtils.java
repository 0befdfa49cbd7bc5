package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/**
 * Stand-in of the platform's ORM collection helpers.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
