package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in of the platform's simple (single value) property. Its kind, one of text, int, long,
 * decimal, boolean, date, datetime, time and basedata, gives the value's type and default.
 */
public class DynamicSimpleProperty implements IDataEntityProperty {

    private String name;
    private String alias;
    private LocaleString displayName;
    private String kind = "text";

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    /** The value a new object holds. */
    public Object getDefaultValue() {
        // The date, datetime, time and basedata kinds, and any other kind, give null; text gives
        // an empty string, not null.
        switch (kind) {
            case "text":
                return "";
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
