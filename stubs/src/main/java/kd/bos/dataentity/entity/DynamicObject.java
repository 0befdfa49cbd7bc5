package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the platform's dynamic data object: the values of one record (or entry row) of a
 * DynamicObjectType. A base-data field x holds the referenced id (set as x_id, or as x with an
 * object); reading x gives the referenced record, x_id its id.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicSimpleProperty) {
                values.put(property.getName(), ((DynamicSimpleProperty) property).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values held, by property name; base-data fields hold their id or an object. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * Any name the type lacks reads as its stored value, or null, in this stub, unlike the
     * platform, which throws for a property that is not in the type.
     */
    public Object get(String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property instanceof EntryProp) {
            return getDynamicObjectCollection(name);
        }
        Object value = values.get(name);
        if (property instanceof BasedataProp) {
            return value == null || value instanceof DynamicObject ? value
                    : MemoryStore.find(((BasedataProp) property).getBaseEntityId(), value);
        }
        if (value == null && property == null && name.endsWith("_id")) {
            return refId(values.get(name.substring(0, name.length() - 3)));
        }
        return value;
    }

    public void set(String name, Object value) {
        if (type.getProperty(name) == null && name.endsWith("_id")
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            name = name.substring(0, name.length() - 3);
        }
        if (type.getProperty(name) instanceof EntryProp) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            if (rows != value) {
                rows.clear();
                rows.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        // Any name, even one the type lacks, is stored here, where the platform throws for a
        // property that is not in the type.
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = type.getProperty(name) instanceof BasedataProp ? refId(values.get(name)) : get(name);
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object rows = values.get(name);
        if (rows == null) {
            rows = new DynamicObjectCollection(((EntryProp) type.getProperty(name)).getItemType(), this);
            values.put(name, rows);
        }
        return (DynamicObjectCollection) rows;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    private static Object refId(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
