package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.exception.KDBizException;

/**
 * Stand-in of the platform's field handle: a field property that the filter designer turns into
 * filter fields, worked out from the entity metadata.
 */
public interface IFieldHandle {

    /**
     * The filter field at the path fieldName of the entity ("entry.basedata.field"): the steps go
     * through entries and base data, and this property is the last one.
     */
    default FilterField createFilterField(MainEntityType entityType, String fieldName) {
        String[] steps = fieldName.split("\\.");
        DynamicObjectType current = entityType;
        String entityKey = entityType.getName();
        IDataEntityProperty parent = null;
        int first = 0;
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < steps.length; i++) {
            IDataEntityProperty property = i == steps.length - 1 ? (IDataEntityProperty) this : current.getProperty(steps[i]);
            if (property == null) {
                throw new KDBizException(String.format("Entity %s has no field %s.", current.getName(), steps[i]));
            }
            if (property instanceof EntryProp) {
                entityKey = steps[i];
                first = i + 1;
                captions.clear();
                current = ((EntryProp) property).getItemType();
            } else {
                LocaleString caption = property.getDisplayName();
                captions.add(caption == null ? property.getName() : caption.toString());
                if (property instanceof BasedataProp) {
                    current = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
                }
            }
            if (i < steps.length - 1) {
                parent = property;
            }
        }
        FilterField field = new FilterField(entityType, (IDataEntityProperty) this, parent, entityKey, fieldName);
        field.setFieldName(String.join(".", Arrays.asList(steps).subList(first, steps.length)));
        field.setCaption(new LocaleString(String.join(".", captions)));
        return field;
    }

    /**
     * The filter fields of this property in the entity: one, or for base data one for each text
     * field of the referenced entity ("customer.number", "customer.name").
     */
    default List<FilterField> createFilterFields(MainEntityType entityType) {
        String path = pathOf(entityType, (IDataEntityProperty) this);
        if (path == null) {
            return Collections.emptyList();
        }
        List<FilterField> fields = new ArrayList<>();
        if (this instanceof BasedataProp) {
            for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(((BasedataProp) this).getBaseEntityId()).getProperties()) {
                if (property instanceof TextProp) {
                    fields.add(((IFieldHandle) property).createFilterField(entityType, path + "." + property.getName()));
                }
            }
        } else {
            fields.add(createFilterField(entityType, path));
        }
        return fields;
    }

    /** The path of the property in the type and its entries, or null. */
    private static String pathOf(DynamicObjectType type, IDataEntityProperty target) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property == target) {
                return property.getName();
            }
            if (property instanceof EntryProp) {
                String inner = pathOf(((EntryProp) property).getItemType(), target);
                if (inner != null) {
                    return property.getName() + "." + inner;
                }
            }
        }
        return null;
    }
}
