/*
 * Finds the rule schemas stored in idi_schema for a business object and decides which of them have
 * a start condition the object satisfies. findSchema builds one query that returns unversioned
 * schemas directly and, for versioned masters, the row of their executing version, with the
 * master's enable flag copied onto it. The match methods pick the filters, check the license, and
 * hand the rows to the four-argument matchCore, which parses each rule_tag JSON into a Schema and
 * collects the referenced properties. It may reload the object, then asks the list-based
 * matchCore, which runs one generated script of if-blocks that records the index of each matching
 * schema. When nothing can run, a status is set on a SchemaResult and, if an ExecuteParam was
 * given, saved as a result record.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.LicenseChecker;
import kd.data.idi.util.SchemaExeResultHelper;

public class SchemaSearcher {

    /**
     * Sort order of the final schema query; the four-argument matchCore returns the first
     * surviving schema, so this order decides which schema wins within a group.
     */
    private static final String orderByFields = "order,ispreset,createtime";
    /**
     * Optional execution context; when it is null (no-argument constructor),
     * createSchemaResultRecord writes nothing.
     */
    private ExecuteParam ep;

    public SchemaSearcher() {
    }

    public SchemaSearcher(ExecuteParam ep) {
        this.ep = ep;
    }

    /**
     * Returns null for a null or empty filter list. The caller's list is modified: two version
     * conditions are appended to it and its first filter becomes the root of the combined
     * condition.
     */
    public DynamicObjectCollection findSchema(List<QFilter> filters) {
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        // Copy taken before the negative-version conditions are appended, so the master query
        // below keeps only the caller's criteria plus the master conditions.
        List<QFilter> srcFilter = new ArrayList<>(10);
        for (QFilter filter : filters) {
            srcFilter.add(filter);
        }
        // The direct branch only admits rows whose executeversion and maxversion are both
        // negative, i.e. schemas taken as stored.
        filters.add(new QFilter("executeversion", "<", 0));
        filters.add(new QFilter("maxversion", "<", 0));
        // versioned master records; their executing versions are added to the query below
        srcFilter.add(new QFilter("executeversion", "=", 0));
        srcFilter.add(new QFilter("maxversion", ">", 0));
        QFilter totalFilter = null;
        Map<Long, String> enableMap = new HashMap<>(10);
        // Each master row adds a branch selecting its executing version: for a master with id 100
        // and maxversion 3, the branch is masterid = 100 and executeversion = 3.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("SchemaSearcher.findSchema", "idi_schema",
                "id,enable,masterid,maxversion", srcFilter.toArray(new QFilter[]{}), "")) {
            for (Row row : dataSet) {
                Long schemaId = row.getLong("id");
                QFilter masterIdFilter = new QFilter("masterid", "=", schemaId);
                QFilter executeVersionFilter = new QFilter("executeversion", "=", row.get("maxversion"));
                QFilter comboFilter = masterIdFilter.and(executeVersionFilter);
                if (totalFilter == null) {
                    totalFilter = comboFilter;
                } else {
                    totalFilter.or(comboFilter);
                }
                // Remembers the master's enable value by its id, so the version row found through
                // masterid can inherit it below.
                enableMap.put(schemaId, row.getString("enable"));
            }
        }
        // All caller criteria, including the two negative-version conditions, are ANDed onto the
        // first filter.
        QFilter originalFilter = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            originalFilter.and(filters.get(i));
        }

        // Final condition: (caller criteria and unversioned) or (any master's executing version);
        // without masters only the first part is used.
        if (totalFilter != null) {
            originalFilter.or(totalFilter);
        }
        DynamicObjectCollection schemaObjList = QueryServiceHelper.query("idi_schema",
                "id,number,masterid,name,rule_tag,enable",
                new QFilter[]{originalFilter}, orderByFields);
        if (CollectionUtils.isNotEmpty(schemaObjList)) {
            for (DynamicObject dynamicObject : schemaObjList) {
                long mainDataId = dynamicObject.getLong("masterid");
                String enable = enableMap.get(mainDataId);
                // Rows whose masterid has no entry, such as unversioned schemas, keep their own
                // enable value.
                if (enable != null) {
                    dynamicObject.set("enable", enable);
                }
            }
        }
        return schemaObjList;
    }


    /**
     * Returns every enabled schema for the object's entity type, parsed from rule_tag, without
     * evaluating start conditions; a null object or no rows gives an empty list.
     */
    public List<Schema> findByBillAll(DynamicObject bizObj) {
        if (bizObj == null) {
            return Collections.emptyList();
        }
        String billType = bizObj.getDataEntityType().getName();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("sourceentitynumber", "=", billType));
        // This condition is also copied into the master query, so only enabled masters contribute
        // their executing versions.
        filters.add(new QFilter("enable", "=", '1'));

        DynamicObjectCollection schemaObjClos = findSchema(filters);

        if (CollectionUtils.isNotEmpty(schemaObjClos)) {
            List<Schema> schemaList = new ArrayList<>(schemaObjClos.size());
            for (DynamicObject schemaObj : schemaObjClos) {
                Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"),
                        Schema.class);
                schema.setNumber(schemaObj.getString("number"));
                schema.setName(schemaObj.getString("name"));
                schema.setId(schemaObj.getLong("id"));
                schemaList.add(schema);
            }
            return schemaList;
        }
        return Collections.emptyList();
    }

    /**
     * Gathers the properties referenced by all start conditions, reloads the object by primary key
     * with just those properties, and returns every schema whose condition holds, in the order the
     * list-based matchCore produces.
     */
    public List<Schema> matchAll(DynamicObject bizObj) {
        List<Schema> schemaList = findByBillAll(bizObj);
        if (schemaList != null && !schemaList.isEmpty()) {
            String billType = bizObj.getDataEntityType().getName();
            Set<String> propSet = new HashSet<>();
            for (Schema schema : schemaList) {
                if (schema.getStartCondition() != null) {
                    schema.getStartCondition().extractProperties(propSet, billType, new String[]{billType});
                }
            }
            bizObj = ExecutorHelper.loadObject(bizObj.getPkValue(), billType, propSet);
            return matchCore(bizObj, schemaList, propSet);
        }
        return Collections.emptyList();
    }


    /**
     * Result slot 0 always holds the SchemaResult; slot 1 holds the first matching Schema or null.
     * The license is checked before the schema numbers.
     */
    public Object[] match(DynamicObject bizObj, List<String> schemaNumbers) {
        Object[] result = new Object[]{null, null};

        SchemaResult schemaResult = new SchemaResult();
        result[0] = schemaResult;

        boolean hasLicense = LicenseChecker.checkLicense();
        if (hasLicense) {
            if (schemaNumbers == null || schemaNumbers.isEmpty()) {
                schemaResult.setStatus("empty");//空不需要处理
                createSchemaResultRecord(schemaResult);
                return result;
            }
            List<QFilter> filterList = new ArrayList<>(5);
            filterList.add(new QFilter("number", "in", schemaNumbers));
            DynamicObjectCollection schemaObjList = findSchema(filterList);

            // Reloading is forced, so start conditions are evaluated against stored values rather
            // than the passed object.
            result[1] = matchCore(bizObj, schemaObjList, schemaResult, true);
        } else {
            schemaResult.setStatus("nolicense");
            createSchemaResultRecord(schemaResult);
        }

        return result;
    }


    /**
     * Same flow as the list variant, for a single schema number.
     */
    public Object[] match(DynamicObject bizObj, String schemaNumber) {
        Object[] result = new Object[]{null, null};

        SchemaResult schemaResult = new SchemaResult();
        result[0] = schemaResult;

        boolean hasLicense = LicenseChecker.checkLicense();
        if (hasLicense) {
            if (StringUtils.isEmpty(schemaNumber)) {
                schemaResult.setStatus("empty");//空不需要处理
                createSchemaResultRecord(schemaResult);
                return result;
            }
            List<QFilter> filterList = new ArrayList<>(5);
            filterList.add(new QFilter("number", "=", schemaNumber));
            DynamicObjectCollection schemaObjList = findSchema(filterList);

            result[1] = matchCore(bizObj, schemaObjList, schemaResult, true);
        } else {
            schemaResult.setStatus("nolicense");
            createSchemaResultRecord(schemaResult);
        }

        return result;
    }

    /**
     * Queries every schema for the object's entity type without an enable filter; disabled rows
     * are skipped later in matchCore and lead to the "disable" status if none remain.
     */
    public Object[] match(DynamicObject bizObj, boolean loadBill) {
        Object[] result = new Object[]{null, null};

        SchemaResult schemaResult = new SchemaResult();
        result[0] = schemaResult;

        boolean hasLicense = LicenseChecker.checkLicense();
        if (hasLicense) {
            String billType = bizObj.getDataEntityType().getName();
            List<QFilter> filterList = new ArrayList<>(5);
            filterList.add(new QFilter("sourceentitynumber", "=", billType));
            DynamicObjectCollection schemaObjList = findSchema(filterList);
            result[1] = matchCore(bizObj, schemaObjList, schemaResult, loadBill);
        } else {
            schemaResult.setStatus("nolicense");
            createSchemaResultRecord(schemaResult);
        }
        return result;
    }

    public Object[] match(DynamicObject bizObj) {
        return match(bizObj, true);
    }

    /**
     * 单据控制专用方法
     */
    public Object[] billControlMatch(DynamicObject bizObj) {
        // Passes false, so start conditions are evaluated on the in-memory object as given instead
        // of a reloaded copy.
        return match(bizObj, false);
    }

    /**
     * Resolves to one schema or to a status: "empty" when no rows came back, "disable" when no row
     * is enabled, "nostart" when no enabled schema's start condition holds; each status is also
     * recorded.
     */
    public Schema matchCore(DynamicObject bizObj, DynamicObjectCollection schemaObjList,
                            SchemaResult schemaResult, boolean loadBill) {
        String billType = bizObj.getDataEntityType().getName();

        if (schemaObjList == null || schemaObjList.size() == 0) {
            schemaResult.setStatus("empty");//空不需要处理
            createSchemaResultRecord(schemaResult);
            return null;
        }
        //先根据条件匹配schema，并提取属性到集合中
        Set<String> propSet = new HashSet<>();
        List<Schema> schemaList = new ArrayList<>(schemaObjList.size());
        for (DynamicObject schemaObj : schemaObjList) {
            // Enable is compared as the string "1"; for version rows it is the master's value,
            // copied in findSchema.
            if (!"1".equals(schemaObj.getString("enable"))) {
                continue;
            }
            Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"),
                    Schema.class);
            schema.setNumber(schemaObj.getString("number"));
            schema.setName(schemaObj.getString("name"));
            schema.setId(schemaObj.getLong("id"));
            schemaList.add(schema);

            if (schema.getStartCondition() != null) {
                schema.getStartCondition().extractProperties(propSet, billType, new String[]{billType});
            }
        }
        if (schemaList.size() > 0) {
            if (loadBill) {
                // Reload limited to the properties the start conditions reference, gathered in the
                // loop above.
                bizObj = ExecutorHelper.loadObject(bizObj.getPkValue(), billType, propSet);
            }

            schemaList = matchCore(bizObj, schemaList, propSet);
            if (schemaList.size() > 0) {
                // Matched schemas whose condition evaluated true come before those with no
                // condition, so a conditioned match is preferred.
                return schemaList.get(0);
            } else {
                schemaResult.setStatus("nostart");//启动条件不满足
                createSchemaResultRecord(schemaResult);
            }

        } else {
            schemaResult.setStatus("disable");//禁用不需要处理
            createSchemaResultRecord(schemaResult);
        }

        return null;
    }

    /**
     * Returns the schemas whose start condition holds; a schema without a condition, or with an
     * empty resulting expression, always matches. All conditions run in a single script so the
     * object is evaluated once.
     */
    public List<Schema> matchCore(DynamicObject bizObj, List<Schema> schemaList, Set<String> popSet) {

        //获取表单编号
        DynamicObjectType dt = bizObj.getDynamicObjectType();
        String billType = dt.getName();

        ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
        String[] billTypes = new String[]{billType};

        List<Schema> resultList = new ArrayList<>();
        int len = schemaList.size();
        if (len <= 0) {
            return resultList;
        }

        List<Integer> matchSchemaIndex = new ArrayList<>();

        StringBuilder scriptBuilder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            Schema schema = schemaList.get(i);
            String sourceExpr = schema.getStartCondition() == null ? "" : schema.getStartCondition().getScript();
            // 翻译@Locale.Field脚本
            String localeScript = scriptLocaleFieldHandler.processLocaleField(sourceExpr, billTypes, bizObj);
            // Entry names the original condition refers to; if any of them is empty on the object,
            // the expression is left untransformed rather than rewritten for entry access.
            Set<String> propSet = ScriptUtils.getEntries((MainEntityType) bizObj.getDataEntityType(),
                    sourceExpr,
                    new String[]{billType});
            String expr = localeScript;

            if (CollectionUtils.isNotEmpty(propSet)) {
                boolean isEmptyEntry = false;
                for (String entryName : propSet) {
                    DynamicObjectCollection entryCols = bizObj.getDynamicObjectCollection(entryName);
                    if (CollectionUtils.isEmpty(entryCols)) {
                        isEmptyEntry = true;
                        break;
                    }
                }
                if (!isEmptyEntry) {
                    expr = ScriptUtils.supportEntryProperty(dt, localeScript, 0);
                }
            }

            if (StringUtils.isEmpty(expr)) {
                matchSchemaIndex.add(i);
            } else {
                // For expr "a > 1" at index 2 this yields an if-block that calls matchList.add(2)
                // when the condition holds.
                String ifStm = String.format("if (%s) {\n  matchList.add(%d);\n}\n", expr, i);
                scriptBuilder.append(ifStm);
            }
        }

        if (scriptBuilder.length() > 0) {
            String script = scriptBuilder.toString();
            SchemaExecutorLogger.info(script);
            Map<String, Object> ctx = new HashMap<>();
            // The script sees the object under the entity name plus "_billObj", e.g. "X_billObj"
            // for type X, and reports matches through matchList.
            ctx.put(billType + "_billObj", bizObj);
            List<Integer> matchList = new ArrayList<>();
            ctx.put("matchList", matchList);
            ScriptFormIdHandler.runScript(billType, null, ctx, script);
            if (!matchList.isEmpty()) {
                // Script matches are prepended. With schema 0 unconditioned and schemas 1 and 2
                // conditioned, a match on 2 gives indexes [2, 0].
                matchSchemaIndex.addAll(0, matchList);
            }
        }

        if (!matchSchemaIndex.isEmpty()) {
            List<Schema> newSchemaList = new ArrayList<>(matchSchemaIndex.size());
            for (Integer i : matchSchemaIndex) {
                newSchemaList.add(schemaList.get(i));
            }
            resultList = newSchemaList;
        }

        return resultList;
    }

    /**
     * Only acts in an approval context: deletes the prior record, keyed by the isomerism task id
     * when present, otherwise by workflow and SSC task ids. It then looks up the bill number,
     * saves a new record with the status, and stores its id on the SchemaResult.
     */
    private void createSchemaResultRecord(SchemaResult schemaResult) {
        if (ep == null) {
            return;
        }
        Object billId = ep.getBillId();
        String entityType = ep.getEntityType();
        boolean isApproval = ep.isApproval();
        String isomerismBillId = isApproval ? ep.getIsomerismBillId() : null;
        String isomerismTaskId = isApproval ? ep.getIsomerismTaskId() : null;
        long workflowTaskId = isApproval ? ep.getWorkflowTaskId() : 0;
        long sscTaskId = isApproval ? ep.getSscTaskId() : 0;
        // Outside approval the flag is true; inside, it is true unless the task is an SSC special
        // task.
        boolean ordinary = isApproval ? !ep.isSSCSpecialTask() : true;

        if (isApproval) {
            if (StringUtils.isNotEmpty(isomerismTaskId)) {
                SchemaExeResultHelper.deleteRecord(String.valueOf(billId), entityType, isomerismTaskId);
            } else {
                SchemaExeResultHelper.deleteRecord(String.valueOf(billId), entityType, workflowTaskId, sscTaskId);
            }

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityType);
            // Any entity type that is not basedata is treated as a bill and cast to
            // BillEntityType.
            boolean isBill = !(mainEntityType instanceof BasedataEntityType);
            String field;
            if (isBill) {
                BillEntityType billEntityType = (BillEntityType) mainEntityType;
                String billNoField = billEntityType.getBillNo();
                field = StringUtils.isNotEmpty(billNoField) ? billNoField : "";
            } else {
                BasedataEntityType basedataEntityType = (BasedataEntityType) mainEntityType;
                String numberProp = basedataEntityType.getNumberProperty();
                field = StringUtils.isNotEmpty(numberProp) ? numberProp : "";
            }
            String number = null;
            // With no bill-number or number field the record is saved with a null number and no
            // query is made.
            if (StringUtils.isNotEmpty(field)) {
                DynamicObject billObj = QueryServiceHelper.queryOne(entityType, field,
                        new QFilter[]{new QFilter("id", "=", billId)});
                number = billObj.getString(field);
            }
            DynamicObject schemaResultObj = SchemaExeResultHelper.createSchemaResultObj(0L, billId, number, entityType,
                    ep.getPageId(), isomerismBillId, isomerismTaskId, workflowTaskId, ordinary, sscTaskId);
            schemaResultObj.set("status", schemaResult.getStatus());
            SaveServiceHelper.save(new DynamicObject[]{schemaResultObj});
            // The id is read after saving and stored on the SchemaResult that callers receive in
            // result slot 0.
            schemaResult.setSchemaResultId(schemaResultObj.getLong("id"));
        }

    }
}
