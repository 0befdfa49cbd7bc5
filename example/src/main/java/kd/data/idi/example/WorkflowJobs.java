/*
 * Registers one job that parses its single JSON argument into an AuditTaskParam, passes it to
 * AuditTaskExecutor, and returns null whatever the executor does.
 */
package kd.data.idi.example;

import java.util.Map;
import java.util.function.Function;

import kd.data.idi.data.mserviceparam.AuditTaskParam;
import kd.data.idi.engine.approve.AuditTaskExecutor;
import kd.data.idi.util.IDIJSONUtils;

/**
 * The workflow's job (example/data/workflow.json holds data for it): the auto-approval node hands its task to the
 * product.
 */
class WorkflowJobs {

    static void register(Map<String, Function<String[], Object>> jobs) {
        // audit-task <AuditTaskParam JSON>: the node's task, decided from the bill's audit
        jobs.put("audit-task", a -> {
            new AuditTaskExecutor().execute(IDIJSONUtils.cast(a[0], AuditTaskParam.class));
            return null;
        });
    }
}
