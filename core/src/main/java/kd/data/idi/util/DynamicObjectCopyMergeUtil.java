/*
 * Copies the data of one DynamicObject onto another in place, matching properties by name and
 * recursing into entry collections row by row. Properties the target type lacks are ignored. Entry
 * rows are matched by index; missing target rows are created and surplus ones removed, so each
 * entry ends with the source's row count.
 */
package kd.data.idi.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectCopyMergeUtil {
    public static DynamicObject mergeDynamicObject(DynamicObject sourceObj, DynamicObject targetObj) {
        // If either side is null, nothing is copied and the target, which may be null, is
        // returned.
        if (sourceObj == null || targetObj == null) {
            return targetObj;
        }

        DynamicObjectType sourceObjDataEntityType = sourceObj.getDynamicObjectType();
        DataEntityPropertyCollection properties = sourceObjDataEntityType.getProperties();

        DynamicObjectType targetObjDataEntityType = targetObj.getDynamicObjectType();

        // Iteration is driven by the source type's properties, so properties that exist only on
        // the target keep their current values.
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) property;
                DynamicObjectCollection sourceEntryData = sourceObj.getDynamicObjectCollection(entryProp);
                if (targetObjDataEntityType.getProperty(propertyName) == null) {
                    continue;
                }
                DynamicObjectCollection targetEntryData = targetObj.getDynamicObjectCollection(propertyName);

                int sourceSize = sourceEntryData.size();
                int targetSize = targetEntryData.size();

                // Source row i merges into target row i. When the target runs out of rows, addNew
                // appends a blank row and that row is filled by recursion.
                for (int entryIndex = 0; entryIndex < sourceSize; entryIndex++) {
                    DynamicObject sourceRowData = sourceEntryData.get(entryIndex);
                    if (entryIndex >= targetSize) {
                        DynamicObject targetRowData = targetEntryData.addNew();
                        mergeDynamicObject(sourceRowData, targetRowData);
                    } else {
                        DynamicObject targetRowData = targetEntryData.get(entryIndex);
                        mergeDynamicObject(sourceRowData, targetRowData);
                    }
                }

                if (sourceSize < targetSize) {
                    // Surplus rows are removed from the last index down, so the indices still to
                    // be removed do not shift. For example, a source with 2 rows and a target with
                    // 4 removes index 3 and then index 2.
                    for (int entryIndex = targetSize - 1; entryIndex >= sourceSize; entryIndex--) {
                        targetEntryData.remove(entryIndex);
                    }
                }
                targetObj.set(propertyName, targetEntryData);
            } else {
                // Plain values are read from the source through the property and written by name,
                // so the target's own property of that name receives the value.
                Object value = property.getValue(sourceObj);
                if (targetObjDataEntityType.getProperty(propertyName) != null) {
                    targetObj.set(propertyName, value);
                }
            }
        }

        return targetObj;
    }
}
