/*
 * Runs each schema-result converter over results rebuilt from stored runs and checks the panel,
 * summary and export shapes they produce. Every test except the last reloads the store through
 * run, so a SchemaResult edited in one test never reaches another. Converter output is inspected
 * after a JSON round trip, so fields are read by their serialized names.
 */
package kd.data.idi.dataconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.data.idi.StandIn;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * Each converter over the stored runs: 501 in score mode (a failing, a passing and a failed
 * decision), 502 in no-score mode.
 */
class SchemaResultConvertersTest {

    /**
     * Reboots results.json on every call, then rebuilds the SchemaResult from the last stored run
     * for that id; buildOriginal returns a Pair whose key is the result.
     */
    private static SchemaResult run(long id) {
        StandIn.boot("results.json");
        return SchemaExeResultHelper.buildOriginal(SchemaExeResultHelper.queryLastSchemaResultById(id)).getKey();
    }

    private static JSONObject json(Object result) {
        // Round-trips through fastjson so nested beans can be read as JSONObject and JSONArray by
        // serialized name.
        return JSON.parseObject(JSON.toJSONString(result));
    }

    @Test
    void pcPanelShowsTheScoreAndOneRowPerResult() {
        SchemaResult result = run(501);
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        // the panel of workflow task 7001 shows its adjustments, and may adjust (parameter generalmanual)
        SchemaExeResultHelper.applyManualAdjustSetup(converter, false, "7001");
        // Converted only after the setup call above, because the adjustment fields asserted below
        // come from it.
        JSONObject pc = json(converter.convertObject(result, result.getSchema()));
        assertEquals("30分", pc.getJSONArray("headerList").getJSONObject(0).getJSONArray("mainDesc").getJSONObject(0).getString("content"));
        assertEquals(1, pc.getJSONArray("cardModelList").size());
        // Entity row 0 is the card's summary row, so the first result's row is at index 1.
        JSONObject linkedBillRow = pc.getJSONArray("cardModelList").getJSONObject(0).getJSONArray("entity").getJSONObject(1);
        assertEquals("a1_d1_0", linkedBillRow.getString("highLightAttr"));
        assertEquals("1", linkedBillRow.getString("adjustStatus"));
        assertTrue(linkedBillRow.getBoolean("adjustEnabled"));
    }

    @Test
    void aPassingRowWithDetailsCountsAsAPass() {
        SchemaResult result = run(501);
        // d1's rule now passes and shows its details on the status icon ("more" variant), beside the passing d2
        LinkUpBillResult linked = result.getAreaResults().get(0).getDecisionResults().get(0).getLinkUpBillResults().get(0);
        // Turning d1's only linked-bill result into a green pass with details raises the summary
        // row's pass count from 1 to 2.
        linked.setPass(true);
        linked.setStatus("green");
        DecisionFrontEndResult details = new DecisionFrontEndResult();
        details.setHoverContent(Collections.singletonList(Collections.singletonList(HoverContent.createText("报销金额 1200"))));
        linked.setFrontEndResult(details);
        JSONArray rows = json(new IDISchemaResultPCDataConvert().convertObject(result, result.getSchema()))
                .getJSONArray("cardModelList").getJSONObject(0).getJSONArray("entity");
        // A passing row that carries details takes the more_g.png icon.
        assertEquals("more_g.png", rows.getJSONObject(1).getJSONArray("mainDesc").getJSONObject(0).getString("iconName"));
        assertEquals("2项检查项合规", rows.getJSONObject(0).getJSONArray("mainDesc").getJSONObject(1).getString("content"));
    }

    @Test
    void mobileCardLeadsToTheDetails() {
        SchemaResult result = run(501);
        JSONObject mobile = json(new IDISchemaResultMobileDataConvert().convertObject(result, result.getSchema()));
        assertEquals("点击查看洞察明细", mobile.getJSONArray("headerList").getJSONObject(0).getJSONArray("mainDesc").getJSONObject(1).getString("content"));
    }

    @Test
    void statisticPanelCarriesTheRowsAndTheAssistant() {
        SchemaResult result = run(501);
        JSONObject statistic = json(new IDISchemaResultStatisticDataConvert().convertObject(result, result.getSchema()));
        // a summary of what was not detected, then each decision (d1 by its failing rule) with its status icon
        JSONArray rows = statistic.getJSONArray("cardModelList").getJSONObject(0).getJSONArray("entity");
        // The 2 here matches the other count below: d1 and d3 of the three decisions.
        assertEquals("2项检查项未正常检测出", rows.getJSONObject(0).getJSONArray("mainDesc").getJSONObject(1).getString("content"));
        List<String> decisions = new ArrayList<>();
        for (int i = 1; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            decisions.add(row.getString("decisionId") + ":" + row.getJSONArray("mainDesc").getJSONObject(0).getString("iconName"));
        }
        // Rows follow decision order; d1 and d3 share the exception icon although d1 failed its
        // rule and d3 failed to load its data.
        assertEquals(Arrays.asList("d1:exception.png", "d2:agree_13_13.png", "d3:exception.png"), decisions);
        JSONObject counts = statistic.getJSONObject("aiResult").getJSONObject("statistic");
        // Here other equals total minus green: 3 − 1 = 2.
        assertEquals(Arrays.asList(3, 1, 2), Arrays.asList(counts.getInteger("total"), counts.getInteger("green"), counts.getInteger("other")));
    }

    @Test
    void mobileStatusCounts() {
        SchemaResult result = run(501);
        Map<String, Object> counts = new IDISchemaResultMobileStatisticDataConverter().convertObject(result, result.getSchema());
        assertEquals(3, counts.get("total"));
        assertEquals(1, counts.get("success"));
        assertEquals(2, counts.get("exception"));
        // a decision without a status is counted, as an unrecognised one
        result.getAreaResults().get(0).getDecisionResults().get(1).setStatus(null);
        // With d2's status cleared, total stays 3 while success drops from 1 to 0.
        counts = new IDISchemaResultMobileStatisticDataConverter().convertObject(result, result.getSchema());
        assertEquals(3, counts.get("total"));
        assertEquals(0, counts.get("success"));
    }

    @Test
    void workflowSummaryScoresOnlyInScoreMode() {
        SchemaResult scored = run(501);
        // Run 501 was stored in score mode and gives 30, the figure the PC header shows as 30分;
        // for run 502 the key is left out entirely, not set to zero.
        assertEquals(30, new IDISchemaResultWorkflowMobileDataConvert().convertObject(scored, scored.getSchema()).get("score"));
        SchemaResult unscored = run(502);
        assertFalse(new IDISchemaResultWorkflowMobileDataConvert().convertObject(unscored, unscored.getSchema()).containsKey("score"));
    }

    @Test
    void sscSummaryListsWhatDidNotPass() {
        SchemaResult result = run(501);
        Map<String, Object> ssc = new IDISchemaResultSSCDataConverter().convertObject(result, result.getSchema());
        assertEquals(Boolean.FALSE, ssc.get("isPass"));
        // Each failed decision contributes its show text in decision order; d2 passed and is
        // absent, and d3's text is prefixed with its decision name.
        assertEquals(Arrays.asList("报销金额 1200 超出标准 800", "重复报销:数据加载异常，请联系管理员"), ssc.get("notDetectedItem"));
    }

    @Test
    void billOperationIsForcedByTheFailingForceDecision() {
        SchemaResult result = run(501);
        Map<String, Object> op = new IDISchemaResultOpDataConvert().convertObject(result, result.getSchema());
        // Both control fields are force because of the failing d1; d3 failed as well but is not
        // listed in content, whose entries read decision name：show text.
        assertEquals("force", op.get("controlStatus"));
        assertEquals("force", op.get("gradeControlStatus"));
        assertEquals(Arrays.asList("报销标准检查：报销金额 1200 超出标准 800"), op.get("content"));
    }

    @Test
    void nestedExportKeepsTheLinkedBillDecisions() {
        SchemaResult result = run(501);
        JSONObject jf = json(new IDISchemaResultJFDataConvert().convertObject(result, result.getSchema()));
        // The first decision of the first area is exported by name under the lowercase keys
        // arearesults and decisionresults.
        assertEquals("报销标准检查", jf.getJSONArray("arearesults").getJSONObject(0).getJSONArray("decisionresults").getJSONObject(0).getString("decision"));
        // a result without areas (no schema found) exports its status alone
        SchemaResult empty = new SchemaResult();
        empty.setStatus("empty");
        // A null schema is accepted; arearesults is still present, as an empty list.
        Map<String, Object> nothing = new IDISchemaResultJFDataConvert().convertObject(empty, null);
        assertFalse(((List<?>) nothing.get("arearesults")).iterator().hasNext());
    }

    @Test
    void decisionChangeBetweenTwoRuns() {
        // Boots once, because runs 500 and 501 must be read from the same store.
        StandIn.boot("results.json");
        // Maps decision id to DecisionResult for one stored run.
        Map<String, DecisionResult> earlier = SchemaExeResultHelper.buildOriginalNeedRunning(SchemaExeResultHelper.queryLastSchemaResultById(500L));
        Map<String, DecisionResult> later = SchemaExeResultHelper.buildOriginalNeedRunning(SchemaExeResultHelper.queryLastSchemaResultById(501L));
        IDIDecisionResultDataConvert convert = new IDIDecisionResultDataConvert();
        // The later result goes first and the earlier second; across these runs the result is true
        // for d2 and false for d1.
        assertTrue(convert.convertObject(later.get("d2"), earlier.get("d2")));
        assertFalse(convert.convertObject(later.get("d1"), earlier.get("d1")));
    }
}
