package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in of the platform's base-data field: holds the id of a record of another entity.
 */
public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The field x_id holding the referenced record's id, of the kind of that entity's id. */
    public IDataEntityProperty getRefIdProp() {
        IDataEntityProperty id = EntityMetadataCache.getDataEntityType(baseEntityId).getProperty("id");
        return new FieldProp(getName() + "_id", ((DynamicSimpleProperty) id).getKind());
    }
}
