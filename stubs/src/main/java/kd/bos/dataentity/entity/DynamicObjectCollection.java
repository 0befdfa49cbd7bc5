package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in of the platform's list of DynamicObjects: entry rows of a parent, or query results.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;

    /**
     * The parent is dropped here; the platform's collection keeps it.
     */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObject addNew() {
        DynamicObject row = (DynamicObject) type.createInstance();
        add(row);
        return row;
    }
}
