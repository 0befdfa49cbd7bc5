package kd.bos.entity.filter;

import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

/**
 * Stand-in of the platform's filter field: one column of the filter designer, a field of the
 * entity reached by a path through entries and base data (see IFieldHandle). fieldName is the path
 * inside the entity or entry holding it (entityKey), fullFieldName the whole path, the caption the
 * display names along it joined with ".", latestParent the property before the last step.
 */
public class FilterField {

    private final IDataEntityProperty srcFieldProp;
    private final IDataEntityProperty latestParent;
    private final String entityKey;
    private String fullFieldName;
    private String fieldName;
    private LocaleString caption;
    private String compareGroupID;
    private List<CompareType> compareTypes;

    public FilterField(MainEntityType entityType, IDataEntityProperty srcFieldProp, IDataEntityProperty latestParent,
                       String entityKey, String fullFieldName) {
        this.srcFieldProp = srcFieldProp;
        this.latestParent = latestParent;
        this.entityKey = entityKey;
        this.fullFieldName = fullFieldName;
        this.fieldName = fullFieldName;
        this.compareGroupID = srcFieldProp instanceof FieldProp ? ((FieldProp) srcFieldProp).getCompareGroupID() : null;
    }

    /** The SQL type (java.sql.Types) of the field's column. */
    public int getFieldType() {
        String kind = srcFieldProp instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) srcFieldProp).getKind() : "text";
        switch (kind) {
            case "int":
                return Types.INTEGER;
            case "long":
            case "basedata":
                return Types.BIGINT;
            case "decimal":
                return Types.DECIMAL;
            case "boolean":
                return Types.BOOLEAN;
            case "date":
                return Types.DATE;
            case "datetime":
                return Types.TIMESTAMP;
            case "time":
                return Types.TIME;
            default:
                return Types.NVARCHAR;
        }
    }

    /**
     * The column the designer shows: entryEntity, fieldName, fieldCaption, type (a field of base
     * data is shown as "basedata"), compareGroupID and compareTypes.
     */
    public Map<String, Object> createFilterColumn() {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("entryEntity", entityKey);
        column.put("fieldName", fieldName);
        column.put("fieldCaption", caption == null ? null : caption.toString());
        column.put("type", latestParent instanceof BasedataProp ? "basedata"
                : srcFieldProp instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) srcFieldProp).getKind() : null);
        column.put("compareGroupID", compareGroupID);
        column.put("compareTypes", compareTypes);
        return column;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public IDataEntityProperty getLatestParent() {
        return latestParent;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setCompareGroupID(String compareGroupID) {
        this.compareGroupID = compareGroupID;
    }

    public void setCompareTypes(List<CompareType> compareTypes) {
        this.compareTypes = compareTypes;
    }
}
