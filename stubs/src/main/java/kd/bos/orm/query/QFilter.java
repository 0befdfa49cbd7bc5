/*
 * Holds one comparison and a list of nested filters, and evaluates them in memory against values a
 * resolver gives. Nests combine strictly left to right: a.or(b).and(c) tests (a or b) and c.
 * Numbers compare by value, so 1 equals "1.0". A record's DynamicObject compares by its id.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the platform's query filter: property, operator (=, !=, &lt;, &lt;=, &gt;, &gt;=, in) and
 * value. and/or add to this filter and return it; they group left to right.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    /** The properties this filter and its nested filters read. */
    public List<String> getProperties() {
        List<String> all = new ArrayList<>();
        all.add(property);
        for (Object[] nest : nests) {
            all.addAll(((QFilter) nest[1]).getProperties());
        }
        return all;
    }

    /** Whether a record passes, its properties read through the resolver. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testOwn(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(Object actual) {
        switch (cp) {
            case "=":
                return equal(actual, value);
            case "!=":
                return !equal(actual, value);
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "in":
                return values(value).stream().anyMatch(v -> equal(actual, v));
            default:
                throw new IllegalArgumentException("Unknown operator " + cp);
        }
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private static boolean equal(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x == null || y == null) {
            // Here a null matches another null or an empty string, so "=" with null also finds
            // empty text.
            return x == y || "".equals(x) || "".equals(y);
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return bool(x) == bool(y);
        }
        if (x instanceof BigDecimal || y instanceof BigDecimal) {
            BigDecimal dx = decimal(x);
            BigDecimal dy = decimal(y);
            return dx != null && dy != null && dx.compareTo(dy) == 0;
        }
        if (x instanceof Date && y instanceof Date) {
            return ((Date) x).getTime() == ((Date) y).getTime();
        }
        return x.toString().equals(y.toString());
    }

    /** Orders values: nulls first, numbers and dates by value, the rest as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x == null || y == null) {
            return x == y ? 0 : x == null ? -1 : 1;
        }
        if (x instanceof BigDecimal || y instanceof BigDecimal) {
            BigDecimal dx = decimal(x);
            BigDecimal dy = decimal(y);
            if (dx != null && dy != null) {
                return dx.compareTo(dy);
            }
        }
        if (x instanceof Comparable && x.getClass() == y.getClass()) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equals(v.toString());
    }

    private static BigDecimal decimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
