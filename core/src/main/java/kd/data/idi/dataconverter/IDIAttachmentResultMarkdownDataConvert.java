/*
 * Turns the audit-element results recorded for a bill's attachments into one string whose lines
 * are separated by <br>. convertObject first calls queryAttachmentFile, which fetches
 * pre-processing records from a remote service and groups them by attachment name.
 * collectTemplateId then gathers the template ids those records carry, and queryAttachmentField
 * fetches each template's field structure in a second remote call. Each successful record prints
 * as its template name followed by "display name：value" pairs, with table groups printed row by
 * row. Remote failures are logged and lead to empty maps.
 */
package kd.data.idi.dataconverter;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.Attachment;
import kd.data.idi.engine.attachment.AttachmentField;

/**
 * 献策附件结果转markdown格式
 */
public class IDIAttachmentResultMarkdownDataConvert implements IIDIDataConverter<Object, String, String> {
    
    @Override
    public String convertObject(Object billId, String billType) {
        StringBuilder sb = new StringBuilder();
        
        // Pre-set to an empty map so that a KDBizException from queryAttachmentFile leads to an
        // empty result instead of a null map.
        Map<String, AttachmentFile> attachmentFileMap = new HashMap<>(2);
        try {
            attachmentFileMap = queryAttachmentFile(billId, billType);
        } catch (KDBizException e) {
            SchemaExecutorLogger.error(e);
        }
        if (!attachmentFileMap.isEmpty()) {
            List<Long> templateIdList = collectTemplateId(attachmentFileMap);
            Map<Long, List<AttachmentField>> attachmentFieldMap = queryAttachmentField(templateIdList);
            for (Iterator<AttachmentFile> iterator = attachmentFileMap.values().iterator(); iterator.hasNext(); ) {
                AttachmentFile attachmentFile = iterator.next();
                List<Map<String, Object>> fileContentList = attachmentFile.getContentList();
                if (CollectionUtils.isNotEmpty(fileContentList)) {
                    for (Map<String, Object> stringObjectMap : fileContentList) {
                        // The status and templateId keys are removed before the entries are
                        // walked, so they are not looked up as field names and logged as unknown
                        // fields. The removal also changes the maps held in attachmentFileMap.
                        String auditElementStatus = (String) stringObjectMap.remove("auditElementStatus");
                        // 未执行审核要素
                        if (!"1".equals(auditElementStatus)) {
                            continue;
                        }
                        Long templateId = (Long) stringObjectMap.remove("templateId");
                        List<AttachmentField> fieldList = attachmentFieldMap.get(templateId);
                        if (CollectionUtils.isEmpty(fieldList)) {
                            SchemaExecutorLogger.info(templateId + "not found field");
                            continue;
                        }
                        // Only top-level fields, those with no parent table, are indexed by name;
                        // table columns are reached through their parent below. Collectors.toMap
                        // throws IllegalStateException on duplicate keys, so top-level field names
                        // must be unique within a template.
                        Map<String, AttachmentField> fieldNumberMap = fieldList.stream()
                                .filter(field -> field.getParent() == null)
                                .collect(Collectors.toMap(field -> field.getName(), field -> field));
                        Set<Map.Entry<String, Object>> attachmentDataMap = stringObjectMap.entrySet();
                        // All fields of a template share the one AITemplate built by
                        // achrieveAIAttachmentTemplate, so the first field supplies the heading
                        // for the record.
                        sb.append(fieldList.get(0).getTemplate().getName()).append("<br>");
                        for (Map.Entry<String, Object> stringObjectEntry : attachmentDataMap) {
                            String fieldNumber = stringObjectEntry.getKey();
                            Object value = stringObjectEntry.getValue();
                            AttachmentField attachmentField = fieldNumberMap.get(fieldNumber);
                            if (attachmentField == null) {
                                SchemaExecutorLogger.error("not found field。field:" + fieldNumber + "，template:" + templateId);
                                continue;
                            }
                            // The table branch needs both a List value and a table field. Any
                            // other combination falls through to the scalar branch, which prints
                            // the value's string form when it is non-null.
                            if (value instanceof List && attachmentField.isTable()) {
                                List rowList = (List) value;
                                if (CollectionUtils.isNotEmpty(rowList)) {
                                    // The columns are the fields whose parent is this table field,
                                    // in the order queryAttachmentField added them, so each row
                                    // prints its columns in template order.
                                    List<AttachmentField> tableFieldList = fieldList.stream()
                                            .filter(field -> attachmentField.equals(field.getParent()))
                                            .collect(Collectors.toList());
                                    for (Object o : rowList) {
                                        // The template heading has already been appended, so sb is
                                        // never empty here, and every row, the first included, is
                                        // preceded by an extra <br>.
                                        if (sb.length() > 0) {
                                            sb.append("<br>");
                                        }
                                        Map<String, Object> rowMap = (Map) o;
                                        for (AttachmentField field : tableFieldList) {
                                            Object tableValue = rowMap.get(field.getName());
                                            if (!isNull(field.getFieldType(), tableValue)) {
                                                sb.append(field.getDisplayName()).append("：").append(tableValue).append("<br>");
                                            }
                                        }
                                    }
                                }
                                continue;
                            }
                            if (!isNull(attachmentField.getFieldType(), value)) {
                                sb.append(attachmentField.getDisplayName()).append("：").append(value).append("<br>");
                            }
                        }
                    }
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * A String value counts as empty only when it is empty, whatever the field type. With no type,
     * or a type other than "text", only null counts, so 0 or false is printed. For "text", a
     * non-String value is logged and counts as empty when it is null or its String.valueOf form is
     * empty.
     */
    private boolean isNull(String fieldType, Object value) {
        if (value instanceof String) {
            return StringUtils.isEmpty((String) value);
        }
        if (StringUtils.isEmpty(fieldType)) {
            return value == null;
        }
        if ("text".equals(fieldType)) {
            if (!(value instanceof String)) {
                SchemaExecutorLogger.info("fieldType is text. value is not。value：" + value);
            }
            return value == null || StringUtils.isEmpty(String.valueOf(value));
        }
        return value == null;
    }
    
    // 获取单据关联的附件数据
    private Map<String, AttachmentFile> queryAttachmentFile(Object billId, String billType) {
        // A non-empty bill type is replaced by the entity type id from the form metadata cache.
        // That value is only logged, and the remote lookup below uses billId alone.
        billType = StringUtils.isNotEmpty(billType) ? FormMetadataCache.getFormConfig(
                billType).getEntityTypeId() : billType;
        SchemaExecutorLogger.info("billtype : " + billType);
        Map<String, AttachmentFile> attachmentFileMap = new HashMap<>();
        // 查询预审获取的附件数据
        Map<String, Object> preProcessResultMap = null;
        try {
            // Any exception from the remote pre-processing service is logged, and the method
            // returns an empty map as if no records came back.
            preProcessResultMap = (Map<String, Object>) DispatchServiceHelper
                    .invokeBizService("fi","fgptas", "IModalPreProcessService",
                            "getPreProcessResult", new Object[]{billId});
        } catch (Exception e) {
            SchemaExecutorLogger.error(e);
        }
        
        if (preProcessResultMap == null || preProcessResultMap.isEmpty()) {
            return attachmentFileMap;
        }
        
        // Records that share an attachName are merged into one AttachmentFile, whose attrId comes
        // from the first such record's uniqueId.
        List dataArray = (List) preProcessResultMap.get("data");
        if (CollectionUtils.isNotEmpty(dataArray)) {
            int size = dataArray.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> recordObj = (Map<String, Object>) dataArray.get(i);
                Long templateId = (Long) recordObj.get("attachTemplate");
                String fileName = (String) recordObj.get("attachName");
                AttachmentFile af = attachmentFileMap.get(fileName);
                String auditElementStatus = (String) recordObj.get("auditElementStatus");
                if (af == null) {
                    af = new AttachmentFile();
                    String fileId = (String) recordObj.get("uniqueId");
                    af.setAttrId(fileId);
                    af.setFileName(fileName);
                    attachmentFileMap.put(fileName, af);
                }
                // 审核要素执行成功时解析结果
                if ("1".equals(auditElementStatus)) {
                    String auditElementResultStr = (String) recordObj.get("auditElementResult");
                    if (StringUtils.isNotEmpty(auditElementResultStr)) {
                        try {
                            JSONObject elementResult = JSONObject.parseObject(auditElementResultStr);
                            if (elementResult != null && !elementResult.isEmpty()) {
                                elementResult.put("templateId", templateId);
                                elementResult.put("auditElementStatus", auditElementStatus);
                                af.addContent(elementResult);
                            } else {
                                Map<String, Object> dataMap = new HashMap<>(2);
                                dataMap.put("auditElementStatus", auditElementStatus);
                                af.addContent(dataMap);
                            }
                        } catch (Exception e) {
                            Map<String, Object> dataMap = new HashMap<>(2);
                            dataMap.put("auditElementStatus", auditElementStatus);
                            af.addContent(dataMap);
                        }
                    }
                } else {
                    Map<String, Object> dataMap = new HashMap<>(2);
                    dataMap.put("auditElementStatus", auditElementStatus);
                    af.addContent(dataMap);
                }
            }
        }
        return attachmentFileMap;
    }
    
    // 查询模板结构
    private Map<Long, List<AttachmentField>> queryAttachmentField(List<Long> templateIdList) {
        // Maps each template id to the flat list of its fields, with each table field added before
        // its columns. An empty id list, or a failed remote call, gives an empty map.
        Map<Long, List<AttachmentField>> attachmentFieldMap = new HashMap<>(10);
        if (CollectionUtils.isNotEmpty(templateIdList)) {
            Map<Long, Map<String, Object>> auditElementMap = new HashMap<>(2);
            try {
                auditElementMap = (Map<Long, Map<String, Object>>) DispatchServiceHelper
                        .invokeBizService("fi","fgptas", "IModalPreProcessService",
                                "queryAuditElement", new Object[]{templateIdList});
            } catch (Exception e) {
                SchemaExecutorLogger.error(e);
            }
            Map<Long, AITemplate> aITemplateMap = new HashMap<>();
            Set<Map.Entry<Long, Map<String, Object>>> entrySet = auditElementMap.entrySet();
            for (Map.Entry<Long, Map<String, Object>> longMapEntry : entrySet) {
                Long templateId = longMapEntry.getKey();
                List<AttachmentField> list = attachmentFieldMap.get(templateId);
                if (list == null) {
                    list = new ArrayList<>(10);
                    attachmentFieldMap.put(templateId, list);
                }
                Map<String, Object> templateElementMap = longMapEntry.getValue();
                String templateName = (String) templateElementMap.get("name");
                List<Map<String, Object>> detailsList = (List<Map<String, Object>>) templateElementMap.get("details");
                AITemplate aiTemplate = achrieveAIAttachmentTemplate(aITemplateMap, templateId, templateName);
                if (CollectionUtils.isNotEmpty(detailsList)) {
                    for (Map<String, Object> groupMap : detailsList) {
                        String name = (String) groupMap.get("groupName");
                        String entryNumber = (String) groupMap.get("groupNo");
                        Boolean isEntry = (Boolean) groupMap.get("isEntry");
                        List<Map<String, Object>> fieldDetailList = (List<Map<String, Object>>) groupMap.get("auditElementList");
                        AttachmentField tableField = null;
                        // isEntry is unboxed, so every group must supply it. An entry group adds a
                        // table field named by groupNo, and its elements become that table's
                        // columns; elements of other groups get a null parent and are top-level.
                        if (isEntry) {
                            tableField = new AttachmentField(entryNumber, name, true, aiTemplate, null);
                            list.add(tableField);
                        }
                        for (Object o : fieldDetailList) {
                            Map<String, String> fieldInfoMap = (Map<String, String>) o;
                            String fieldNumber = fieldInfoMap.get("elementNo");
                            String fieldName = fieldInfoMap.get("elementName");
                            String fieldType = fieldInfoMap.get("fieldType");
                            // elementNo becomes the field name that convertObject matches against
                            // the keys of a parsed result or of a table row.
                            AttachmentField field = new AttachmentField(fieldNumber, fieldName, false, aiTemplate, tableField, fieldType);
                            list.add(field);
                        }
                    }
                }
            }
        }
        return attachmentFieldMap;
    }
    
    /**
     * Keeps one AITemplate per template id in the caller's map, so every field of a template
     * refers to the same instance. The second constructor argument is always "".
     */
    private AITemplate achrieveAIAttachmentTemplate(Map<Long, AITemplate> aITemplateMap, Long templateId, String templateName) {
        AITemplate aITemplate = aITemplateMap.get(templateId);
        if (aITemplate == null) {
            aITemplate = new AITemplate(templateId, "", templateName);
            aITemplateMap.put(templateId, aITemplate);
        }
        return aITemplate;
    }
    
    /**
     * Adds one id for each content map that has a templateId, so the same id can appear several
     * times; a null or empty map gives an empty list.
     */
    private List<Long> collectTemplateId(Map<String, AttachmentFile> attachmentFileMap) {
        List<Long> templateIdList = new ArrayList<>(5);
        if (attachmentFileMap != null && !attachmentFileMap.isEmpty()) {
            for (Iterator<AttachmentFile> afIterator = attachmentFileMap.values().iterator(); afIterator.hasNext(); ) {
                AttachmentFile af = afIterator.next();
                List<Map<String, Object>> contentList = af.getContentList();
                if (CollectionUtils.isNotEmpty(contentList)) {
                    contentList.forEach(content -> {
                        if (content.get("templateId") == null) {
                            return;
                        }
                        Long templateId = (Long) content.get("templateId");
                        templateIdList.add(templateId);
                    });
                }
            }
            return templateIdList;
        }
        return templateIdList;
    }
    
    private static class AttachmentFile extends Attachment {
        private List<Map<String, Object>> contentList;
        
        public List<Map<String, Object>> getContentList() {
            return contentList;
        }
        
        public void setContentList(List<Map<String, Object>> contentList) {
            this.contentList = contentList;
        }
        
        public void addContent(Map<String, Object> data) {
            // The list is created lazily, so getContentList returns null until the first
            // addContent. An empty list set through setContentList is replaced on the next add.
            if (CollectionUtils.isEmpty(contentList)) {
                contentList = new ArrayList<>(5);
            }
            contentList.add(data);
        }
    }
}
