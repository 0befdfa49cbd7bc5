/*
 * Before each test, engine-query.json is booted, the cached kuaidi token is cleared and an
 * OutsideServer is started; the server is stopped after the test. Every query decision therefore
 * talks to that server and starts without a token. Bill 711 passes every query and bill 712 fails
 * every query. assertStatus compares status, deduction and show text as one list, so a failure
 * shows all three at once.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.data.idi.Outside;
import kd.data.idi.StandIn;
import kd.data.idi.data.Courier;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.FasindexResult;
import kd.data.idi.data.HoverContent;
import outside.OutsideServer;

/**
 * The query decisions (news, logistics, general ledger, budget, fasindex), each run with its schema by the schema
 * executor, on a bill that passes (711, org 华东) and one that fails (712, org 华南, unknown supplier and parcel).
 */
class QueryExecutorsTest {

    private OutsideServer server;

    @BeforeEach
    void boot() {
        StandIn.boot("engine-query.json");
        // Removes the token cached under kuaidi so each test fetches a token of its own.
        CacheManager.del("token", "kuaidi");
        server = Outside.start();
    }

    @AfterEach
    void stop() {
        Outside.stop(server);
    }

    private static DecisionResult run(long billId, String schemaNumber) {
        return SchemaRun.decisions("demo_purchase", billId, schemaNumber).get(0);
    }

    private static void assertStatus(String status, int deduction, String showText, DecisionResult result) {
        // The deduction percent is compared through intValue, so it must be non-null, and any
        // fraction is dropped.
        assertEquals(Arrays.asList(status, deduction, showText),
                Arrays.asList(result.getStatus(), result.getDeductPercent().intValue(), result.getShowText()));
    }

    /**
     * Joins the cells of each hover row with ": ", so a two-cell row such as account and balance
     * becomes "1002 银行存款: 850000.00".
     */
    private static List<String> hoverRows(DecisionResult result) {
        return result.getFrontEndResult().getHoverContent().stream()
                .map(row -> row.stream().map(HoverContent::getContent).collect(Collectors.joining(": ")))
                .collect(Collectors.toList());
    }

    @Test
    void newsOfTheSupplierOrNone() {
        DecisionResult found = run(711, "S-NEWS");
        assertStatus("green", 0, "星河贸易有限公司：检索到2条新闻", found);
        assertEquals("李四", found.getNewsResult().getCompanyList().get(0).getLegalPerson());
        assertEquals("星河贸易新仓储中心投入使用", found.getNewsResult().getNewsList().get(0).getTitle());
        DecisionResult none = run(712, "S-NEWS");
        // An unknown supplier gives an alarming result with full deduction and an empty, not null,
        // company list.
        assertStatus("alarming", 100, "未检索到“无名商行”的企业信息", none);
        assertTrue(none.getNewsResult().getCompanyList().isEmpty());
    }

    @Test
    void parcelsTrackedAndKeptSignedOnesNotAskedAgain() {
        DecisionResult tracked = run(711, "S-COURIER");
        assertStatus("green", 0, "共2单，已签收1单", tracked);
        List<Courier> couriers = tracked.getCourierDataResult().getCourierList();
        assertEquals("签收 2024-05-07 15:00:00", couriers.get(0).getTimeDesc());
        assertEquals("派件 2024-05-09 08:00:00", couriers.get(1).getTimeDesc());
        assertEquals("已揽收", couriers.get(1).getTableLine().get(1).getTitle());
        // the signed parcel is read from the kept record, the other is asked again and its record replaced
        MemoryStore.delete("outside_parcel", MemoryStore.select("outside_parcel", null).subList(0, 1));
        assertStatus("green", 0, "共2单，已签收1单", run(711, "S-COURIER"));
        assertEquals(2, MemoryStore.all("idi_logistics_info").size());

        DecisionResult failed = run(712, "S-COURIER");
        assertStatus("alarming", 100, "1单物流信息查询失败", failed);
        // For a failed parcel, the time text carries the server's message, and an error record
        // keeps the bill number and the error code.
        assertEquals("no parcel yunda YD0000001", failed.getCourierDataResult().getCourierList().get(0).getTimeDesc());
        DynamicObject error = MemoryStore.all("idi_logistics_errorinfo").get(0);
        assertEquals(Arrays.asList("CG-002", "40004"), Arrays.asList(error.getString("billno"), error.getString("code")));
    }

    @Test
    void balancesOfTheConfiguredAccountsInTheCurrentPeriod() {
        DecisionResult result = run(711, "S-GL");
        // 970000.50 is 850000.00 + 120000.50, the balances of the two configured accounts.
        assertStatus("green", 0, "期末余额合计：970000.50", result);
        assertEquals(Arrays.asList("1002 银行存款: 850000.00", "2202 应付账款: 120000.50"), hoverRows(result));
        assertStatus("alarming", 100, "未查询到科目余额", run(712, "S-GL"));
    }

    @Test
    void budgetsOfTheBillsOrg() {
        DecisionResult result = run(711, "S-BUDGET");
        // The total 145000 sums the available amounts of all budget rows; the first row's 65000 is
        // its 100000 budget minus 35000 used.
        assertStatus("green", 0, "可用预算合计：145000", result);
        assertEquals("差旅费预算: 预算100000，已用35000，可用65000", hoverRows(result).get(0));
        assertStatus("alarming", 100, "未查询到预算数据", run(712, "S-BUDGET"));
    }

    @Test
    void indexesOfTheBillsOrgAsNumericText() {
        DecisionResult result = run(711, "S-FASINDEX");
        assertStatus("green", 0, "查询到3个指标", result);
        List<FasindexResult.FasindexCardDataResult> cards = result.getFasindexResult().getCardData();
        // Index values are compared as text, in card order.
        assertEquals(Arrays.asList("0.4523", "12345678", "0.125"), cards.stream().map(FasindexResult.FasindexCardDataResult::getValue)
                .collect(Collectors.toList()));
        // Dimensions 0 and 2 of card 1 hold its index name and its currency.
        assertEquals(Arrays.asList("营业收入", "人民币"), Arrays.asList(cards.get(1).getDimension().get(0).value,
                cards.get(1).getDimension().get(2).value));
        DecisionResult none = run(712, "S-FASINDEX");
        assertStatus("alarming", 100, "未查询到指标数据", none);
        // With no data, the fasindex result itself is null, while the news decision keeps an empty
        // list.
        assertNull(none.getFasindexResult());
    }
}
