/*
 * Registers jobs that call the platform helpers directly: general-ledger resolution, query
 * permission, the condition designer's filter columns, record merge, deserialization, schema
 * import and external bill ids. Each job turns its string arguments into the helper's inputs and
 * returns the helper's answer, or a map of several answers, for Example to print. Records are
 * shown through a local values method that, unlike Example's, also expands referenced records.
 */
package kd.data.idi.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.data.GeneralLedger;
import kd.data.idi.export.DynamicExImport;
import kd.data.idi.export.DynamicExImportProcessor;
import kd.data.idi.util.CompareColumnHelper;
import kd.data.idi.util.DynamicObjectCopyMergeUtil;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIPermissionHelper;
import kd.data.idi.util.IsomerismBillHelper;
import kd.data.idi.util.MulAccountHelper;
import kd.data.idi.util.SafeSerializationUtils;

/**
 * The jobs of the platform helpers (example/data/helpers.json holds data for them). Each plays the
 * part of the platform code that calls the helper.
 */
class HelperJobs {

    static void register(Map<String, Function<String[], Object>> jobs) {
        // ledger <GeneralLedger JSON> <orgId> [templateNumber] [recognizerNumber]: what a general-ledger decision resolves
        jobs.put("ledger", a -> {
            GeneralLedger ledger = IDIJSONUtils.cast(a[0], GeneralLedger.class);
            Map<String, Object> result = new LinkedHashMap<>();
            // The book type id is resolved once and reused for the account table lookup with the
            // org id from the second argument.
            Long bookTypeId = MulAccountHelper.achieveBookTypeId(ledger);
            result.put("achieveBookTypeId", bookTypeId);
            result.put("achieveAsstactTypeId", MulAccountHelper.achieveAsstactTypeId(ledger));
            result.put("achieveAsstactTypeFlexField", MulAccountHelper.achieveAsstactTypeFlexField(ledger));
            result.put("achieveAccountIds", MulAccountHelper.achieveAccountIds(ledger));
            DynamicObject accountTable = MulAccountHelper.getAccountTable(Long.valueOf(a[1]), bookTypeId);
            // A missing account table prints null; a found one prints its values sorted by name.
            result.put("getAccountTable", accountTable == null ? null : new TreeMap<>(accountTable.getValues()));
            // The optional third and fourth arguments name the template and recognizer, and are
            // passed as null when absent.
            result.put("queryTemplateId", MulAccountHelper.queryTemplateId(0L, a.length > 2 ? a[2] : null, true));
            result.put("queryRecognizerId", MulAccountHelper.queryRecognizerId(0L, a.length > 3 ? a[3] : null));
            return result;
        });
        jobs.put("permission", a -> {
            // An optional second argument sets the current context's user before the check, so the
            // permission is judged for that user.
            if (a.length > 1) {
                RequestContext.get().setUserId(a[1]);
            }
            return IDIPermissionHelper.hasQueryPermission(a[0]);
        });
        jobs.put("filter-columns", a -> {
            // the condition designer lists the fields of the bill and asks the helper for the extra columns
            MainEntityType type = EntityMetadataCache.getDataEntityType(a[0]);
            // The style picks how id columns are made: "field" builds a FilterField, "origin" uses
            // the origin map form, and anything else, "map" by default, uses the compare-type map
            // form.
            String style = a.length > 1 ? a[1] : "map";
            List<CompareType> fieldEqual = CompareColumnHelper.getFieldEqualCompareType();
            // idSet and fieldEqual are shared by all the helper calls of this job, and a null id
            // column adds nothing.
            Set<String> idSet = new HashSet<>();
            List<Map<String, Object>> columns = new ArrayList<>();
            for (EntityType entity : type.getAllEntities().values()) {
                for (IDataEntityProperty property : entity.getProperties()) {
                    // Only field handles give filter fields, and the id and seq properties are
                    // left out.
                    if (!(property instanceof IFieldHandle) || "id".equals(property.getName()) || "seq".equals(property.getName())) {
                        continue;
                    }
                    // Each filter field gives one column; a field whose nearest parent is base
                    // data may add an id column after it.
                    for (FilterField field : ((IFieldHandle) property).createFilterFields(type)) {
                        Map<String, Object> column = field.createFilterColumn();
                        CompareColumnHelper.baseDataTextFieldCompare(field, column);
                        columns.add(column);
                        if (field.getLatestParent() instanceof BasedataProp) {
                            Map<String, Object> idColumn;
                            if ("field".equals(style)) {
                                FilterField idField = CompareColumnHelper.genIdField(field, idSet, type, fieldEqual);
                                idColumn = idField == null ? null : idField.createFilterColumn();
                            } else {
                                idColumn = "origin".equals(style) ? CompareColumnHelper.genIdColumnMapOrigin(field, idSet, type)
                                        : CompareColumnHelper.genIdColumnMap(field, idSet, type, fieldEqual);
                            }
                            if (idColumn != null) {
                                columns.add(idColumn);
                            }
                        }
                    }
                }
            }
            // Entry sequence columns are appended after all fields, and then processPropertyName
            // runs over the whole list with the entity's name.
            columns.addAll(CompareColumnHelper.createEntrySeq(type));
            CompareColumnHelper.processPropertyName(type.getName(), columns);
            return columns;
        });
        jobs.put("merge", a -> {
            // Arguments: source entity and id, target entity and an optional target id; without
            // the target id, the target is a new empty object of the target entity.
            DynamicObject source = BusinessDataServiceHelper.loadSingle(a[1], a[0]);
            DynamicObject target = a.length > 3 ? BusinessDataServiceHelper.loadSingle(a[3], a[2])
                    : BusinessDataServiceHelper.newDynamicObject(a[2]);
            return values(DynamicObjectCopyMergeUtil.mergeDynamicObject(source, target));
        });
        jobs.put("deserialize", a -> {
            try {
                // Any exception, such as the InvalidClassException of a refused class, is returned
                // as text, so the job prints it instead of failing.
                return SafeSerializationUtils.safeDeSerializeFromBase64(a[0]);
            } catch (Exception e) {
                return "refused: " + e;
            }
        });
        jobs.put("import", a -> {
            // the caller's processor: the schemas read from the import file (here the records with
            // the given ids) are saved to the entity named
            DynamicExImportProcessor processor = new DynamicExImportProcessor(Arrays.copyOfRange(a, 1, a.length)) {
                {
                    // This instance initializer runs after the superclass constructor, so it can
                    // read primaryKeyValues and fill dynMaps under "schema" with the loaded
                    // records keyed by primary key.
                    Map<Object, DynamicObject> schemas = new LinkedHashMap<>();
                    for (DynamicObject schema : BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("idi_schema"))) {
                        schemas.put(schema.getPkValue(), schema);
                    }
                    dynMaps.put("schema", schemas);
                }

                @Override
                protected void setExImportList(List<DynamicExImport> exList) {
                    // The entry's key "schema" matches the dynMaps key filled above, and a[0]
                    // names the entity to save to.
                    exList.add(new DynamicExImport("schema", a[0], "智审方案", true));
                }
            };
            try {
                // A RuntimeException from the save is returned as text with its message.
                return processor.executeSave();
            } catch (RuntimeException e) {
                return "failed: " + e.getMessage();
            }
        });
        // The entity searched defaults to idi_isomerismbill when no second argument is given.
        jobs.put("isomerism-bill", a -> IsomerismBillHelper.queryIsomerismBillId(a[0], a.length > 1 ? a[1] : "idi_isomerismbill"));
    }

    /** An object's values, entry rows and referenced records included. */
    private static Map<String, Object> values(DynamicObject obj) {
        // A null reference maps to null and prints as null.
        if (obj == null) {
            return null;
        }
        Map<String, Object> map = new TreeMap<>();
        // Referenced records are expanded recursively and entry rows become lists of value maps;
        // other values stay as they are, sorted by name.
        obj.getValues().forEach((name, value) -> map.put(name, value instanceof DynamicObject ? values((DynamicObject) value)
                : value instanceof DynamicObjectCollection
                ? ((DynamicObjectCollection) value).stream().map(HelperJobs::values).collect(Collectors.toList()) : value));
        return map;
    }
}
