/*
 * Checks SchemaExecutor end to end against stored data: which areas and decisions run, the score,
 * and the stored run and item rows. It also covers the failure paths, the no-score mode, and
 * keeping a workflow task's adjustments on a rerun. The last test covers the two background
 * executors chosen by the parallelVersion parameter. Each test boots its own data file, and stored
 * runs are read back through SchemaExeResultHelper and idi_itemexeresult.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.StandIn;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.dataconverter.IDISchemaResultSSCDataConverter;
import kd.data.idi.util.SchemaExeResultHelper;

class SchemaExecutorTest {

    /**
     * Builds the parameter for a demo_reimburse bill without AI attachments; a task id above zero
     * also sets the task flag SchemaRun derives from it.
     */
    private static ExecuteParam param(long billId, String schemaNumber, long workflowTaskId) {
        return SchemaRun.param("demo_reimburse", billId, schemaNumber, workflowTaskId, false);
    }

    private static DynamicObjectCollection items(long schemaResultId) {
        // Reads the stored item rows of one run by schemaresultid: row id, decision item id,
        // status and deduction.
        return QueryServiceHelper.query("idi_itemexeresult", "id,itemid,status,deduction",
                new QFilter[]{new QFilter("schemaresultid", "=", schemaResultId)});
    }

    @Test
    void runsTheStartedAreasAndStoresTheRun() {
        StandIn.boot("engine.json");
        SchemaResult result = new SchemaExecutor().execute(param(701L, "S-AREA", 0L));
        // the large-amount area runs; the area for non-urgent bills and the disabled decision do not
        assertEquals(50, result.getScore());
        assertEquals("succeed", SchemaExeResultHelper.querySchemaResultById(result.getSchemaResultId()).getString("status"));
        DynamicObjectCollection items = items(result.getSchemaResultId());
        assertEquals(1, items.size());
        // Only d1 is stored, and the sign of its deduction is 0, so nothing was deducted from it.
        assertEquals("d1", items.get(0).getString("itemid"));
        assertEquals(0, items.get(0).getBigDecimal("deduction").signum());
    }

    @Test
    void aThrowingDecisionFailsTheRunWhichShowsThroughTheConverters() {
        StandIn.boot("engine-checks.json");
        SchemaResult result = new SchemaExecutor().execute(SchemaRun.param("demo_travel", 602L, "S-THROW", 0L, false));
        // the decision that throws loses its whole mark: 30 of the invoice check, 30 of the unknown rule
        assertEquals(46, result.getScore());
        // The stored run is looked up as the latest for bill "602" of demo_travel, rebuilt with
        // buildOriginal, and converted by IDISchemaResultSSCDataConverter. The third
        // notDetectedItem entry carries the rule error.
        DynamicObject run = SchemaExeResultHelper.queryLastSchemaResultByCurrentSys("602", "demo_travel", 0L, false, false, 0L);
        assertEquals("failed", run.getString("status"));
        SchemaResult stored = SchemaExeResultHelper.buildOriginal(run).getKey();
        Map<String, Object> ssc = new IDISchemaResultSSCDataConverter().convertObject(stored, stored.getSchema());
        assertEquals("发票规则有误:不支持的票据检查规则：Z999", ((List<?>) ssc.get("notDetectedItem")).get(2));
    }

    @Test
    void aFailureOutsideTheDecisionsFailsTheStoredRun() {
        StandIn.boot("engine.json");
        ExecuteParam param = param(701L, "S-AREA", 0L);
        // no executor is found for the decision type
        param.getSchema().getArea().get(0).getDecision().get(0).setMatchType("nosuch");
        assertThrows(KDBizException.class, () -> new SchemaExecutor().execute(param));
        assertEquals("failed", SchemaExeResultHelper.queryLastSchemaResultByCurrentSys("701", "demo_reimburse", 0L, false, false, 0L).getString("status"));
    }

    @Test
    void noScoreModeReportsNoScore() {
        StandIn.boot("engine.json");
        // S-TREAT is scored in no-score mode, so the run reports -1 instead of a mark.
        assertEquals(-1, new SchemaExecutor().execute(param(701L, "S-TREAT", 0L)).getScore());
    }

    @Test
    void aRerunOfTheTaskKeepsItsAdjustments() {
        StandIn.boot("engine.json");
        // Task id 7100 makes this a workflow task run. The task's adjustment row must point at the
        // new run's item id, and the run is stored with adjustispass "1".
        SchemaResult result = new SchemaExecutor().execute(param(701L, "S-AREA", 7100L));
        Object itemId = items(result.getSchemaResultId()).get(0).get("id");
        assertEquals(itemId, QueryServiceHelper.queryOne("idi_adjustitemexeresult", "itemresultid",
                new QFilter[]{new QFilter("taskid", "=", "7100")}).get("itemresultid"));
        assertEquals("1", QueryServiceHelper.queryOne("idi_schemaexeresult", "adjustispass",
                new QFilter[]{new QFilter("id", "=", result.getSchemaResultId())}).getString("adjustispass"));
    }

    @Test
    void backgroundRunsFinishTheStoredRun() throws InterruptedException {
        // An empty version saves no parallelVersion row and must select SchemaParallelExecutor; v2
        // must select SchemaParallelV2Executor.
        for (String version : new String[]{"", "v2"}) {
            assertEquals(50, background("engine.json", version, () -> param(701L, "S-AREA", 0L)));
            // the statistics decisions deduct nothing: each keeps its mark
            assertEquals(100, background("engine-e3.json", version, () -> SchemaRun.param("demo_expense", 3001L, "S-STAT", 0L, false)));
        }
    }

    /** The score of the stored run rebuilt once the background executor of the version has finished it. */
    private static int background(String data, String version, Supplier<ExecuteParam> param) throws InterruptedException {
        StandIn.boot(data);
        // Drops the cached parallelVersion so the factory sees the row saved below, or none.
        CacheManager.del("param", "parallelVersion");
        if (!version.isEmpty()) {
            DynamicObject parallel = BusinessDataServiceHelper.newDynamicObject("idi_param_config");
            parallel.set("param_key", "parallelVersion");
            parallel.set("param_val", version);
            SaveServiceHelper.save(new DynamicObject[]{parallel});
        }
        SchemaParallelExecutor executor = SchemaParallelExecutorFactory.getSchemaParallelExecutor();
        assertEquals(version.isEmpty() ? SchemaParallelExecutor.class : SchemaParallelV2Executor.class, executor.getClass());
        long id = executor.execute(param.get()).getSchemaResultId();
        DynamicObject run = SchemaExeResultHelper.querySchemaResultById(id);
        // Polls up to 100 times at 50 ms, about 5 seconds in all, while the stored status is
        // running; a run still running after that fails the next assertion.
        for (int i = 0; i < 100 && "running".equals(run.getString("status")); i++) {
            Thread.sleep(50);
            run = SchemaExeResultHelper.querySchemaResultById(id);
        }
        assertEquals("succeed", run.getString("status"));
        assertEquals("succeed", items(id).get(0).getString("status"));
        // The score is taken from the stored run rebuilt with buildOriginal after the background
        // work has finished.
        return SchemaExeResultHelper.buildOriginal(run).getKey().getScore();
    }
}
