/*
 * Shared helpers for decision executors: they load a bill with only the needed fields, read a
 * value by a dotted property path together with its display name and property, and turn values
 * into display text. getValueAndNameByName walks the path one segment at a time through read. Each
 * read call writes the last property and reference value into the single ValueAndName being
 * filled, so the header, entry and subentry branches all share that holder. tryToString reuses
 * refText and tryToText, so base data, numbers and multilingual text are formatted the same way
 * wherever they are shown.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.SchemaContext;

/**
 * 决策项执行的公共方法：加载单据、按属性路径取值与显示名、格式化显示值
 */
public class ExecutorHelper {

    private static final String USER_ENTITY = "bos_user";

    /**
     * 按主键加载单据，只加载给定的属性
     *
     * @param pk 单据主键
     * @param entityType 单据类型
     * @param props 属性路径，如 field、entry.field
     * @return 单据，不存在时为null
     */
    public static DynamicObject loadObject(Object pk, String entityType, Set<String> props) {
        // With no properties requested, only "id" is loaded, so the call still returns the bill,
        // or null, without other fields.
        String fields = props == null || props.isEmpty() ? "id" : String.join(",", props);
        return BusinessDataServiceHelper.loadSingle(pk, entityType, fields);
    }

    /**
     * 单据编号字段（单据）或编码字段（基础资料），元数据为空或没有时为空字符串
     */
    public static String getBillNoOrNumberField(MainEntityType entityType) {
        String field = null;
        if (entityType instanceof BillEntityType) {
            field = ((BillEntityType) entityType).getBillNo();
        } else if (entityType instanceof BasedataEntityType) {
            field = ((BasedataEntityType) entityType).getNumberProperty();
        }
        // Any other entity type, or a type whose field is not set, falls through to the empty
        // string, which getBillNoOrNumber treats as having no number.
        return field == null ? "" : field;
    }

    /**
     * 单据编号或基础资料编码，没有编号字段时为空字符串
     */
    public static String getBillNoOrNumber(DynamicObject bill) {
        // The metadata is looked up by the bill's own type name, so the field always matches the
        // entity the bill belongs to.
        String field = getBillNoOrNumberField(EntityMetadataCache.getDataEntityType(bill.getDynamicObjectType().getName()));
        if (StringUtils.isEmpty(field)) {
            return "";
        }
        return bill.getString(field);
    }

    /**
     * 方案执行的单据
     */
    public static DynamicObject getSelfBill(SchemaContext context) {
        return context.getSelfBill();
    }

    /**
     * Overload that flattens subentry values into one list instead of grouping them by entry row.
     */
    public static ValueAndName getValueAndNameByName(DynamicObject bill, String propName, boolean refAsText) {
        return getValueAndNameByName(bill, propName, refAsText, false);
    }

    /**
     * 按属性路径取值及显示名。表头字段取其值；分录字段（entry.field）取各行的值列表；
     * 子分录字段（entry.subentry.field）按分录行号取各子分录行的值列表，subEntryAsMap为false时合并为一个列表。
     * 路径中的基础资料可继续取其属性，如 org.name
     *
     * @param bill 单据
     * @param propName 属性路径
     * @param refAsText 基础资料值取其名称（无名称取编码），原对象的主键放在refValue中
     * @param subEntryAsMap 子分录字段的值是否按分录行号分组（LinkedHashMap）
     * @return 值、显示名、属性
     */
    public static ValueAndName getValueAndNameByName(DynamicObject bill, String propName, boolean refAsText,
            boolean subEntryAsMap) {
        // For example, "entry.subentry.amount" splits into three segments; segment 0 decides which
        // branch below is taken.
        String[] names = propName.split("\\.");
        ValueAndName valueAndName = new ValueAndName();
        DynamicObjectType type = bill.getDynamicObjectType();
        IDataEntityProperty first = type.getProperty(names[0]);
        // A path is read row by row only when it continues past an entry property; a bare entry
        // name takes the header branch and returns the collection itself.
        if (first instanceof EntryProp && names.length > 1) {
            DynamicObjectType entryType = ((EntryProp) first).getItemType();
            IDataEntityProperty second = entryType.getProperty(names[1]);
            List<Object> values = new ArrayList<>();
            List<Object> refValues = new ArrayList<>();
            // Subentry case: each entry row's subrows are read from segment 2 onward, values are
            // kept both per row index and in one flat list, and refValues is always flat.
            if (second instanceof EntryProp && names.length > 2) {
                Map<Integer, List<Object>> rowValues = new LinkedHashMap<>();
                int rowIndex = 0;
                for (DynamicObject row : bill.getDynamicObjectCollection(names[0])) {
                    List<Object> subValues = new ArrayList<>();
                    for (DynamicObject subRow : row.getDynamicObjectCollection(names[1])) {
                        subValues.add(read(subRow, names, 2, refAsText, valueAndName));
                        // read overwrites refValue on the shared holder at every call, so it is
                        // copied right after each read.
                        refValues.add(valueAndName.refValue);
                    }
                    // Row indexes count entry rows from 0, and a row with no subrows maps to an
                    // empty list.
                    rowValues.put(rowIndex++, subValues);
                    values.addAll(subValues);
                }
                valueAndName.value = subEntryAsMap ? rowValues : values;
            } else {
                for (DynamicObject row : bill.getDynamicObjectCollection(names[0])) {
                    values.add(read(row, names, 1, refAsText, valueAndName));
                    refValues.add(valueAndName.refValue);
                }
                valueAndName.value = values;
                // With no rows, read never ran and entityProperty is still null, so the entry
                // item's property from metadata is used to keep the display name resolvable.
                if (valueAndName.entityProperty == null) {
                    valueAndName.entityProperty = second;
                }
            }
            valueAndName.refValue = refValues;
        } else {
            valueAndName.value = read(bill, names, 0, refAsText, valueAndName);
        }
        IDataEntityProperty property = valueAndName.entityProperty;
        // user is true only when the final property is base data of the bos_user entity.
        valueAndName.user = property instanceof BasedataProp && USER_ENTITY.equals(((BasedataProp) property).getBaseEntityId());
        LocaleString displayName = property == null ? null : property.getDisplayName();
        // Falls back to the raw path when there is no property or its display name is empty in the
        // current language.
        valueAndName.name = displayName == null || StringUtils.isEmpty(displayName.getLocaleValue())
                ? propName : displayName.getLocaleValue();
        return valueAndName;
    }

    /**
     * 从对象的第index段起按路径取值，记下最后一段的属性与引用值
     */
    private static Object read(DynamicObject obj, String[] names, int index, boolean refAsText, ValueAndName valueAndName) {
        // The property is recorded before recursing, so after the walk entityProperty holds the
        // deepest segment that exists; a missing segment leaves the previous property in place.
        IDataEntityProperty property = obj.getDynamicObjectType().getProperty(names[index]);
        if (property != null) {
            valueAndName.entityProperty = property;
        }
        Object value = property == null ? null : obj.get(names[index]);
        // Intermediate segments can only be walked into when they hold base data; any other value,
        // including null, ends the walk with null.
        if (index < names.length - 1) {
            return value instanceof DynamicObject ? read((DynamicObject) value, names, index + 1, refAsText, valueAndName) : null;
        }
        if (value instanceof DynamicObject) {
            valueAndName.refValue = ((DynamicObject) value).getPkValue();
            // For example, path "org.name" returns the name text, while path "org" with refAsText
            // returns org's name and puts org's primary key in refValue.
            return refAsText ? refText((DynamicObject) value) : value;
        }
        valueAndName.refValue = value;
        return value;
    }

    private static String refText(DynamicObject ref) {
        // Name is preferred over number, each used only when the property exists and holds a
        // value; otherwise the primary key is shown as text.
        for (String field : new String[]{"name", "number"}) {
            if (ref.getDynamicObjectType().getProperty(field) != null && ref.get(field) != null) {
                return tryToText(ref.get(field));
            }
        }
        return String.valueOf(ref.getPkValue());
    }

    /**
     * 值的显示文本：基础资料取名称，日期按字段类型格式化，数值去掉末尾的0，多语言文本取当前语言
     *
     * @param bill 单据
     * @param row 值所在的单据或分录行
     * @param value 值
     * @param property 值的属性
     * @return 显示值，值为null时为null
     */
    public static Object tryToString(DynamicObject bill, DynamicObject row, Object value, IDataEntityProperty property) {
        if (value instanceof Date) {
            // The pattern follows the property type: a date prop gives date only, a time prop
            // gives time only, and anything else gives date and time.
            String pattern = property instanceof DateProp ? "yyyy-MM-dd"
                    : property instanceof TimeProp ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
            return new SimpleDateFormat(pattern).format((Date) value);
        }
        if (value instanceof DynamicObject) {
            return refText((DynamicObject) value);
        }
        // Any other value, including null, is returned unchanged.
        return value instanceof BigDecimal || value instanceof LocaleString ? tryToText(value) : value;
    }

    private static String tryToText(Object value) {
        if (value instanceof BigDecimal) {
            // For example, 12.500 becomes "12.5" and 1E+2 becomes "100", never scientific
            // notation.
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return String.valueOf(value);
    }

    /**
     * 按属性路径取到的值、显示名和属性
     */
    public static class ValueAndName {

        private Object value;

        private String name;

        /**
         * Property of the last path segment that was read; for an entry path with no rows, the
         * entry item's property.
         */
        private IDataEntityProperty entityProperty;

        private boolean user;

        /**
         * Raw value, or the primary key of base data, from the last read; entry paths replace it
         * with the per-row list.
         */
        private Object refValue;

        /**
         * 值：表头为值，分录为各行值的列表，子分录按参数为列表或按分录行号分组的LinkedHashMap
         */
        public Object getValue() {
            return value;
        }

        /**
         * 属性的显示名，没有时为属性路径
         */
        public String getName() {
            return name;
        }

        public IDataEntityProperty getEntityProperty() {
            return entityProperty;
        }

        /**
         * 是否为人员基础资料
         */
        public boolean isUser() {
            return user;
        }

        /**
         * 引用值：基础资料为其主键，其他为原值；分录为各行的列表
         */
        public Object getRefValue() {
            return refValue;
        }
    }
}
