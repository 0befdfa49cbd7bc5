/*
 * All four values are fixed at construction and read through getters; there are no setters.
 */
package kd.data.idi.export;

/**
 * 关联导入配置：参与导入的一个实体
 */
public class DynamicExImport {

    /**
     * 系统标识，即{@link DynamicExImportProcessor}中关联数据的键
     */
    private final String key;

    /**
     * 保存的实体标识
     */
    private final String entityName;

    /**
     * 提示名称，保存失败时显示
     */
    private final String tip;

    /**
     * 是否导入
     */
    private final boolean byImport;

    public DynamicExImport(String key, String entityName, String tip, boolean byImport) {
        this.key = key;
        this.entityName = entityName;
        this.tip = tip;
        this.byImport = byImport;
    }

    public String getKey() {
        return key;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTip() {
        return tip;
    }

    /**
     * This accessor has no is or get prefix; it returns the flag exactly as given to the
     * constructor.
     */
    public boolean byImport() {
        return byImport;
    }
}
