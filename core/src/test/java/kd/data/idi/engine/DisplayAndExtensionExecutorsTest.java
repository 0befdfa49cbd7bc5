/*
 * Checks the display decisions (future plans table, bill flow, statistics) and the extension
 * decisions on demo_expense bills, each run through SchemaRun. SchemaRun finds the schema by
 * number, builds an execute parameter and runs the schema executor. Each test boots engine-e3.json
 * again first, so the single idi_apiexerecord row asserted in each extension test belongs to that
 * test's run. The extension decision is AmountLimit, reached either directly as a plug-in class or
 * as a service whose check method takes the same arguments packed in JSON.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.StandIn;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.TableLineNode;
import kd.data.idi.decision.executor.IDecisionPlugin;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;

class DisplayAndExtensionExecutorsTest {

    /** The extension decision of the test data, as plug-in and as service: amount at most the parameter limit. */
    public static class AmountLimit implements IDecisionPlugin {

        /**
         * check unpacks the JSON argument into entityNumber, billId and the params map, calls
         * execute with a null decision key, and returns the item list serialised back to JSON. The
         * cast of params to a string map is unchecked, hence the suppression.
         */
        @SuppressWarnings("unchecked")
        public String check(String paramJson) {
            Map<?, ?> param = JSON.parseObject(paramJson);
            return JSON.toJSONString(execute((String) param.get("entityNumber"),
                    (String) param.get("billId"), null, (Map<String, String>) param.get("params")));
        }

        @Override
        public List<ApiDecisionResultItem> execute(String entityNumber, String billId, String decisionPk, Map<String, String> params) {
            // Loads only the amount field of the bill and compares it with the limit parameter as
            // BigDecimal. over is true only when the amount is strictly greater, so an amount
            // equal to the limit is green. For example, amount 2000 with limit 1000 gives
            // compareTo 1, so the item is alarming.
            boolean over = BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), entityNumber, "amount")
                    .getBigDecimal("amount").compareTo(new BigDecimal(params.get("limit"))) > 0;
            ApiDecisionResultItem item = new ApiDecisionResultItem();
            item.setStatus(over ? "alarming" : "green");
            item.setShowText(over ? "超限" : "未超限");
            // A single item is returned, and assertExtension reads the decision through this first
            // item.
            return Collections.singletonList(item);
        }
    }

    @BeforeEach
    void boot() {
        StandIn.boot("engine-e3.json");
    }

    /** The decisions of the schema on the bill, run by the schema executor. */
    private static List<DecisionResult> run(long billId, String schemaNumber) {
        // Only demo_expense bills are run here; the list holds the first area's decision results
        // in order.
        return SchemaRun.decisions("demo_expense", billId, schemaNumber);
    }

    /**
     * Takes the content of the given cell from each row, in row order; a row shorter than cell + 1
     * throws IndexOutOfBoundsException.
     */
    private static List<String> texts(List<List<HoverContent>> rows, int cell) {
        List<String> texts = new ArrayList<>();
        rows.forEach(row -> texts.add(row.get(cell).getContent()));
        return texts;
    }

    @Test
    void futureListsTheApplierPlansAfterTheBillDate() {
        // Column 1 of the table holds the plan names, and popover row 0 holds the first plan's
        // detail. A display decision carries no deduction, so getDeductPercent is null, not zero.
        DecisionResult result = run(3001, "S-FUTURE").get(0);
        assertEquals("后续出行计划", result.getTableDataResult().getTitle());
        assertEquals(Arrays.asList("客户拜访（上海）", "供应商审计（苏州）"), texts(result.getTableDataResult().getData(), 1));
        assertEquals("与华东区客户洽谈续约", result.getTableDataResult().getPopover().get(0).getContent());
        assertNull(result.getDeductPercent());
    }

    @Test
    void billFlowShowsTheLinkedBillsInNodeOrder() {
        List<TableLineNode> nodes = run(3001, "S-FLOW").get(0).getBillFlowResult().getNodeList();
        List<String> shown = new ArrayList<>();
        // Each node is flattened to status, title and first description text, so order and content
        // are compared in one assertion.
        nodes.forEach(node -> shown.add(node.getStatus() + " " + node.getTitle() + " " + node.getTitleDescrpt().get(0).getContent()));
        assertEquals(Arrays.asList("PAST 出差申请 CC-001", "NOW 费用报销单 BX-001", "FUTURE 付款 FK-001"), shown);
        // Node 1 is the current bill. Its first card holds labels in the left column and the
        // matching values in the right column, row for row.
        List<HoverContent> left = nodes.get(1).getCardList().get(0).getLeftText();
        assertEquals(Arrays.asList("报销金额", "申请人"), Arrays.asList(left.get(0).getContent(), left.get(1).getContent()));
        assertEquals(Arrays.asList("2000", "张三"), texts(nodes.get(1).getCardList().get(0).getRightText(), 0));
        // The flow of bill 3003 yields a single node.
        assertEquals(1, run(3003, "S-FLOW").get(0).getBillFlowResult().getNodeList().size());
    }

    @Test
    void statisticsAggregatesTheApplierRecords() {
        List<DecisionResult> results = run(3001, "S-STAT");
        DecisionResult grouped = results.get(0);
        assertEquals(Arrays.asList("费用类型", "金额", "笔数", "单笔最高"), grouped.getStatisticsResult().getTitleList());
        // Each grouped row is type, summed amount as text, count as an integer, and highest single
        // amount as text; for example, 差旅 sums 1800 over 2 records with a highest of 1200.
        assertEquals(Arrays.asList(Arrays.asList("住宿", "800", 1, "800"), Arrays.asList("差旅", "1800", 2, "1200"),
                Arrays.asList("招待", "300", 1, "300")), grouped.getStatisticsResult().getDataTable());
        DecisionResult total = results.get(1);
        assertEquals(true, total.getStatisticsResult().isHeadMode());
        // The head-mode total row has 2900, the sum 800 + 1800 + 300 of the grouped amounts, and
        // 1450, which is 2900 divided by the count 2.
        assertEquals(Collections.singletonList(Arrays.asList("2900", 2, "1450")), total.getStatisticsResult().getDataTable());
    }

    /** The extension decision found by its type, called on the bill over the limit and its call logged. */
    private static void assertExtension(String schemaNumber, String apiName) {
        // Bill 3001 is over the limit, so the decision status, its show text and its first api
        // item are all alarming, and 100 percent is deducted.
        DecisionResult over = run(3001, schemaNumber).get(0);
        assertEquals(Arrays.asList("alarming", "超限", "alarming"), Arrays.asList(over.getStatus(), over.getShowText(),
                over.getApiDecisionResultItems().get(0).getStatus()));
        assertEquals(0, new BigDecimal(100).compareTo(over.getDeductPercent()));
        // Exactly one call is logged, and its servicename shows the route taken: the service path
        // for the service type, or the plug-in class name for the plug-in type.
        assertEquals(1, MemoryStore.all("idi_apiexerecord").size());
        assertEquals(apiName, MemoryStore.all("idi_apiexerecord").get(0).getString("servicename"));
    }

    @Test
    void serviceExtensionIsCalledThroughTheDispatchAndLogged() {
        assertExtension("S-MSVC", "demo.demo_budget.AmountLimitService.check");
    }

    @Test
    void pluginExtensionIsCalledThroughItsClassAndLogged() {
        // getName gives the binary name of the nested class, with $ between outer and inner class,
        // and the logged record must hold that form.
        assertExtension("S-PLUGIN", AmountLimit.class.getName());
    }
}
