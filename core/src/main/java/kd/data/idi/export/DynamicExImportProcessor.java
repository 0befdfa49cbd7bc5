/*
 * Saves the related bill data held for each import configuration through the platform "save"
 * operation. The constructor stores the primary key values and calls init, which hands
 * exImportList to the subclass's setExImportList to fill. The data to save is read from dynMaps,
 * keyed by each configuration's key. executeSave walks the configurations in list order, resets
 * version fields on the objects and returns the result of the first configuration that is marked
 * for import and has data, so later configurations are not reached in that call.
 */
package kd.data.idi.export;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * <p>
 * 动态关联导入处理器
 */
public abstract class DynamicExImportProcessor {


    /**
     * 存储结构的关联数据，key 为{@link DynamicExImport}的系统标识，值为对应单据的动态对象集合
     */
    protected final Map<String, Map<Object, DynamicObject>> dynMaps = new LinkedHashMap<>();
    /**
     * Filled once by the subclass during construction, and its order sets which configuration
     * executeSave reaches first.
     */
    protected final List<DynamicExImport> exImportList = new ArrayList<>();
    /**
     * Kept as given, with no copy and no null check.
     */
    protected final Object[] primaryKeyValues;


    /**
     * 由子类填充关联导入配置
     *
     * @param exList 配置关联的list
     */
    protected abstract void setExImportList(List<DynamicExImport> exList);

    /**
     * init runs inside this constructor, so the configuration list is filled before any other
     * method can be called.
     */
    public DynamicExImportProcessor(Object[] primaryKeyValues) {
        this.primaryKeyValues = primaryKeyValues;
        init();
    }

    protected final void init() {
        setExImportList(this.exImportList);
    }

    public OperationResult executeSave() {
        for (DynamicExImport exImport : exImportList) {
            try {
                if (!exImport.byImport()) {
                    continue;
                }
                Map<Object, DynamicObject> objectMap = dynMaps.get(exImport.getKey());
                if (objectMap == null) {
                    continue;
                }
                final Collection<DynamicObject> values = objectMap.values();
                //重置单据数据
                for (DynamicObject value : values) {
                    // Every object's version tracking is reset to -1 for both counters and null
                    // for the current version before it is handed to the save operation.
                    value.set("maxversion", -1);
                    value.set("executeversion", -1);
                    value.set("currentversion", null);
                }
                // Returns at once, so only this configuration's objects are saved in this call.
                return OperationServiceHelper.executeOperate("save", exImport.getEntityName(), values.toArray(new DynamicObject[0]), OperateOption.create());
            } catch (Exception ex) {
                SchemaExecutorLogger.error("import schema save error", ex);
                // The cause is logged first, then rethrown as a business exception whose text
                // combines the configuration's tip and the original message.
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s:保存数据失败，%2$s。", "DynamicExImportProcessor_0", "data-idi-core", new Object[0]), exImport.getTip(), ex.getMessage()));
            }
        }
        // An empty result comes back when no configuration is marked for import or none has data
        // in dynMaps.
        return new OperationResult();
    }


}
