package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Stand-in of the platform's type of a DynamicObject: a name and its properties.
 */
public class DynamicObjectType {

    private String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataEntityPropertyCollection getProperties() {
        // A new copy is built on each call, so adding to it leaves the type unchanged.
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(IDataEntityProperty property) {
        // A second property with the same name replaces the first one in place.
        properties.put(property.getName(), property);
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
