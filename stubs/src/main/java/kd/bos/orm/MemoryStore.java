/*
 * Keeps every entity's records in static maps, keyed by entity name and a normalised id, with each
 * public method except nextId and copy synchronized on the class. load registers metadata, stores
 * raw tables under lower-cased names and passes each record to save, which assigns ids and hands
 * the prior state to TX before it writes. find, all and query hand out copies, so changing them
 * leaves the stored records alone until save is called.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in host's database: the records of every entity in memory, by entity and id, behind
 * the query, load, save and delete helpers; and the raw host tables that direct SQL reads.
 * A data file fills it: {"$metadata": [entity, ...], "$tables": {table: [row, ...]},
 * entity: [record, ...]}; dates are "yyyy-MM-dd[ HH:mm:ss]" or "now", "now-8d", "now+2h".
 */
public class MemoryStore {

    private static final Map<String, LinkedHashMap<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, List<Map<String, Object>>> RAW_TABLES = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    public static synchronized void clear() {
        TABLES.clear();
        RAW_TABLES.clear();
    }

    /** Fills the store from a data file's text. */
    public static synchronized void load(String json) {
        JSONObject data = JSON.parseObject(json);
        JSONArray metadata = data.getJSONArray("$metadata");
        for (int i = 0; metadata != null && i < metadata.size(); i++) {
            EntityMetadataCache.register(metadata.getJSONObject(i));
        }
        JSONObject tables = data.getJSONObject("$tables");
        if (tables != null) {
            for (String table : tables.keySet()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                tables.getJSONArray(table).forEach(row -> rows.add(new LinkedHashMap<>((JSONObject) row)));
                RAW_TABLES.put(table.toLowerCase(), rows);
            }
        }
        for (String entity : data.keySet()) {
            if (entity.startsWith("$")) {
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            for (Object record : data.getJSONArray(entity)) {
                DynamicObject obj = (DynamicObject) type.createInstance();
                fill(obj, (JSONObject) record);
                save(obj);
            }
        }
    }

    public static synchronized Map<String, List<Map<String, Object>>> getRawTables() {
        return RAW_TABLES;
    }

    public static long nextId() {
        return NEXT_ID.incrementAndGet();
    }

    private static void seen(Object id) {
        if (id instanceof Number) {
            // Raising the counter to each numeric id seen keeps nextId clear of loaded ids; with
            // 100250 loaded, the next id is 100251.
            NEXT_ID.accumulateAndGet(((Number) id).longValue(), Math::max);
        }
    }

    /** A copy of the record, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        LinkedHashMap<Object, DynamicObject> table = TABLES.get(entity);
        DynamicObject stored = table == null ? null : table.get(key(pk));
        return stored == null ? null : copy(stored, stored.getDynamicObjectType());
    }

    /** The entities that hold records. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    /** Copies of every record of the entity, in the order they were stored. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        TABLES.getOrDefault(entity, new LinkedHashMap<>()).values().forEach(o -> list.add(copy(o, o.getDynamicObjectType())));
        return list;
    }

    /**
     * Inserts the record or, when one with its id exists, writes the values it holds over it. New
     * records and entry rows get ids.
     */
    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        MainEntityType full = EntityMetadataCache.getDataEntityType(entity);
        assignIds(obj);
        LinkedHashMap<Object, DynamicObject> table = TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        Object key = key(obj.getPkValue());
        DynamicObject stored = table.get(key);
        TX.record(entity, key, stored == null ? null : copy(stored, full));
        if (stored == null) {
            DynamicObject created = (DynamicObject) full.createInstance();
            merge(obj, created);
            table.put(key, created);
        } else {
            merge(obj, stored);
        }
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return TABLES.containsKey(entity) && TABLES.get(entity).containsKey(key(pk));
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        LinkedHashMap<Object, DynamicObject> table = TABLES.get(entity);
        int count = 0;
        for (Object pk : pks) {
            DynamicObject removed = table == null ? null : table.remove(key(pk));
            if (removed != null) {
                TX.record(entity, key(pk), removed);
                count++;
            }
        }
        return count;
    }

    /** Puts a record back as it was, or removes it (undo of a transaction). */
    public static synchronized void restore(String entity, Object key, DynamicObject before) {
        LinkedHashMap<Object, DynamicObject> table = TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        if (before == null) {
            table.remove(key);
        } else {
            table.put(key, before);
        }
    }

    /** Ids of the records that pass every filter; a record passes when one of its entry rows does. */
    public static synchronized List<Object> select(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> paths = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                paths.addAll(filter.getProperties());
            }
        }
        List<String> entryPath = entryPath(type, paths);
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : TABLES.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            // A record is listed once even when several of its entry rows pass, hence the break.
            for (DynamicObject[] tuple : expand(obj, type, entryPath)) {
                if (passes(tuple, type, filters)) {
                    pks.add(obj.getPkValue());
                    break;
                }
            }
        }
        return pks;
    }

    /**
     * Rows of the entity (one per entry row when a field or filter names an entry) with the
     * selected fields ("path [as] alias", paths through entries and base data).
     */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> columns = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            columns.add(new String[]{parts[0], parts[parts.length - 1]});
        }
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String order : orderBy.split(",")) {
                String[] parts = order.trim().split("\\s+");
                orders.add(new String[]{parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc"});
            }
        }
        List<String> paths = new ArrayList<>();
        columns.forEach(c -> paths.add(c[0]));
        orders.forEach(o -> paths.add(o[0]));
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                paths.addAll(filter.getProperties());
            }
        }
        List<String> entryPath = entryPath(type, paths);
        List<DynamicObject[]> tuples = new ArrayList<>();
        for (DynamicObject obj : TABLES.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            for (DynamicObject[] tuple : expand(obj, type, entryPath)) {
                if (passes(tuple, type, filters)) {
                    tuples.add(tuple);
                }
            }
        }
        // Sorting from the last key to the first relies on List.sort being stable, so earlier keys
        // decide and later ones only break ties.
        for (int i = orders.size() - 1; i >= 0; i--) {
            String[] order = orders.get(i);
            Comparator<DynamicObject[]> comparator = (a, b) -> QFilter.compare(resolve(a, type, order[0]), resolve(b, type, order[0]));
            tuples.sort("desc".equals(order[1]) ? comparator.reversed() : comparator);
        }
        DynamicObjectType resultType = new DynamicObjectType(entity);
        for (String[] column : columns) {
            IDataEntityProperty source = property(type, column[0]);
            String kind = source instanceof DynamicSimpleProperty && !(source instanceof BasedataProp)
                    ? ((DynamicSimpleProperty) source).getKind() : "raw";
            resultType.addProperty(new FieldProp(column[1], kind));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(resultType, null);
        for (DynamicObject[] tuple : tuples) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(resultType);
            for (String[] column : columns) {
                row.getValues().put(column[1], copyValue(resolve(tuple, type, column[0])));
            }
            result.add(row);
        }
        return result;
    }

    private static boolean passes(DynamicObject[] tuple, MainEntityType type, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(path -> resolve(tuple, type, path))) {
                return false;
            }
        }
        return true;
    }

    /** The entries (outermost first) that the paths go through; the longest chain. */
    private static List<String> entryPath(MainEntityType type, List<String> paths) {
        List<String> longest = new ArrayList<>();
        for (String path : paths) {
            List<String> chain = new ArrayList<>();
            DynamicObjectType current = type;
            for (String segment : path.split("\\.")) {
                IDataEntityProperty property = current.getProperty(segment);
                if (!(property instanceof EntryProp)) {
                    break;
                }
                chain.add(segment);
                current = ((EntryProp) property).getItemType();
            }
            // Only the longest entry chain is expanded, so a path into a different entry fails in
            // resolve, where the row's type name does not match.
            if (chain.size() > longest.size()) {
                longest = chain;
            }
        }
        return longest;
    }

    private static List<DynamicObject[]> expand(DynamicObject obj, MainEntityType type, List<String> entryPath) {
        List<DynamicObject[]> tuples = new ArrayList<>();
        DynamicObject[] first = new DynamicObject[entryPath.size() + 1];
        first[0] = obj;
        expand(first, 0, entryPath, tuples);
        return tuples;
    }

    private static void expand(DynamicObject[] tuple, int level, List<String> entryPath, List<DynamicObject[]> out) {
        if (level == entryPath.size()) {
            out.add(tuple);
            return;
        }
        DynamicObject current = tuple[level];
        List<DynamicObject> rows = current == null ? new ArrayList<>() : current.getDynamicObjectCollection(entryPath.get(level));
        // A record with no rows in the entry still yields one tuple, null from that level down, so
        // filters on head fields can match it.
        if (rows.isEmpty()) {
            expand(tuple, level + 1, entryPath, out);
            return;
        }
        for (DynamicObject row : rows) {
            DynamicObject[] next = tuple.clone();
            next[level + 1] = row;
            expand(next, level + 1, entryPath, out);
        }
    }

    private static IDataEntityProperty property(MainEntityType type, String path) {
        DynamicObjectType current = type;
        IDataEntityProperty property = null;
        for (String segment : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            property = current.getProperty(segment);
            if (property instanceof EntryProp) {
                current = ((EntryProp) property).getItemType();
            } else if (property instanceof BasedataProp) {
                current = typeOrNull(((BasedataProp) property).getBaseEntityId());
            } else {
                current = null;
            }
        }
        return property;
    }

    private static MainEntityType typeOrNull(String entity) {
        try {
            return EntityMetadataCache.getDataEntityType(entity);
        } catch (KDBizException e) {
            return null;
        }
    }

    /** The value of a path on a tuple (main record, entry row, sub-entry row). */
    private static Object resolve(DynamicObject[] tuple, MainEntityType type, String path) {
        String[] segments = path.split("\\.");
        DynamicObject current = tuple[0];
        int i = 0;
        while (i < segments.length - 1 && current != null && current.getDynamicObjectType().getProperty(segments[i]) instanceof EntryProp) {
            i++;
            current = i < tuple.length ? tuple[i] : null;
            if (current != null && !current.getDynamicObjectType().getName().equals(segments[i - 1])) {
                throw new KDBizException(String.format("Fields of two entries of %s in one query (\"%s\").", type.getName(), path));
            }
        }
        for (; i < segments.length; i++) {
            if (current == null) {
                return null;
            }
            DynamicObjectType currentType = current.getDynamicObjectType();
            IDataEntityProperty property = currentType.getProperty(segments[i]);
            boolean last = i == segments.length - 1;
            if (property == null && last && segments[i].endsWith("_id")) {
                return current.get(segments[i]);
            }
            if (property == null) {
                throw new KDBizException(String.format("Entity %s has no field %s (in \"%s\").", currentType.getName(), segments[i], path));
            }
            if (property instanceof BasedataProp) {
                Object id = current.getValues().get(segments[i]);
                id = id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id;
                if (last) {
                    return id;
                }
                String ref = ((BasedataProp) property).getBaseEntityId();
                // A base-data step follows the stored id through find; if the type lookup throws
                // KDBizException or the record is missing, the rest of the path is null.
                current = typeOrNull(ref) == null ? null : find(ref, id);
                continue;
            }
            return current.get(segments[i]);
        }
        return current;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            obj.set("id", nextId());
        } else {
            seen(pk);
        }
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    // Entry rows are renumbered from 1 in collection order on every save.
                    row.set("seq", seq++);
                    assignIds(row);
                }
            }
        }
    }

    private static void merge(DynamicObject from, DynamicObject to) {
        DynamicObjectType toType = to.getDynamicObjectType();
        for (Map.Entry<String, Object> entry : from.getValues().entrySet()) {
            String name = entry.getKey();
            IDataEntityProperty property = toType.getProperty(name);
            // a base-data field set as x_id on a type without x
            if (property == null && name.endsWith("_id") && toType.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                name = name.substring(0, name.length() - 3);
                property = toType.getProperty(name);
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) entry.getValue()) {
                    DynamicObject copy = rows.addNew();
                    merge(row, copy);
                }
            } else if (property instanceof BasedataProp) {
                Object id = entry.getValue();
                to.getValues().put(name, id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
            } else if (property != null) {
                to.getValues().put(name, copyValue(entry.getValue()));
            } else {
                throw new KDBizException(String.format("Entity %s has no field %s.", toType.getName(), name));
            }
        }
    }

    /** A deep copy of the object holding the properties of the given type. */
    public static DynamicObject copy(DynamicObject from, DynamicObjectType type) {
        DynamicObject to = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = from.getValues().get(property.getName());
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(property.getName());
                if (value != null) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        rows.add(copy(row, ((EntryProp) property).getItemType()));
                    }
                }
            } else if (from.getValues().containsKey(property.getName())) {
                to.getValues().put(property.getName(), copyValue(value));
            }
        }
        return to;
    }

    private static Object copyValue(Object value) {
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        // Numeric strings of up to 18 digits become Long keys, so "42" and 42 find the same
        // record, while 19 digits could overflow a long and stay strings.
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    private static void fill(DynamicObject obj, JSONObject record) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (String name : record.keySet()) {
            IDataEntityProperty property = type.getProperty(name);
            Object value = record.get(name);
            if (property == null) {
                throw new KDBizException(String.format("Entity %s has no field %s.", type.getName(), name));
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Object row : (JSONArray) value) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                obj.getValues().put(name, convert(((DynamicSimpleProperty) property).getKind(), value));
            }
        }
    }

    /** A data-file value as the given kind of field holds it. */
    private static Object convert(String kind, Object value) {
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "text":
                return value instanceof JSONObject || value instanceof JSONArray ? JSON.toJSONString(value) : value.toString();
            case "int":
                return Integer.valueOf(value.toString());
            case "long":
                return Long.valueOf(value.toString());
            case "decimal":
                return new BigDecimal(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equals(value.toString());
            case "date":
            case "datetime":
            case "time":
                return date(value);
            case "basedata":
                return value instanceof Number ? ((Number) value).longValue() : value;
            default:
                return value;
        }
    }

    private static Date date(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        Matcher m = Pattern.compile("now(?:([+-]\\d+)([dhm]))?").matcher(text);
        if (m.matches()) {
            Calendar c = Calendar.getInstance();
            if (m.group(1) != null) {
                int field = "d".equals(m.group(2)) ? Calendar.DATE : "h".equals(m.group(2)) ? Calendar.HOUR_OF_DAY : Calendar.MINUTE;
                c.add(field, Integer.parseInt(m.group(1)));
            }
            return c.getTime();
        }
        try {
            // Text longer than ten characters is read with a time of day; SimpleDateFormat is
            // lenient by default, so an out-of-range day rolls over instead of failing.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDBizException("Not a date: " + text);
        }
    }
}
