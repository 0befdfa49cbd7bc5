/*
 * Answers the fgptas service calls listed in invoke from records of the in-memory store, shaping
 * each record into the maps or JSON text that callers read; nothing is recognised or decided here.
 */
package fgptas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's attachment-recognition app (fgptas), its services as other apps call
 * them through DispatchServiceHelper. It answers from records of the stand-in store, which the data
 * file fills (metadata in stubs/src/main/resources/metadata):
 * <ul>
 * <li>IModalPreProcessService.getPreProcessResult(billId): the bill's fgptas_preprocess record (whether
 * the audit may run, and per attachment file the template it was recognised with, the status "1"
 * success, "2" not resolved, "3" request failed, and the recognised fields as JSON); null when the
 * app has not pre-processed the bill;</li>
 * <li>IModalPreProcessService.queryAuditElement(templateIds): the groups and audit elements of the
 * fgptas_attachtemplate records, by id;</li>
 * <li>IBillImageService.getBillImageDetail(billId): the bill's files in the image system
 * (fgptas_billimage);</li>
 * <li>FGPTASDecisionService.executeLLMDecision / executeRuleRepoDecision(paramJson): the verdict the
 * fgptas_decision record holds for the bill and the prompt or rule repository; "miss" when none.</li>
 * </ul>
 */
public class FgptasServices {

    public static Object invoke(String serviceName, String methodName, Object[] paras) {
        switch (serviceName + '.' + methodName) {
            case "IModalPreProcessService.getPreProcessResult":
                return getPreProcessResult(paras[0]);
            case "IModalPreProcessService.queryAuditElement":
                return queryAuditElement((List<?>) paras[0]);
            case "IBillImageService.getBillImageDetail":
                return getBillImageDetail(paras[0]);
            case "FGPTASDecisionService.executeLLMDecision":
                return executeDecision(JSON.parseObject((String) paras[0]), "llm", "promptId");
            case "FGPTASDecisionService.executeRuleRepoDecision":
                return executeDecision(JSON.parseObject((String) paras[0]), "rulerepo", "ruleRepoId");
            default:
                throw new KDBizException(String.format("Service %s.%s of app fgptas is not available.", serviceName, methodName));
        }
    }

    private static DynamicObject findOne(String entity, QFilter... filters) {
        List<Object> pks = MemoryStore.select(entity, filters);
        // When several records match, only the record with the first selected id is used.
        return pks.isEmpty() ? null : MemoryStore.find(entity, pks.get(0));
    }

    private static Map<String, Object> getPreProcessResult(Object billId) {
        DynamicObject preProcess = findOne("fgptas_preprocess", new QFilter("billid", "=", String.valueOf(billId)));
        if (preProcess == null) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("needExecuteDecision", preProcess.getBoolean("needexecute"));
        result.put("decisionTips", preProcess.getString("decisiontips"));
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject file : preProcess.getDynamicObjectCollection("files")) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("attachTemplate", file.getLong("attachtemplate"));
            record.put("attachName", file.getString("attachname"));
            record.put("uniqueId", file.getString("uniqueid"));
            record.put("auditElementStatus", file.getString("status"));
            record.put("auditElementResult", file.getString("result"));
            record.put("llmParticipateStatus", file.getString("llmstatus"));
            data.add(record);
        }
        result.put("data", data);
        return result;
    }

    private static Map<Long, Map<String, Object>> queryAuditElement(List<?> templateIds) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        for (Object id : templateIds) {
            DynamicObject template = MemoryStore.find("fgptas_attachtemplate", id);
            if (template == null) {
                continue;
            }
            List<Map<String, Object>> details = new ArrayList<>();
            for (DynamicObject group : template.getDynamicObjectCollection("groups")) {
                List<Map<String, Object>> elements = new ArrayList<>();
                for (DynamicObject element : group.getDynamicObjectCollection("elements")) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("elementNo", element.getString("elementno"));
                    map.put("elementName", element.getString("elementname"));
                    map.put("fieldType", element.getString("fieldtype"));
                    elements.add(map);
                }
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("groupNo", group.getString("groupno"));
                map.put("groupName", group.getString("groupname"));
                map.put("isEntry", group.getBoolean("isentry"));
                map.put("auditElementList", elements);
                details.add(map);
            }
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("number", template.getString("number"));
            map.put("name", template.getString("name"));
            map.put("details", details);
            // Keys are built from each id's string form, so the text "12" and the number 12L both
            // give the key 12L; an id that is not numeric throws NumberFormatException.
            result.put(Long.valueOf(String.valueOf(id)), map);
        }
        return result;
    }

    private static Map<String, Object> getBillImageDetail(Object billId) {
        DynamicObject billImage = findOne("fgptas_billimage", new QFilter("billid", "=", String.valueOf(billId)));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", billImage != null);
        if (billImage == null) {
            // A missing billimage record is the only case reported as success false.
            result.put("msg", "单据没有影像：" + billId);
            return result;
        }
        List<Map<String, Object>> images = new ArrayList<>();
        for (DynamicObject image : billImage.getDynamicObjectCollection("images")) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("fileId", image.getString("fileid"));
            map.put("fileName", image.getString("filename"));
            map.put("downloadUrl", image.getString("downloadurl"));
            images.add(map);
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("imageDetailList", images);
        result.put("billImageDetail", detail);
        return result;
    }

    private static String executeDecision(JSONObject param, String kind, String configKey) {
        DynamicObject decision = findOne("fgptas_decision", new QFilter("billid", "=", param.getString("billId")),
                new QFilter("kind", "=", kind), new QFilter("configid", "=", param.getLong(configKey)));
        Map<String, Object> result = new LinkedHashMap<>();
        if (decision == null) {
            result.put("status", "miss");
            return JSON.toJSONString(result);
        }
        result.put("status", decision.getString("status"));
        result.put("showText", decision.getString("showtext"));
        result.put("llmParticipateStatus", decision.getString("llmstatus"));
        String fileNames = decision.getString("filenames");
        if (fileNames != null && !fileNames.isEmpty()) {
            // The record keeps file names as one comma-separated text, e.g. "a.pdf,b.jpg" gives
            // ["a.pdf", "b.jpg"]; with no names the fileNames key is left out.
            result.put("fileNames", Arrays.asList(fileNames.split(",")));
        }
        return JSON.toJSONString(result);
    }
}
