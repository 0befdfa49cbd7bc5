/*
 * Times schema and decision execution, writes the timings to the log, and records a business
 * metric for slow schema runs. executeDecision times one decision and adds an entry to the
 * caller's detailLabels map. recordTotalExecutionTime later logs the schema labels merged with
 * every timing gathered in that map. So decisions should run before the total is recorded, with
 * the same mutable map passed to both.
 */
package kd.data.idi.engine;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 性能自定义指标工具类，可记录决策项执行自定义指标及各决策项执行耗时
 */
public class SchemaPerformanceHelper {

    private static final String APP_NAME = "idi";

    private static final String FORM_NAME = "idi_schema_config";

    private static final String METRIC_NUMBER = "data_idi_decisionExecution";

    /** 规则执行耗时超过两秒，记决策项执行自定义指标 */
    private static final Long EXECUTION_TIME_THRESHOLD_MS = 2000L;

    /**
     * 记录性能指标，并返回决策项执行结果
     */
    public static DecisionResult executeDecision(DecisionExecutor decisionExecutor, SchemaContext schemaContext,
        Decision decision, Map<String, String> detailLabels, Area area) {
        long startTime = System.currentTimeMillis();
        DecisionResult result = decisionExecutor.execute(schemaContext, decision);
        // endTime is taken straight after execute, so the logging and label recording below are
        // not counted in the elapsed time.
        long endTime = System.currentTimeMillis();
        long elapsed = endTime - startTime;
        logDecisionExecutionTime(decisionExecutor, elapsed);
        recordSingleDecisionTime(schemaContext, detailLabels, area, decision, elapsed);
        return result;
    }

    private static void logDecisionExecutionTime(DecisionExecutor decisionExecutor, long elapsed) {
        SchemaExecutorLogger.info(
            String.format(ResManager.loadKDString("执行%s耗时%dms", "SchemaExecutor_1", "data-idi-core"),
                decisionExecutor.toString(), elapsed));
    }

    /**
     * 记录规则总执行时间
     */
    public static void recordTotalExecutionTime(Schema schema, Map<String, String> detailLabels, long startTime) {
        // The caller must capture startTime with System.currentTimeMillis; for example, a start of
        // 1000 and a current time of 3500 give 2500ms.
        long totalTimeMs = System.currentTimeMillis() - startTime;
        recordMetricsAndLog(schema, totalTimeMs, detailLabels);
    }

    private static void recordMetricsAndLog(Schema schema, Long totalTimeMs, Map<String, String> detailLabels) {
        Map<String, String> ckLabels = new HashMap<>();
        ckLabels.put("schemaNum", schema.getNumber());
        ckLabels.put("schemaName", schema.getName());
        // The comparison is strict, so a run of exactly 2000ms is only logged, and 2001ms is also
        // recorded as a metric.
        if (totalTimeMs > EXECUTION_TIME_THRESHOLD_MS) {
            BizMetricsServiceHelper.record(APP_NAME, FORM_NAME, METRIC_NUMBER,
                new Date(), ckLabels, totalTimeMs.longValue());
        }
        // Detail labels are merged after the metric call, so the metric carries only schemaNum and
        // schemaName. A detail key with either of those names replaces that value in the log line.
        ckLabels.putAll(detailLabels);
        String ckLabelsStr = mapToString(ckLabels);
        SchemaExecutorLogger.info("executeSchema %s cost: %dms", ckLabelsStr,
            totalTimeMs);
    }

    /**
     * Builds text such as "schemaNum=S1, schemaName=Demo". The entry order follows HashMap
     * iteration, so it is not fixed.
     */
    private static String mapToString(Map<String, String> map) {
        return map.entrySet().stream()
            .map(entry -> entry.getKey() + "=" + entry.getValue())
            .collect(Collectors.joining(", "));
    }

    /**
     * 记录决策项执行时间
     */
    private static void recordSingleDecisionTime(SchemaContext schemaContext, Map<String, String> detailLabels,
        Area area, Decision decision, long elapsedTime) {
        // A title "Head", a decision "Credit" and an entity type "bill" give the key
        // "Head_Credit_bill" with the value "350ms". A second run with the same key overwrites the
        // earlier timing.
        String labelKey = StringUtils.join(
            area.getTitle(), "_", decision.getName(), "_", schemaContext.getEntityType()
        );
        String labelValue = StringUtils.join(String.valueOf(elapsedTime), "ms");
        detailLabels.put(labelKey, labelValue);
    }
}
