/*
 * Nothing runs a process here: findTaskById rebuilds a task from only the wf_task record's id and
 * display flag, and completeTask only marks that record completed, storing the executor, decision,
 * opinion and the variables as JSON text.
 */
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Stand-in of the workflow engine: its tasks (wf_task) and process instances (wf_processinstance)
 * are records of the store, and what is completed, suspended or handed to whom is written back to
 * them.
 */
public class WorkflowServiceHelper {

    public static TaskInfo findTaskById(long taskId) {
        DynamicObject task = MemoryStore.find("wf_task", taskId);
        return task == null ? null : new TaskEntityImpl(taskId, task.getBoolean("display"));
    }

    public static Long getProInsIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber) {
        QFilter filter = new QFilter("businesskey", "=", businessKey).and(new QFilter("entitynumber", "=", entityNumber));
        for (DynamicObject process : MemoryStore.query("wf_processinstance", "id", new QFilter[]{filter}, null, 1)) {
            return process.getLong("id");
        }
        return null;
    }

    public static void suspendProcessInstanceByProcessInstanceId(Long processInstanceId) {
        DynamicObject process = processInstanceId == null ? null : MemoryStore.find("wf_processinstance", processInstanceId);
        if (process != null) {
            process.set("suspended", true);
            MemoryStore.save(process);
        }
    }

    /** Hands the task to the given users. */
    public static void updateTaskInfoAndParticipant(TaskInfo taskInfo, List<Long> userIds) {
        DynamicObject task = MemoryStore.find("wf_task", taskInfo.getId());
        task.set("display", taskInfo.isDisplay());
        task.set("handlers", userIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        MemoryStore.save(task);
    }

    public static void completeTask(long taskId, long userId, String decisionItemNumber, String opinion, Map<String, Object> variables) {
        DynamicObject task = MemoryStore.find("wf_task", taskId);
        task.set("status", "completed");
        task.set("executor", userId);
        task.set("decision", decisionItemNumber);
        task.set("opinion", opinion);
        task.set("variables", JSON.toJSONString(variables));
        MemoryStore.save(task);
    }
}
