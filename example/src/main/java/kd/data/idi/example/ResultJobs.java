/*
 * Registers named jobs over stored schema runs into the shared job map; each job takes its
 * positional string arguments and returns an object, or null when it only has side effects. The
 * two clean jobs run the scheduler tasks under the thread's request context. "show" builds a fresh
 * converter, loads a run by id or a bill's latest run, optionally sets up manual adjustment, and
 * converts the run. The adjust, archive and isomerism jobs parse their arguments and hand them to
 * SchemaExeResultHelper. A missing argument throws ArrayIndexOutOfBoundsException and a
 * non-numeric id throws NumberFormatException.
 */
package kd.data.idi.example;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.dataconverter.IDIDecisionResultDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultJFDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultMobileDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultMobileStatisticDataConverter;
import kd.data.idi.dataconverter.IDISchemaResultOpDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultSSCDataConverter;
import kd.data.idi.dataconverter.IDISchemaResultStatisticDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultWorkflowMobileDataConvert;
import kd.data.idi.schedule.CleanSchemaExeResultFileTask;
import kd.data.idi.schedule.CleanSchemaExeResultTask;
import kd.data.idi.util.AutoApproveConfigHelper;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * The jobs on stored runs: what the platform's forms, scheduler and services call.
 */
class ResultJobs {

    static void register(Map<String, Function<String[], Object>> jobs) {
        jobs.put("clean-results", a -> {
            // RequestContext.get() creates and installs a context when the thread has none, so the
            // task always receives one; the task parameters are an empty map.
            new CleanSchemaExeResultTask().execute(RequestContext.get(), new HashMap<>());
            return null;
        });
        jobs.put("clean-result-files", a -> {
            new CleanSchemaExeResultFileTask().execute(RequestContext.get(), new HashMap<>());
            return null;
        });
        // show <pc|mobile|statistic|mobile-status|workflow-mobile|ssc|op|jf> <schemaResultId> [adjustTaskId]
        // show <converter> bill <entity> <billId>
        jobs.put("show", a -> {
            // Suppliers make a new converter on each call, so no converter state carries over
            // between shows; an unknown name gives null from the map, and the following get()
            // throws NullPointerException.
            Map<String, Supplier<Object>> converters = new LinkedHashMap<>();
            converters.put("pc", IDISchemaResultPCDataConvert::new);
            converters.put("mobile", IDISchemaResultMobileDataConvert::new);
            converters.put("statistic", IDISchemaResultStatisticDataConvert::new);
            converters.put("mobile-status", IDISchemaResultMobileStatisticDataConverter::new);
            converters.put("workflow-mobile", IDISchemaResultWorkflowMobileDataConvert::new);
            converters.put("ssc", IDISchemaResultSSCDataConverter::new);
            converters.put("op", IDISchemaResultOpDataConvert::new);
            converters.put("jf", IDISchemaResultJFDataConvert::new);
            Object converter = converters.get(a[0]).get();
            // a run by its id, or the bill's last run as the bill's panel shows it
            DynamicObject run = "bill".equals(a[1]) ? SchemaExeResultHelper.queryLastSchemaResultByCurrentSys(a[3], a[2], 0L, false, false, 0L)
                    : SchemaExeResultHelper.queryLastSchemaResultById(Long.valueOf(a[1]));
            // buildOriginal returns a pair, and only its key, the SchemaResult, is converted. In
            // the bill form the arguments are passed as billId a[3], then entity a[2]; for example
            // "show pc bill e 9" queries bill 9 of entity e.
            SchemaResult result = SchemaExeResultHelper.buildOriginal(run).getKey();
            if (converter instanceof IDISchemaResultDataConvert) {
                // The bill form has no adjust task id. Otherwise a[2] is used when present: "show
                // ssc 123 456" sets up task 456 with the SSC flag true, while "show pc 123" passes
                // null.
                String adjustTaskId = "bill".equals(a[1]) ? null : a.length > 2 ? a[2] : null;
                SchemaExeResultHelper.applyManualAdjustSetup((IDISchemaResultDataConvert) converter, "ssc".equals(a[0]), adjustTaskId);
            }
            // Op and JF converters are returned through their own types' convertObject, ahead of
            // the general cast below.
            if (converter instanceof IDISchemaResultOpDataConvert) {
                return ((IDISchemaResultOpDataConvert) converter).convertObject(result, result.getSchema());
            }
            if (converter instanceof IDISchemaResultJFDataConvert) {
                return ((IDISchemaResultJFDataConvert) converter).convertObject(result, result.getSchema());
            }
            // Every remaining converter must be an IDISchemaResultDataConvert, or this cast throws
            // ClassCastException.
            return ((IDISchemaResultDataConvert) converter).convertObject(result, result.getSchema());
        });
        // decision-change <earlier schemaResultId> <later schemaResultId> <decision pk>
        jobs.put("decision-change", a -> {
            // Both runs are rebuilt and the decision is looked up by the pk text a[2] in each; if
            // a run lacks that decision, the lookup gives null.
            DecisionResult earlier = SchemaExeResultHelper.buildOriginalNeedRunning(SchemaExeResultHelper.queryLastSchemaResultById(Long.valueOf(a[0]))).get(a[2]);
            DecisionResult later = SchemaExeResultHelper.buildOriginalNeedRunning(SchemaExeResultHelper.queryLastSchemaResultById(Long.valueOf(a[1]))).get(a[2]);
            // The argument order is later first, then earlier, the reverse of the command line.
            return new IDIDecisionResultDataConvert().convertObject(later, earlier);
        });
        // adjust <schemaResultId> <messages JSON> <source> <taskId>: then the pass-after-adjustment flag
        jobs.put("adjust", a -> {
            // The anonymous TypeReference subclass keeps the generic type, so fastjson parses each
            // element as a Map rather than a bare JSON object.
            List<Map<String, Object>> messages = JSON.parseObject(a[1], new TypeReference<List<Map<String, Object>>>() { });
            boolean adjusted = SchemaExeResultHelper.batchAdjustItemResult(Long.parseLong(a[0]), messages, a[2], a[3]);
            // The pass flag is recomputed after the adjustment whatever it returned; the job
            // returns only the adjustment's boolean, and the recomputed flag is stored, not
            // returned.
            SchemaExeResultHelper.calcAndUpdateAdjustIsPass(Long.parseLong(a[0]));
            return adjusted;
        });
        // adjust-pass-task <taskId> <source>
        jobs.put("adjust-pass-task", a -> {
            SchemaExeResultHelper.calcAndUpdateAdjustIsPassByTask(a[0], a[1]);
            return null;
        });
        // archive <schemaResultId> <workflowTaskId> <isSSCTask> <isSSCSpecialTask> <sscTaskId> <needAiAttachmentResult>
        jobs.put("archive", a -> {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
            // count as false; each id must parse as a long.
            SchemaExeResultHelper.tempToFile(Long.parseLong(a[0]), Long.parseLong(a[1]), Boolean.parseBoolean(a[2]),
                    Boolean.parseBoolean(a[3]), Long.parseLong(a[4]), Boolean.parseBoolean(a[5]));
            return null;
        });
        // isomerism-export <isomerismBillId> <isomerismTaskId>: the full result, then archived and the archive's full result
        jobs.put("isomerism-export", a -> {
            // LinkedHashMap keeps the three entries in call order. The archive step runs between
            // the two reads, so the third entry reflects the archive that the second made.
            Map<String, Object> result = new LinkedHashMap<>();
            DynamicObject record = SchemaExeResultHelper.queryLastSchemaResultByIsomerism(null, null, a[0], a[1]);
            // The record is read with false and the archive file with true.
            result.put("intactResult", SchemaExeResultHelper.intactResultByIsomerism(record, false));
            result.put("tempToFileByIsomerism", SchemaExeResultHelper.tempToFileByIsomerism(a[0], a[1]));
            DynamicObject file = SchemaExeResultHelper.querySchemaResultFileByIsomerism(null, null, a[0], a[1]);
            // When no archive file is found, the entry is null rather than left out.
            result.put("intactFileResult", file == null ? null : SchemaExeResultHelper.intactResultByIsomerism(file, true));
            return result;
        });
        // a[0] is parsed as the long config id.
        jobs.put("autoapprove-config", a -> AutoApproveConfigHelper.processConfig(Long.parseLong(a[0])));
    }
}
