/*
 * Keeps a recognition template's stored attachment-field records in step with an incoming field
 * list, reads those records back as linked field objects, and turns typed fields into a virtual
 * query entity type. processField matches incoming fields to stored rows by full display name and
 * adopts the stored numbers. It then passes the unmatched fields to insertFieldAI and deletes
 * stored rows that no longer appear. insertFieldAI creates the template's field group on first
 * use, inside a transaction named after the template id, and then saves the new rows under
 * hash-derived numbers. queryLcTemplateAndField rebuilds table-to-column parent links from the
 * stored table numbers.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.basedata.StandardBaseDataConfig;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.AttachmentField;

/**
 * @description 附件字段工具类
 */
public class AttachmentFieldHelper {

    /**
     * The result is 'f', then the hex of the display name's hash, then the hex of the template id,
     * with no separator; a hash of 255 and id 16 give "fff10", and a negative hash such as -1
     * gives eight hex digits ("ffffffff"). insertFieldAI handles any number that repeats within a
     * template.
     */
    public static String genFieldNumber(String displayName, Long templateId) {
        String pre = Integer.toHexString(displayName.hashCode());
        String fix = Long.toHexString(templateId);
        return 'f' + pre + fix;
    }

    /**
     * Same scheme as genFieldNumber but prefixed with 't', so a table and a plain field with the
     * same display name and template still get different numbers.
     */
    public static String genTableNumber(String displayName, Long templateId) {
        String pre = Integer.toHexString(displayName.hashCode());
        String fix = Long.toHexString(templateId);
        return 't' + pre + fix;
    }

    /**
     * Returns true only when stored rows were deleted; inserting new fields alone returns false.
     * Two incoming fields with the same full display name make toMap throw IllegalStateException.
     */
    public static boolean processField(List<AttachmentField> fieldList, AITemplate template) {
        // Keyed by full display name because the stored "name" column holds that value, as
        // insertFieldAI writes it.
        Map<String, AttachmentField> fieldSet =
                fieldList.stream().collect(Collectors.toMap(field -> field.getFullDisplayName(), field -> field));
        QFilter templateFilter = new QFilter("aitemplate", "=", template.getId());
        Set<Long> deleteFieldIdSet = new HashSet<>(10);

        // 系统已有的
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AIAttachmentServiceImpl.queryPresetField",
                "idi_attachmentfield", "id,number,name,aitemplate",
                new QFilter[]{templateFilter}, null)) {
            // The dataset is null-checked here, so a null result means no stored rows: nothing is
            // matched and nothing is deleted.
            if (dataSet != null) {
                for (Row row : dataSet) {
                    String storageField = row.getString("name");
                    // A match overwrites the incoming field's name with the stored number, and
                    // that is what later marks it as not new.
                    if (fieldSet.containsKey(storageField)) {
                        AttachmentField attachmentField = fieldSet.get(storageField);
                        // 以系统已有的为准
                        attachmentField.setName(row.getString("number"));
                    } else {
                        // Stored rows with no incoming counterpart are only collected here; they
                        // are deleted after the inserts.
                        deleteFieldIdSet.add(row.getLong("id"));
                    }
                }
            }
        }

        // 新增
        List<AttachmentField> newFieldList = fieldList.stream()
                .filter(field -> field.getName().equals(field.getDisplayName())).collect(Collectors.toList());
        // A field counts as new when its name still equals its display name, meaning the loop
        // above did not overwrite it. The names of all other fields seed repeatSet so that
        // generated numbers avoid them.
        Set<String> repeatSet = fieldList.stream().filter(field -> !field.getName().equals(field.getDisplayName()))
                .map(AttachmentField::getName).collect(Collectors.toSet());
        // Inserts run before the delete and in their own transaction, so a failed insert throws
        // before any stored row is removed.
        insertFieldAI(newFieldList, template, repeatSet);

        // 删除
        if (!deleteFieldIdSet.isEmpty()) {
            DeleteServiceHelper
                    .delete(EntityMetadataCache.getDataEntityType("idi_attachmentfield"), deleteFieldIdSet.toArray());
            return true;
        }
        return false;
    }

    /**
     * Precondition: a table field must come before its columns in fieldList. Each field's name is
     * overwritten with its generated number, and repeatSet is mutated. A null or empty list does
     * nothing.
     */
    public static void insertFieldAI(List<AttachmentField> fieldList, AITemplate template, Set<String> repeatSet) {
        if (fieldList == null || fieldList.isEmpty()) {
            return;
        }
        // Any existing field row of the template supplies the group, so all fields of one template
        // share a single group; a group is created only when the template has no fields yet.
        DynamicObject fieldDyn = QueryServiceHelper.queryOne("idi_attachmentfield",
                "group", new QFilter[]{new QFilter("aitemplate", "=", template.getId())});
        // The transaction handle is named by the template id, and the catch below marks it for
        // rollback on any failure.
        try (TXHandle txHandle = TX.required(String.valueOf(template.getId()))) {
            try {
                Object groupId;
                if (fieldDyn == null) {
                    // 分组不存在 新增
                    DynamicObject root = QueryServiceHelper.queryOne("idi_fieldgroup", "id,number,name,isleaf,level",
                            new QFilter[]{new QFilter("number", "=", "ai")});
                    // The root group with number "ai" must already exist; without it no group can
                    // be parented and the whole insert fails.
                    if (root == null) {
                        throw new KDBizException(ResManager.loadKDString("缺少视觉识别服务分组", "AttachmentFieldHelper_0", "data-idi-core"));
                    }
                    // The new group hangs under the root. With root number "ai", level 1 and
                    // template number "T01", it gets longnumber "ai.T01" and level 2, and it is a
                    // leaf.
                    DynamicObject group = BusinessDataServiceHelper.newDynamicObject("idi_fieldgroup");
                    group.set("number", template.getNumber());
                    group.set("name", template.getName());
                    group.set("enable", "1");
                    group.set("status", "C");
                    group.set("creator", RequestContext.get().getCurrUserId());
                    group.set("createtime", new Date());
                    group.set("parent_id", root.getLong("id"));
                    group.set("longnumber", root.getString("number") + '.' + template.getNumber());
                    group.set("fullname", root.getString("name") + '.' + template.getName());
                    group.set("level", root.getInt("level") + 1);
                    group.set("isleaf", true);
                    SaveServiceHelper.save(new DynamicObject[]{group});
                    // The primary key is read after saving because it is the value the field rows
                    // store in group_id.
                    groupId = group.getPkValue();
                } else {
                    groupId = fieldDyn.getLong("group");
                }
                DynamicObject[] fields = new DynamicObject[fieldList.size()];
                int index = 0;
                for (AttachmentField attachmentField : fieldList) {
                    DynamicObject fieldObj = BusinessDataServiceHelper.newDynamicObject("idi_attachmentfield");
                    // Both number kinds hash the full display name, the same value that is stored
                    // in "name" and that processField matches on.
                    String fieldName = attachmentField.isTable() ? genTableNumber(attachmentField.getFullDisplayName(), template.getId()) : genFieldNumber(attachmentField.getFullDisplayName(), template.getId());
                    // On a collision the batch index and the current repeatSet size are appended
                    // as text; "fab12" at index 2 with 5 entries becomes "fab1225". The suffixed
                    // number is not checked again.
                    if (repeatSet.contains(fieldName)) {
                        fieldName = fieldName + index + repeatSet.size();
                    }
                    // Recording each number as it is issued lets later fields in the same batch
                    // detect a collision with it.
                    repeatSet.add(fieldName);
                    // Writing the number back is what later columns read through
                    // getParent().getName(), and it is what callers see after the call returns.
                    attachmentField.setName(fieldName);
                    fieldObj.set("number", fieldName);
                    fieldObj.set("name", attachmentField.getFullDisplayName());
                    fieldObj.set("enable", "1");
                    fieldObj.set("status", "C");
                    fieldObj.set("creator", RequestContext.get().getCurrUserId());
                    fieldObj.set("createtime", new Date());
                    fieldObj.set("group_id", groupId);
                    fieldObj.set("source", "0");
                    fieldObj.set("aitemplate_id", template.getId());
                    // A column's table precedes it, so the parent already holds its stored or new number.
                    if (attachmentField.getParent() != null) {
                        fieldObj.set("tablenumber", attachmentField.getParent().getName());
                    }
                    fields[index++] = fieldObj;
                }
                // All rows are saved in one call, so either every new field is stored or, through
                // the rollback below, none is.
                SaveServiceHelper.save(fields);
            } catch (Throwable e) {
                txHandle.markRollback();
                SchemaExecutorLogger.error(e);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
    }

    /**
     * Reads every field row of one group id. All returned fields share one AITemplate object whose
     * id, name and number come from the last row read; no rows give an empty list. Columns first
     * get a placeholder parent, which is swapped for the real table field.
     */
    public static List<AttachmentField> queryLcTemplateAndField(Long lcTemplateId) {
        List<AttachmentField> fieldList = new ArrayList<>(10);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AttachmentFieldHelper.queryLcTemplateAndField",
                "idi_attachmentfield", "group.id,group.number,group.name,name,number,tablenumber",
                new QFilter[]{new QFilter("group.id", "=", lcTemplateId)}, null)) {
            AITemplate template = new AITemplate();
            template.setCustomTemplate(false);
            // Insertion order keeps the query's row order. Rows with the same number collapse to
            // the last one.
            Map<String, AttachmentField> fieldMap = new LinkedHashMap<>(10);
            for (Row row : dataSet) {
                template.setId(row.getLong("group.id"));
                template.setName(row.getString("group.name"));
                template.setNumber(row.getString("group.number"));
                AttachmentField fieldObj = new AttachmentField();
                fieldObj.setTemplate(template);
                fieldObj.setDisplayName(row.getString("name"));
                fieldObj.setName(row.getString("number"));

                // A non-empty tablenumber marks the row as a column; the placeholder carries only
                // that number until the second pass resolves it.
                String tableNumber = row.getString("tablenumber");
                if (StringUtils.isNotEmpty(tableNumber)) {
                    AttachmentField tableField = new AttachmentField();
                    tableField.setTable(true);
                    tableField.setName(tableNumber);
                    fieldObj.setParent(tableField);
                }
                fieldMap.put(fieldObj.getName(), fieldObj);
            }
            for (AttachmentField value : fieldMap.values()) {
                fieldList.add(value);
                AttachmentField tableField = value.getParent();
                if (tableField == null) {
                    continue;
                }
                // The table is found by its number among the same query's rows; a column whose
                // table row is missing aborts the whole read.
                AttachmentField realTableField = fieldMap.get(tableField.getName());
                if (realTableField == null) {
                    throw new KDBizException("table field has been delete :" + tableField.getName());
                }
                // Copies the placeholder's table flag, always true, onto the real field, so only
                // tables that some column references get the flag.
                realTableField.setTable(tableField.isTable());
                value.setParent(realTableField);
            }
        }
        return fieldList;
    }

    /**
     * Null or empty input throws. Ids with no matching group are simply absent from the returned
     * map.
     */
    public static Map<Long, AITemplate> queryLcTemplateById(Collection<Long> templateIds) {
        if (CollectionUtils.isEmpty(templateIds)) {
            throw new KDBizException("templateId is null");
        }
        DynamicObjectCollection templateObjs =
                QueryServiceHelper.query("idi_fieldgroup", "id,number,name",
                        new QFilter[]{new QFilter("id", "in", templateIds)});
        Map<Long, AITemplate> aiTemplateMap = new HashMap<>(templateObjs.size());
        for (DynamicObject templateObj : templateObjs) {
            AITemplate template = new AITemplate();
            Long templateId = templateObj.getLong("id");
            template.setId(templateId);
            template.setNumber(templateObj.getString("number"));
            template.setName(templateObj.getString("name"));
            aiTemplateMap.put(templateId, template);
        }
        return aiTemplateMap;
    }

    /**
     * Returns null for a null or empty array, but returns an empty map when no template number
     * matches. Templates are keyed by number, so duplicate numbers keep the last row.
     */
    public static Map<String, AITemplate> queryGPTTemplateById(StandardBaseDataConfig[] standardBaseDataConfigs) {
        if (standardBaseDataConfigs == null || standardBaseDataConfigs.length <= 0) {
            return null;
        }

        List<String> numberList = new ArrayList<>(standardBaseDataConfigs.length);
        for (StandardBaseDataConfig standardBaseDataConfig : standardBaseDataConfigs) {
            numberList.add(standardBaseDataConfig.getNumber());
        }
        Map<String, AITemplate> templateMap = new HashMap<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "fgptas_attachtemplate", "id,number,name",
                new QFilter[]{new QFilter("number", "in", numberList)}, null, -1)) {
            for (Row row : dataSet) {
                AITemplate aiTemplate = new AITemplate(row.getLong("id"), row.getString("number"), row.getString("name"));
                templateMap.put(aiTemplate.getNumber(), aiTemplate);
            }
        }
        return templateMap;
    }

    /**
     * Returns null when the map is empty or when no field has a supported type. The entity name
     * stays fixed whatever templates are passed.
     */
    public static MainEntityType createAttachmentEntityType(Map<AITemplate, List<AttachmentField>> attachmentFieldClassMap) {
        if (attachmentFieldClassMap == null || attachmentFieldClassMap.isEmpty()) {
            return null;
        }
        boolean mulTemplate = attachmentFieldClassMap.size() > 1;
        MainEntityType mainEntityType = new QueryEntityType();
        mainEntityType.setName("attachment_virtualentity");
        boolean hasProp = false;
        Set<Map.Entry<AITemplate, List<AttachmentField>>> attachmentFieldClassMapEntry = attachmentFieldClassMap.entrySet();
        for (Map.Entry<AITemplate, List<AttachmentField>> entry : attachmentFieldClassMapEntry) {
            AITemplate aiTemplate = entry.getKey();
            List<AttachmentField> attachmentFieldList = entry.getValue();
            if (CollectionUtils.isEmpty(attachmentFieldList)) {
                continue;
            }
            for (AttachmentField attachmentField : attachmentFieldList) {
                String fieldType = attachmentField.getFieldType();
                String templatePrefix = IDIStringUtils.templatePrefix(aiTemplate.getNumber());
                // The template name is prefixed only when several templates are merged, so that
                // same-named fields from different templates stay distinguishable.
                String fieldDisplayName = mulTemplate ? aiTemplate.getName() + "." + attachmentField.getFullDisplayName() :
                        attachmentField.getFullDisplayName();
                String name = templatePrefix + attachmentField.getFullName();
                // Dots in the full name become '|'; a full name "t1.f2" gives "<prefix>t1|f2".
                name = name.replaceAll("\\.", "|");
                String alias = 'f' + attachmentField.getName();
                FieldProp prop = null;
                switch (fieldType) {
                    case "text":
                        prop = new TextProp();
                        break;
                    case "num":
                    case "amount":
                        prop = new DecimalProp();
                        prop.setCompareGroupID("0,2,4");
                        break;
                    case "time":
                        prop = new TimeProp();
                        break;
                    case "short_date":
                        prop = new DateProp();
                        break;
                    case "long_date":
                        prop = new DateTimeProp();
                        break;
                    // Types outside the listed cases leave prop null, so the field is skipped
                    // without error.
                    default:
                        break;
                }
                if (prop != null) {
                    hasProp = true;
                    prop.setDisplayName(new LocaleString(fieldDisplayName));
                    prop.setAlias(alias);
                    prop.setName(name);
                    mainEntityType.registerSimpleProperty((DynamicSimpleProperty) prop);
                }
            }
        }
        return hasProp ? mainEntityType : null;
    }
}
