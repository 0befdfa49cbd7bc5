/*
 * Runs the work of an automatic approval node for one workflow task: it obtains a SchemaResult for
 * the bill, converts it into a decision map, and then acts on the task. The result comes from an
 * existing result file for the task if one is found, else from an earlier "prefailed" record, else
 * by matching a schema to the bill and executing it. The map's "operation" picks the path:
 * "artificial" hands the task to its participants or suspends the process when there are none,
 * "suspend" suspends the process, and anything else completes the task. queryParticipant supplies
 * task participants to the "artificial" path and to the completion path.
 */
package kd.data.idi.engine.approve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.approve.AutoApproveConfig;
import kd.data.idi.data.mserviceparam.AuditTaskParam;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.dataconverter.IDISchemaResultApproveDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultSSCDataConverter;
import kd.data.idi.engine.SchemaExecutor;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.util.AutoApproveConfigHelper;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.Pair;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * 自动审批节点实际的任务处理工作
 */
public class AuditTaskExecutor {

    private static final Log log = LogFactory.getLog(AuditTaskExecutor.class);

    public void execute(AuditTaskParam auditTaskParam) {
        log.info("自动审批节点执行任务：" + IDIJSONUtils.toJsonString(auditTaskParam));
        // 先查询已有的结果文件，查到则直接使用，没查到走自动执行
        DynamicObject schemaResultFile = SchemaExeResultHelper.querySchemaResultFileByCurrentSys(Long.valueOf(auditTaskParam.getBillId()),
                auditTaskParam.getEntityNumber(), auditTaskParam.getTaskId(), false, false, 0L);
        SchemaResult sr;
        Schema schema;
        if (schemaResultFile != null) {
            // 根据结果文件构建返回结果
            Pair<SchemaResult, Boolean> srFile = SchemaExeResultHelper.buildFile(schemaResultFile);
            sr = srFile.getKey();
            schema = sr.getSchema();
        } else {    // 没有结果文件，走执行流程
            // Reached only when no result file exists for this task; the latest stored result
            // decides whether execution is skipped.
            DynamicObject schemaResultObj = SchemaExeResultHelper.queryLastSchemaResultByCurrentSys(Long.valueOf(auditTaskParam.getBillId()),
                    auditTaskParam.getEntityNumber(), auditTaskParam.getTaskId(), false, false, 0L);
            // 上一次的结果是预处理失败，不走自动执行，直接返回预处理失败的结果
            if (schemaResultObj != null && "prefailed".equals(schemaResultObj.getString("status"))) {
                // With a null schema the converter receives a result that carries only the
                // "prefailed" status and the earlier record's id.
                schema = null;
                sr = new SchemaResult();
                sr.setStatus("prefailed");
                sr.setSchemaResultId(schemaResultObj.getLong("id"));
            } else {
                // The bill is loaded with only its "id" field; the matcher and executor receive
                // this object through ExecuteParam.
                DynamicObject bizObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(auditTaskParam.getBillId()), auditTaskParam.getEntityNumber(), "id");
                ExecuteParam ep = new ExecuteParam(null, auditTaskParam.getEntityNumber(), Long.valueOf(auditTaskParam.getBillId()), bizObj,
                        "", true, true, false, null, null, null, true, auditTaskParam.getTaskId(),false, false, 0L);
                SchemaSearcher ss = new SchemaSearcher(ep);
                // When no schema matches, result[0] is left as the matcher returned it and becomes
                // sr without any execution.
                Object[] result = ss.match(bizObj, auditTaskParam.getSchemaNumbers());   // 返回查找到的数据[schemaResult, schema]
                schema = (Schema) result[1];
                if (schema != null) {   // 没找到，就不执行方案逻辑了
                    ep.setSchema(schema);
                    result[0] = new SchemaExecutor().execute(ep);
                }
                sr = (SchemaResult) result[0];
            }
        }
        // Each branch above has assigned schema, null in the prefailed case, so the result always
        // carries the schema it was built or executed with before conversion.
        sr.setSchema(schema);
        AutoApproveConfig autoApproveConfig = AutoApproveConfigHelper.processConfig(auditTaskParam.getExtPropertyId());
        log.info("智审场景设置：" + IDIJSONUtils.toJsonString(autoApproveConfig));
        // The task parameters are attached to the config before conversion so the converter can
        // read them along with the scene settings.
        autoApproveConfig.setAuditTaskParam(auditTaskParam);
        // 根据转换器 获取对应值转成Map
        IDISchemaResultApproveDataConvert convert = new IDISchemaResultApproveDataConvert();
        Map<String, Object> workHandleMap = convert.convertObject(sr, autoApproveConfig);
        long taskId = auditTaskParam.getTaskId();
        log.info("task=" + taskId + ", workHandle=" + workHandleMap);
        // If the map has no "operation", it is null and matches none of the checks below, so the
        // task is completed by the final branch.
        String operation = (String) workHandleMap.get("operation");
        // Only pass and reject write a result file, and they write it before the task is
        // completed. A later call for the same task id can then use the first lookup above; a
        // result rebuilt from its file is not written again.
        if (("pass".equals(operation) || "reject".equals(operation)) && !sr.isFile()) {
            // 保存审核结果
            IDISchemaResultSSCDataConverter sscDataConverter = new IDISchemaResultSSCDataConverter(auditTaskParam.isNeedAiAttachmentResult());
            Map<String, Object> sscMap = sscDataConverter.convertObject(sr, schema);
            SchemaExeResultHelper.tempToFile(sr, schema, sscMap, auditTaskParam.getTaskId(), false, false, 0L);
        }
        if ("artificial".equals(operation)) {
            // 人工处理
            TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(taskId);
            // The display flag is set only when the found task is a workflow TaskEntity.
            if (taskInfo instanceof TaskEntity) {
                ((TaskEntityImpl)taskInfo).setDisplay(true);
            }
            List<Long> userIds = queryParticipant(taskId);
            // With no participants the task cannot be handed over, so the whole process instance
            // for this bill and entity is suspended.
            if (CollectionUtils.isEmpty(userIds)) {
                Long proId = WorkflowServiceHelper.getProInsIdByBusinessKeyAndEntityNumber(String.valueOf(auditTaskParam.getBillId()), auditTaskParam.getEntityNumber());
                WorkflowServiceHelper.suspendProcessInstanceByProcessInstanceId(proId);
            } else {
                WorkflowServiceHelper.updateTaskInfoAndParticipant(taskInfo, userIds);
            }
        } else if ("suspend".equals(operation)) {
            // 暂停流程
            Long proId = WorkflowServiceHelper.getProInsIdByBusinessKeyAndEntityNumber(String.valueOf(auditTaskParam.getBillId()), auditTaskParam.getEntityNumber());
            WorkflowServiceHelper.suspendProcessInstanceByProcessInstanceId(proId);
        } else {
            // 其余情况直接完成任务
            long userId = -1;
            Map<String, Object> variables = new HashMap<>(5);
            if (autoApproveConfig.isParticipant()) {
                // 如果在节点处添加了参与人为唯一的，取其作为执行人
                List<Long> userIds = queryParticipant(taskId);
                // Exactly one participant becomes the executor; zero or two and more fall back to
                // the "assignee" variable.
                if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == 1) {
                    userId = userIds.get(0);
                } else {
                    // 否则作为stash人员
                    variables.put("assignee", autoApproveConfig.getApproveUserShow());
                }
            } else {
                // 否则作为stash人员
                variables.put("assignee", autoApproveConfig.getApproveUserShow());
            }
            // The decision item and opinion come from the converted map, so its values must be
            // Strings or the casts fail.
            WorkflowServiceHelper.completeTask(auditTaskParam.getTaskId(), userId, (String) workHandleMap.get("decisionItemNumber"),
                    (String) workHandleMap.get("opinion"), variables);
        }
    }

    /**
     * 查询节点参与人
     *
     * @return 参与人
     */
    private List<Long> queryParticipant(long taskId) {
        // Starts empty so callers get an empty list, not null, when the task has no participant
        // rows.
        List<Long> userIds = new ArrayList<>(1);
        DynamicObjectCollection participants = QueryServiceHelper.query("wf_participant", "userid",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        if (participants != null && !participants.isEmpty()) {
            // One id per wf_participant row, so a user listed twice appears twice and then fails
            // the single-participant check in execute.
            userIds = participants.stream().map(participant -> participant.getLong("userid")).collect(Collectors.toList());
        }
        log.info("taskId={}的参与人列表：{}", taskId, userIds);
        return userIds;
    }
}
