/*
 * Shared by the engine tests. param builds an ExecuteParam for a loaded bill and for the schema
 * picked by number from SchemaSearcher.findByBillAll. execute runs that parameter through a new
 * SchemaExecutor, and decisions and highLights read the run's first area. Every helper assumes the
 * named schema is among those found for the bill and that the first area is the one of interest.
 */
package kd.data.idi.engine;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * Runs a schema on a bill as the program does: the schema found for the bill, an execute parameter, the schema executor.
 */
final class SchemaRun {

    private SchemaRun() {
    }

    static ExecuteParam param(String entity, long billId, String schemaNumber, long workflowTaskId, boolean needAiAttachment) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        Schema schema = null;
        // Keeps the last schema in findByBillAll order whose number matches; if none matches,
        // schema stays null and is passed on as is.
        for (Schema found : new SchemaSearcher().findByBillAll(bill)) {
            schema = schemaNumber.equals(found.getNumber()) ? found : schema;
        }
        // Only the schema, entity, bill id, bill, AI attachment flag and task id vary; the task
        // flag is workflowTaskId > 0, so 0 means no task.
        return new ExecuteParam(schema, entity, billId, bill, "", false, needAiAttachment, false, null, null, null,
                workflowTaskId > 0, workflowTaskId, false, false, 0L);
    }

    static SchemaResult execute(String entity, long billId, String schemaNumber, boolean needAiAttachment) {
        return new SchemaExecutor().execute(param(entity, billId, schemaNumber, 0L, needAiAttachment));
    }

    /** The results of the decisions of the run's first area. */
    static List<DecisionResult> decisions(SchemaResult run) {
        // A run with no area results throws IndexOutOfBoundsException here.
        return run.getAreaResults().get(0).getDecisionResults();
    }

    static List<DecisionResult> decisions(String entity, long billId, String schemaNumber) {
        return decisions(execute(entity, billId, schemaNumber, false));
    }

    /** The highlights the run stored for a decision of its first area, read as the bill form reads them. */
    static List<BaseHighLight> highLights(SchemaResult run, int decisionIndex) {
        AreaResult area = run.getAreaResults().get(0);
        Decision decision = area.getDecisionResults().get(decisionIndex).getDecision();
        // The stored highlights come back as a map keyed by match type, looked up by run, area key
        // and decision key; the JSON under the decision's own type is parsed into highlight
        // objects.
        Map<String, String> highLights = SchemaExeResultHelper.queryItemResultHighLight(run.getSchemaResultId(),
                area.getArea().getPk(), decision.getPk());
        return JSON.parseArray(highLights.get(decision.getMatchType()), BaseHighLight.class);
    }
}
