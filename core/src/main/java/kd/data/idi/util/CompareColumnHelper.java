/*
 * Static helpers that turn entity filter fields into the column maps or FilterField objects a
 * filter panel uses. The id-column builders take a field such as "customer.name", cut the last
 * segment, and emit one id column per referenced base-data object. The caller passes a Set that is
 * shared across calls so that duplicates are dropped. getFieldEqualCompareType supplies the
 * compare types for those id columns. The entry-sequence builders add a "seq" field for each entry
 * entity. processPropertyName then qualifies column names with their entry key.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;

public class CompareColumnHelper {

    /**
     * Changes the map in place, and only for the matching field type; every other column is left
     * as it was.
     */
    public static void baseDataTextFieldCompare(FilterField filterField, Map<String, Object> filterColumn) {
        if (filterField.getFieldType() == -9) {
            //判断字段类型是否为-9，如果是，修改字段类型
            filterColumn.put("type", "text");
        }
    }


    /**
     * Returns a list that holds only the field-equal compare type, or an empty list if the common
     * set has none. The genIdColumnMap and genIdField methods attach it to the id columns they
     * build.
     */
    public static List<CompareType> getFieldEqualCompareType() {
        // Both flags are true and no custom compare types are passed, so the list comes from the
        // platform's common defaults; entries are then removed through the iterator to avoid a
        // ConcurrentModificationException.
        List<CompareType> commonCompareTypes = EntityTypeUtil.setCompareTypes(Collections.emptyList(), true, true);
        Iterator<CompareType> compareTypeIterator = commonCompareTypes.iterator();
        while (compareTypeIterator.hasNext()) {
            CompareType next = compareTypeIterator.next();
            String compareTypeId = next.getId();
            if (!compareTypeId.equals(CompareTypeEnum.FIELDEQUAL.getId())) {
                compareTypeIterator.remove();
            }
        }

        return commonCompareTypes;
    }

    /**
     * 生成基础资料id字段，只能与基础资料字段一起使用
     */
    public static Map<String, Object> genIdColumnMap(FilterField filterField,
                                                     Set<String> idSet,
                                                     MainEntityType entityType,
                                                     List<CompareType> fieldEqualCompareType) {
        // Builds a filter column for the id of the base-data object that this field reads through.
        // For example, fieldName "customer.name" with caption "Customer.Name" gives key
        // "customer_id" and caption "Customer". A name with no dot returns null, as does a key
        // that idSet already holds. A second field of the same base data, such as
        // "customer.number", therefore adds no second id column.
        String fullFieldName = filterField.getFieldName();
        String caption = filterField.getCaption().toString();
        if (StringUtils.isBlank(fullFieldName)) {
            return null;
        }

        String key = null;

        if (fullFieldName.indexOf('.') > -1) {
            key = fullFieldName.substring(0, fullFieldName.lastIndexOf('.'));
            // This assumes the caption has a dot wherever the field name does; lastIndexOf
            // returning -1 would make substring throw.
            caption = caption.substring(0, caption.lastIndexOf('.'));
        }

        if (key == null) {
            return null;
        } else {
            key = key + "_id";

        }


        // Set.add returns false for a key seen before, which is how idSet removes duplicates
        // across calls.
        if (!idSet.add(key)) {
            return null;
        }

        // The cast assumes the field's nearest parent property is a base-data property, as the
        // Javadoc requires.
        BasedataProp basedataProp = (BasedataProp) filterField.getLatestParent();
        //拿到基础资料引用实体属性
        IDataEntityProperty prop = basedataProp.getRefIdProp();
        if (prop instanceof IFieldHandle) {
            // The column's type and settings come from the referenced id property, but its name,
            // caption and entry key are then overwritten with the values derived from the source
            // field.
            FilterField idFilterField = ((IFieldHandle) prop).createFilterField(entityType, prop.getName());
            Map<String, Object> idColumn = idFilterField.createFilterColumn();
            idColumn.put("entryEntity", filterField.getEntityKey());
            idColumn.put("fieldName", key);
            idColumn.put("fieldCaption", caption);
            // Group "9" together with the field-equal-only compare list makes the column offer
            // just field-to-field equality.
            idColumn.put("compareGroupID", "9");
            idColumn.put("compareTypes", fieldEqualCompareType);
            return idColumn;
        }
        return null;
    }

    /**
     * 生成基础资料id字段，只能与基础资料字段一起使用
     */
    public static Map<String, Object> genIdColumnMapOrigin(FilterField filterField,
                                                           Set<String> idSet,
                                                           MainEntityType entityType) {
        // Same flow as genIdColumnMap, but the key is joined with ".id" rather than "_id", so
        // "customer.name" gives "customer.id". The compare group and compare types of the
        // generated column are not changed. A key of "customer.id" and one of "customer_id" are
        // separate entries in idSet.
        String fullFieldName = filterField.getFieldName();
        String caption = filterField.getCaption().toString();
        if (StringUtils.isBlank(fullFieldName)) {
            return null;
        }

        String key = null;

        if (fullFieldName.indexOf('.') > -1) {
            key = fullFieldName.substring(0, fullFieldName.lastIndexOf('.'));
            caption = caption.substring(0, caption.lastIndexOf('.'));
        }

        if (key == null) {
            return null;
        } else {
            key = key + ".id";
        }


        if (!idSet.add(key)) {
            return null;
        }

        BasedataProp basedataProp = (BasedataProp) filterField.getLatestParent();
        //拿到基础资料引用实体属性
        IDataEntityProperty prop = basedataProp.getRefIdProp();
        if (prop instanceof IFieldHandle) {
            FilterField idFilterField = ((IFieldHandle) prop).createFilterField(entityType, prop.getName());
            Map<String, Object> idColumn = idFilterField.createFilterColumn();
            idColumn.put("entryEntity", filterField.getEntityKey());
            idColumn.put("fieldName", key);
            idColumn.put("fieldCaption", caption);
            return idColumn;
        }
        return null;
    }

    /**
     * 生成基础资料id字段，只能与基础资料字段一起使用
     */
    public static FilterField genIdField(FilterField filterField,
                                         Set<String> idSet,
                                         MainEntityType entityType,
                                         List<CompareType> fieldEqualCompareType) {

        // Returns a FilterField rather than a column map. Both names are trimmed: fieldName
        // "customer.name" becomes key "customer_id", and the full name, for example
        // "entry.customer.name", becomes "entry.customer_id". Dedup in idSet is keyed on the short
        // name only.
        String fieldName = filterField.getFieldName();
        String fullFieldName = filterField.getFullFieldName();

        String caption = filterField.getCaption().toString();
        if (StringUtils.isBlank(fullFieldName)) {
            return null;
        }

        String key = null;

        // The dot test reads fieldName, while the blank check above reads fullFieldName.
        if (fieldName.indexOf('.') > -1) {
            key = fieldName.substring(0, fieldName.lastIndexOf('.'));
            fullFieldName = fullFieldName.substring(0, fullFieldName.lastIndexOf('.'));
            caption = caption.substring(0, caption.lastIndexOf('.'));
        }

        if (key == null) {
            return null;
        } else {
            key = key + "_id";
            fullFieldName = fullFieldName + "_id";

        }


        if (!idSet.add(key)) {
            return null;
        }

        BasedataProp basedataProp = (BasedataProp) filterField.getLatestParent();
        //拿到基础资料引用实体属性
        IDataEntityProperty prop = basedataProp.getRefIdProp();
        // The referenced id property only decides whether a field is built. The new FilterField
        // wraps the source field's property and gets its identity from the setters below.
        if (prop instanceof IFieldHandle) {
            FilterField idFilterField = new FilterField(entityType, filterField.getSrcFieldProp(), null, null, null);
            idFilterField.setCaption(new LocaleString(caption));
            idFilterField.setFieldName(key);
            idFilterField.setFullFieldName(fullFieldName);
            idFilterField.setCompareGroupID("9");
            idFilterField.setCompareTypes(fieldEqualCompareType);
            return idFilterField;
        }
        return null;
    }


    /**
     * Turns each field from createEntrySeqField into a column map, in the same order.
     */
    public static List<Map<String, Object>> createEntrySeq(MainEntityType entityType) {
        List<FilterField> filterFields = createEntrySeqField(entityType);

        List<Map<String, Object>> list = new ArrayList<>(filterFields.size());

        for (FilterField filterField : filterFields) {
            list.add(filterField.createFilterColumn());
        }
        return list;
    }


    /**
     * Collects the "seq" filter fields of each entry entity of the bill. The map key that equals
     * the bill's own name is the main entity and is skipped, and sub-entries are skipped too, so
     * only first-level entries give a row-sequence field.
     */
    public static List<FilterField> createEntrySeqField(MainEntityType entityType) {
        String billType = entityType.getName();

        List<FilterField> list = new ArrayList<>(16);

        //要返回该实体所有实体集合，key是引用名，value是实体类型数据结构
        Map<String, EntityType> entityMap = entityType.getAllEntities();
        //遍历实体
        for (Map.Entry<String, EntityType> entry : entityMap.entrySet()) {

            String key = entry.getKey();
            EntityType entryEntity = entry.getValue();
            if (key.equals(billType)) {
                continue;
            }

            if (entryEntity instanceof SubEntryType) {
                continue;
            }

            IDataEntityProperty seqProp = entryEntity.getProperty("seq");
            if (seqProp == null) {
                continue;
            }
            // An entry's "seq" property is assumed to implement IFieldHandle; the cast throws if
            // it does not.
            IFieldHandle seqField = (IFieldHandle) seqProp;

            // The filter fields are built against the main entity type, so their names are
            // resolved from the bill root.
            List<FilterField> seqFields = seqField.createFilterFields(entityType);
            list.addAll(seqFields);
        }

        return list;
    }

    /**
     * Rewrites each column's fieldName in place. When the column belongs to an entry other than
     * entityNumber, the name is prefixed with that entry key, so "qty" in entry "items" becomes
     * "items.qty". Columns with no entry, or with the main entity as their entry, keep their name
     * unchanged.
     */
    public static void processPropertyName(String entityNumber, List<Map<String, Object>> fieldColumn) {

        for (Map<String, Object> map : fieldColumn) {
            String entryEntity = (String) map.get("entryEntity");
            String fieldName = (String) map.get("fieldName");

            String value = fieldName;

            if (kd.bos.util.StringUtils.isNotEmpty(entryEntity) && !entityNumber.equals(entryEntity)) {
                value = entryEntity + "." + fieldName;
            }

            map.put("fieldName", value);
        }

    }

}
