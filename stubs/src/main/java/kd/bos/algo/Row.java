/*
 * Reads one DynamicObject's fields by name; getLong returns null for missing values.
 */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of a row of the platform's DataSet, over a query result row.
 */
public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        return values.getString(name);
    }

    public Long getLong(String name) {
        return values.get(name) == null ? null : values.getLong(name);
    }
}
