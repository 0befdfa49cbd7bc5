/*
 * Adapts an external attachment-recognition service, reached through DispatchServiceHelper calls
 * to the "fi"/"fgptas" services, to the IAttachmentService contract. queryTemplateField turns the
 * configured templates' audit elements into one flat list of AttachmentField, where each entry
 * group appears as a table field followed by the fields that point to it. queryAttachmentInfo puts
 * the attachments found by the interface default first and then adds the bill images that the
 * service reports. recognizer reads the service's preprocessing result for a bill and sorts each
 * record of a configured template into success or error info. The methods keep no shared state;
 * each result depends only on its parameters and the remote answers.
 */
package kd.data.idi.engine.attachment;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.basedata.StandardBaseDataConfig;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

/**
 * GPT引擎类
 *
 */
public class GPTAttachmentServiceImpl implements IAttachmentService<AIRecognizerResult> {

    /**
     * 查询外部智能识别控件的模板字段
     */
    @Override
    public List<AttachmentField> queryTemplateField(AIParam fieldQueryParam) {
        // Only templates configured on the parameter are queried; with none configured the method
        // returns null rather than an empty list.
        StandardBaseDataConfig[] templateConfig = fieldQueryParam.getFgptasTemplates();
        if (templateConfig != null && templateConfig.length > 0) {
            Object[] templateIds = StandardBaseDataConfig.loadBaseData("fgptas_attachtemplate", templateConfig);
            List<Object> idList = Arrays.asList(templateIds);
            // The answer is keyed by template id; each value holds the template's "number", "name"
            // and a "details" list of element groups.
            Map<Long,Map<String, Object>> auditElementMap = (Map) DispatchServiceHelper.invokeBizService("fi", "fgptas", "IModalPreProcessService", "queryAuditElement", new Object[]{idList});
            SchemaExecutorLogger.info("gpt auditElement result:"+ IDIJSONUtils.toJsonString(auditElementMap));
            List<AttachmentField> list = new ArrayList<AttachmentField>(10);
            Set<Map.Entry<Long,Map<String, Object>>> entrySet = auditElementMap.entrySet();
            for (Map.Entry<Long,Map<String, Object>> longMapEntry : entrySet) {
                Long templateId = longMapEntry.getKey();
                Map<String, Object> templateElementMap = longMapEntry.getValue();
                String templateNumber = (String)templateElementMap.get("number");
                String templateName = (String)templateElementMap.get("name");
                List<Map<String, Object>> detailsList = (List<Map<String, Object>>)templateElementMap.get("details");
                // Every field built for this template, table or plain, shares this one template
                // object.
                AITemplate templateObj = new AITemplate(templateId, templateNumber, templateName);
                // 不是企业定制化模板
                templateObj.setCustomTemplate(false);
                if(CollectionUtils.isNotEmpty(detailsList)){
                    for (Map<String, Object> groupMap : detailsList) {
                        String name = (String)groupMap.get("groupName");
                        String entryNumber = (String)groupMap.get("groupNo");
                        Boolean isEntry = (Boolean)groupMap.get("isEntry");
                        List<Map<String, Object>> fieldDetailList = (List<Map<String, Object>>)groupMap.get("auditElementList");
                        // Stays null for groups that are not entries, so their elements are added
                        // as plain fields with no parent table.
                        AttachmentField tableField = null;
                        // For example, an entry group with two elements adds three items in order:
                        // the table field, then the two element fields that reference it; a
                        // non-entry group with two elements adds just the two.
                        if (isEntry) {
                            tableField = new AttachmentField(entryNumber, name, true, templateObj);
                            list.add(tableField);
                        }
                        for (Object o : fieldDetailList) {
                            Map<String, String> fieldInfoMap = (Map<String, String>) o;
                            String fieldNumber = fieldInfoMap.get("elementNo");
                            String fieldName = fieldInfoMap.get("elementName");
                            String fieldType = fieldInfoMap.get("fieldType");
                            AttachmentField field = new AttachmentField(fieldNumber, fieldName, false, templateObj, tableField, fieldType);
                            list.add(field);
                        }
                    }
                }
            }
            // Templates whose details list is empty still yield no fields, so the list can be
            // empty while templates exist.
            return list;
        }
        return null;
    }

    /**
     * 查询单据附件信息
     *
     * @param billId  单据内码
     * @param billType       单据类型
     */
    @Override
    public List<Attachment> queryAttachmentInfo(Long billId, String billType, boolean decrypt) {
        // Each attachment is built with the connect timeout read once here.
        List<Attachment> attachmentList = new ArrayList<Attachment>(10);
        int timeout = ParamFactory.getAttachmentConnectTimeout();
        SchemaExecutorLogger.info("attachmentConnectTimeout is " + timeout);
        // Panel attachments from the interface default come first, so callers see them ahead of
        // the service's images.
        List<Attachment> panelAttachments = IAttachmentService.super.queryAttachmentInfo(billId, billType, decrypt);
        if (CollectionUtils.isNotEmpty(panelAttachments)) {
            attachmentList.addAll(panelAttachments);
        }
        Map<String, Object> resultMap = (Map) DispatchServiceHelper.invokeBizService("fi", "fgptas",
                "IBillImageService", "getBillImageDetail", new Object[]{billId});
        SchemaExecutorLogger.info("gpt billimage result:" + IDIJSONUtils.toJsonString(resultMap));
        // A "success" flag of true selects the image list; otherwise only the service's message is
        // logged and the panel attachments are returned alone.
        Boolean status = (Boolean) resultMap.get("success");
        if (status) {
            Map<String, Object> bidMap = (Map) resultMap.get("billImageDetail");
            if (bidMap != null) {
                List<Map<String,Object>> imageDetails = (List<Map<String,Object>>) bidMap.get("imageDetailList");
                if (CollectionUtils.isNotEmpty(imageDetails)){
                    for (Map<String,Object> imageDetailMap : imageDetails){
                        // Null entries in the image list are skipped rather than turned into
                        // attachments.
                        if(imageDetailMap == null){
                            continue;
                        }
                        // Images carry no type, panel key or local path and a size of -1, so
                        // consumers cannot rely on those fields for them.
                        Attachment attachmentInfo = new Attachment((String)imageDetailMap.get("fileId"),(String)imageDetailMap.get("downloadUrl"),"",(String)imageDetailMap.get("fileName"),-1, "","",timeout);
                        attachmentList.add(attachmentInfo);
                    }
                }
            }
        } else {
            // 不需要做什么 记录下返回信息
            String msg = (String) resultMap.get("msg");
            SchemaExecutorLogger.info(msg);
        }
        return  attachmentList;
    }

    /**
     * 向AI引擎发起调用识别
     */
    @Override
    public AIRecognizerResult recognizer(AIRecognizerParam param) {
        // Template ids and numbers from the configuration decide which records are kept.
        StandardBaseDataConfig[] templateObjs = param.getFgptasTemplates();
        // Maps configured template id to number. Records whose attachTemplate is not in this map
        // are skipped below, so with no templates configured every record is.
        Map<Object, String> newIdToNumberMap = new HashMap<>(10);
        if (templateObjs != null) {
            for (StandardBaseDataConfig templateObj : templateObjs) {
                newIdToNumberMap.put(templateObj.getId(), templateObj.getNumber());
            }
        }
        AIRecognizerResult aiRecognizerResult = new AIRecognizerResult();
        // One preprocessing result is fetched per bill; a null answer leaves the returned result
        // with no error code and no infos.
        Map<String, Object> preProcessResultMap = (Map) DispatchServiceHelper.invokeBizService("fi", "fgptas", "IModalPreProcessService", "getPreProcessResult", new Object[]{param.getBillId()});
        SchemaExecutorLogger.info("gpt recognizer result:" + IDIJSONUtils.toJsonString(preProcessResultMap));
        if (preProcessResultMap != null) {
            // needExecuteDecision picks between reading the per-attachment records and reporting a
            // preprocessing failure.
            boolean needExecuteDecision = (boolean) preProcessResultMap.get("needExecuteDecision");
            if (needExecuteDecision) {
                //预处理成功

                aiRecognizerResult.setErrorCode("SUCCESS");
                List dataArray = (List) preProcessResultMap.get("data");
                if (CollectionUtils.isNotEmpty(dataArray)) {
                    int size = dataArray.size();
                    for (int i=0;i<size;i++) {
                        Map<String, Object> recordObj = (Map<String, Object>) dataArray.get(i);
                        Long templateId = (Long) recordObj.get("attachTemplate");
                        if (newIdToNumberMap.get(templateId) != null) {
                            // The template name is left null because only the configured id and
                            // number are known here.
                            AITemplate aiTemplate = new AITemplate(templateId, newIdToNumberMap.get(templateId), null);

                            // 不是企业定制化模板
                            aiTemplate.setCustomTemplate(false);
                            String auditElementStatus = (String) recordObj.get("auditElementStatus");
                            String fileName = (String) recordObj.get("attachName");
                            String llmParticipateStatus = (String) recordObj.get("llmParticipateStatus");
                            // Only the status "4" marks an attachment as having no AI
                            // participation; any other value, including a missing one, counts as
                            // participation.
                            boolean aiParticipation = !"4".equals(llmParticipateStatus);
                            // Status "1" is a recognised record, and its auditElementResult string
                            // is parsed as a JSON object to give the field values.
                            if ("1".equals(auditElementStatus)) {
                                AIRecognizerSuccessInfo successInfo = new AIRecognizerSuccessInfo();
                                successInfo.setTemplate(aiTemplate);
                                successInfo.setFileName(fileName);
                                String auditElementResultStr = (String) recordObj.get("auditElementResult");
                                JSONObject elementResult = JSONObject.parseObject(auditElementResultStr);
                                successInfo.setDataDetailMap(elementResult);
                                successInfo.setAiParticipation(aiParticipation);
                                aiRecognizerResult.addSuccessInfo(successInfo);
                            } else {
                                AIRecognizerErrorInfo errorInfo = new AIRecognizerErrorInfo();
                                errorInfo.setTemplate(aiTemplate);
                                errorInfo.setFileName(fileName);
                                errorInfo.setAiParticipation(aiParticipation);
                                // The starting value is always replaced: "2" becomes notResolved,
                                // "3" becomes requestFaill, and any other status, including null,
                                // becomes nullresult.
                                String code = auditElementStatus;
                                if ("2".equals(auditElementStatus)) {
                                    code = "notResolved";
                                } else if ("3".equals(auditElementStatus)) {
                                    code = "requestFaill";
                                } else {
                                    code = "nullresult";
                                }
                                errorInfo.setErrorCode(code);
                                // For failed records the raw auditElementResult text is kept as
                                // the description instead of being parsed.
                                errorInfo.setDescription((String) recordObj.get("auditElementResult"));
                                aiRecognizerResult.addErrorInfo(errorInfo);
                            }
                        }
                    }
                }
            } else {
                //预处理失败
                String errorMsg = (String) preProcessResultMap.get("decisionTips");
                aiRecognizerResult.setDescription(errorMsg);
                aiRecognizerResult.setErrorCode("FAILED");
            }
        }
        return aiRecognizerResult;
    }

}
