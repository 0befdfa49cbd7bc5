/*
 * Limits Java deserialization to a fixed set of JDK value and collection classes, one platform
 * class, and any class under the kd.data.idi package prefix. Every class descriptor read from the
 * stream passes through resolveClass, which throws InvalidClassException for an unlisted name
 * before super.resolveClass loads anything.
 */
package kd.data.idi.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 安全的对象输入流：只反序列化白名单中的类，其余的类一律拒绝
 */
public class SafeObjectInputStream extends ObjectInputStream {

    /**
     * 允许反序列化的类
     */
    private static final Set<String> ALLOWED_CLASSES = new HashSet<>(Arrays.asList(
            "java.lang.String", "java.lang.Boolean", "java.lang.Character", "java.lang.Number", "java.lang.Byte",
            "java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double",
            "java.lang.Enum", "java.math.BigDecimal", "java.math.BigInteger", "java.util.Date",
            "java.util.ArrayList", "java.util.LinkedList", "java.util.HashMap", "java.util.LinkedHashMap",
            "java.util.HashSet", "java.util.LinkedHashSet", "kd.bos.dataentity.entity.LocaleString"));

    /**
     * 允许反序列化的包：本模块的数据类
     */
    private static final String ALLOWED_PACKAGE = "kd.data.idi.";

    public SafeObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // resolveClass runs for every descriptor in the stream, serializable superclasses
        // included, which is why java.lang.Number and java.lang.Enum must be listed beside Integer
        // and the enum types.
        if (!isAllowed(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "class is not allowed to be deserialized");
        }
        return super.resolveClass(desc);
    }

    /**
     * 数组按元素类型判断，基本类型数组允许
     */
    private static boolean isAllowed(String className) {
        String name = className;
        if (className.startsWith("[")) {
            name = className.replaceFirst("^\\[+", "");
            if (name.length() == 1) {
                return true;
            }
            // Removes the L prefix and the ; suffix, so [Ljava.lang.String; is checked as
            // java.lang.String.
            name = name.substring(1, name.length() - 1);
        }
        return ALLOWED_CLASSES.contains(name) || name.startsWith(ALLOWED_PACKAGE);
    }
}
