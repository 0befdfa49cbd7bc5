package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

/**
 * Stand-in of the platform's entry (row collection) property.
 */
public class EntryProp implements IDataEntityProperty {

    private final String name;
    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return itemType.getDisplayName();
    }

    public EntityType getItemType() {
        return itemType;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).getDynamicObjectCollection(name);
    }
}
