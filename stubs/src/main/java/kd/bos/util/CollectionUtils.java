/*
 * Null and empty collections both count as empty.
 */
package kd.bos.util;

import java.util.Collection;

/**
 * Stand-in of the platform's collection helpers.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
