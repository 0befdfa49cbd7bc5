package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in of the platform's property of an entity.
 */
public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    /** The value of this property on the given DynamicObject. */
    Object getValue(Object dataEntity);
}
