/*
 * Runs each kind of check decision through SchemaRun on bills 601 to 604 of one booted store and
 * checks pass state, status, show text, hover tables and the share of the mark deducted. The store
 * is rebooted before each test. The repeated-bill tests also start the outside server, and the
 * parameter test drops the cached value both before and after it runs.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.Outside;
import kd.data.idi.StandIn;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.InvoiceImageResult;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.SchemaResult;
import outside.OutsideServer;

/**
 * The check decisions (linked-bill rules, repeated bills, invoices, attachments), each run with its schema on the
 * bill by the schema executor.
 */
class CheckDecisionExecutorsTest {

    @BeforeEach
    void boot() {
        StandIn.boot("engine-checks.json");
    }

    /**
     * Executes the schema on a demo_travel bill and picks one decision by its position in the
     * result list.
     */
    private static DecisionResult run(String schemaNumber, long billId, int decisionIndex) {
        return SchemaRun.decisions("demo_travel", billId, schemaNumber).get(decisionIndex);
    }

    private static List<String> texts(List<HoverContent> row) {
        // Reduces one hover row to its cell texts, so whole rows can be compared as lists.
        return Arrays.asList(row.stream().map(HoverContent::getContent).toArray(String[]::new));
    }

    private static void assertPercent(int expected, BigDecimal actual) {
        // compareTo ignores scale, so 50 matches a deduction stored as 50.00; a null deduction
        // throws instead of comparing.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "percent " + actual);
    }

    @Test
    void linkUpBillOneResultPerRuleItsRowsShareTheMark() {
        // 602: row 1 (3000) breaks the rule, row 2 (800) keeps it; each row is half of the mark
        List<LinkUpBillResult> results = run("S-LINK", 602, 0).getLinkUpBillResults();
        assertEquals(2, results.size());
        LinkUpBillResult failed = results.get(0);
        assertEquals(Arrays.asList(0, false, "alarming", "单笔行程超过2000元"),
                Arrays.asList(failed.getMatchRule(), failed.isPass(), failed.getStatus(), failed.getShowText()));
        // Each of the two rows carries half the mark, so the failing row costs 50 and the passing
        // row nothing.
        assertPercent(50, failed.getDeductPercent());
        // Hover row 0 holds the column titles; row 1 holds the failing entry's line number and
        // amount.
        assertEquals(Arrays.asList("行号", "行程金额"), texts(failed.getFrontEndResult().getHoverContent().get(0)));
        assertEquals(Arrays.asList("1", "3000"), texts(failed.getFrontEndResult().getHoverContent().get(1)));
        assertEquals(Arrays.asList(1, true), Arrays.asList(results.get(1).getMatchRule(), results.get(1).isPass()));
        // A passing row carries no front-end details.
        assertNull(results.get(1).getFrontEndResult());

        DecisionResult passed = run("S-LINK", 603, 0);
        assertEquals(1, passed.getLinkUpBillResults().size());
        assertTrue(passed.getLinkUpBillResults().get(0).isPass());
        // Bill 603 has a single row, which passes, so nothing is deducted.
        assertPercent(0, passed.getDeductPercent());
    }

    @Test
    void noEntryRowStartsIsEmptyWithNoDeduction() {
        DecisionResult result = run("S-LINK", 604, 0);
        // With no row meeting the start condition, the decision is empty, its text is the decision
        // name and the reason, and no per-row results exist.
        assertEquals("empty", result.getStatus());
        assertEquals("行程金额标准 : 启动条件不满足", result.getShowText());
        assertPercent(0, result.getDeductPercent());
        assertNull(result.getLinkUpBillResults());
    }

    @Test
    void alarmFindsTheEarlierBillWithTheSameValuesAndASimilarText() {
        // Stopped in finally, so the server and its host property never outlive a failing
        // assertion.
        OutsideServer server = Outside.start();
        try {
            DecisionResult repeated = run("S-ALARM", 602, 0);
            assertEquals(Arrays.asList("alarming", "存在重复报销的单据"), Arrays.asList(repeated.getStatus(), repeated.getShowText()));
            // A repeat costs the full mark.
            assertPercent(100, repeated.getDeductPercent());
            assertEquals(Arrays.asList("单据编号", "申请人", "报销金额", "事由"), repeated.getFrontEndResult().getHeadTitleList());
            List<List<HoverContent>> rows = repeated.getFrontEndResult().getHoverContent();
            assertEquals(Arrays.asList("BX-601", "张三", "553", "5月6日 上海至北京 高铁二等座"), texts(rows.get(0)));
            // The first cell of each hover row carries the matched bill's id in its data, and
            // customParamMap lists every matched id together with the entity number.
            assertEquals(601L, rows.get(0).get(0).getData().get("billId"));
            assertEquals(Arrays.asList(601L), repeated.getFrontEndResult().getCustomParamMap().get("sameBillIds"));
            assertEquals("demo_travel", repeated.getFrontEndResult().getCustomParamMap().get("entityNumber"));

            // 601 and 602 have the same applier and amount, but another text
            DecisionResult single = run("S-ALARM", 603, 0);
            // Green with nothing deducted; the limited run below keeps this same text as its
            // original.
            assertEquals(Arrays.asList("green", "未发现重复报销"), Arrays.asList(single.getStatus(), single.getShowText()));
            assertPercent(0, single.getDeductPercent());
        } finally {
            Outside.stop(server);
        }
    }

    @Test
    void alarmComparesNoMoreBillsThanTheParameterAllows() {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("idi_param_config");
        param.set("param_key", "numb_all");
        param.set("param_val", "1");
        // Saved as a new idi_param_config row; the cache entry is dropped next so that 1 is read
        // instead of any cached value.
        SaveServiceHelper.save(new DynamicObject[]{param});
        CacheManager.del("param", "numb_all");
        OutsideServer server = Outside.start();
        try {
            // of 602 and 601, only the later one (602) is compared, and it is not similar
            DecisionResult result = run("S-ALARM", 603, 0);
            // The limit cut the candidates, so the check result is marked over limit with the
            // limit used, and the shown text gains a prefix naming how many bills were checked
            // while the unprefixed text stays in originalShowText.
            assertTrue(result.getCheckLimitResult().isOverLimit());
            assertEquals(1, result.getCheckLimitResult().getMinLimitCount());
            assertEquals("未发现重复报销", result.getCheckLimitResult().getOriginalShowText());
            assertEquals("【仅检查1张单据】未发现重复报销", result.getShowText());
        } finally {
            Outside.stop(server);
            // Dropped again so later tests read the parameter afresh instead of a cached 1.
            CacheManager.del("param", "numb_all");
        }
    }

    @Test
    void invoiceRepeatedAndConsecutiveNumbersFailTheirRules() {
        DecisionResult result = run("S-INV", 602, 0);
        // This is the total for the decision; the repeated-invoice rule alone accounts for 60 of
        // it.
        assertPercent(80, result.getDeductPercent());
        List<InvoiceImageRuleResult> rules = result.getInvoiceImageRuleResults();
        // Rule results come in rule order: A003, repeated invoices, then A011, consecutive
        // numbers.
        assertEquals(Arrays.asList("A003", false, "存在重复报销的发票", "A011", false), Arrays.asList(rules.get(0).getRuleNo(),
                rules.get(0).isPass(), rules.get(0).getText(), rules.get(1).getRuleNo(), rules.get(1).isPass()));
        assertPercent(60, rules.get(0).getDeductPercent());
        List<InvoiceImageResult> invoices = result.getInvoiceImageResults();
        assertEquals(3, invoices.size());
        // the first two are consecutive, the third is also on bill 601
        assertEquals(Arrays.asList(9001L, 9002L), Arrays.asList(invoices.get(0).getContinuousListMap().keySet().toArray()));
        assertEquals(Arrays.asList("2", "IMG-602-2", "00012346", "S-9002"), invoices.get(0).getContinuousListMap().get(9002L));
        // A list that does not apply to an invoice is null, not empty.
        assertNull(invoices.get(0).getDuplicatedList());
        assertEquals(Arrays.asList(Arrays.asList("1", "IMG-601-1", "00088888", "S-9004")), invoices.get(2).getDuplicatedList());
        // The third invoice passes position 1 and fails position 0, the same positions as A011 and
        // A003 above: it repeats one on bill 601 but is not consecutive.
        assertEquals(Arrays.asList(true, false), Arrays.asList(invoices.get(2).getRuleResults().get(1).isPass(),
                invoices.get(2).getRuleResults().get(0).isPass()));

        DecisionResult passed = run("S-INV", 603, 0);
        assertEquals(Arrays.asList(true, "无连号发票"), Arrays.asList(passed.getInvoiceImageRuleResults().get(1).isPass(),
                passed.getInvoiceImageRuleResults().get(1).getText()));
        // With no consecutive numbers, bill 603 passes and nothing is deducted.
        assertPercent(0, passed.getDeductPercent());
    }

    @Test
    void attachmentNamesMatchedByRulesOrFallingToTheTip() {
        // 602: the approval form matches rule 2, the photo no rule (its half of the mark lost)
        SchemaResult run = SchemaRun.execute("demo_travel", 602, "S-ATT", false);
        // The same run is also passed to SchemaRun.highLights below.
        DecisionResult result = SchemaRun.decisions(run).get(0);
        List<LinkUpBillResult> results = result.getAttachmentResults();
        // matchRule -1 marks a file that no rule matched.
        assertEquals(Arrays.asList(1, true, -1, false, "附件名称不符合要求"), Arrays.asList(results.get(0).getMatchRule(),
                results.get(0).isPass(), results.get(1).getMatchRule(), results.get(1).isPass(), results.get(1).getShowText()));
        assertPercent(50, result.getDeductPercent());
        // The unmatched file's hover rows are label-value pairs: the bill number, then the file
        // name.
        assertEquals(Arrays.asList(Arrays.asList("单据编号", "BX-602"), Arrays.asList("文件名", "照片.jpg")),
                Arrays.asList(texts(results.get(1).getFrontEndResult().getHoverContent().get(0)),
                        texts(results.get(1).getFrontEndResult().getHoverContent().get(1))));
        // The highlight for decision 0 points at the attachment panel field.
        assertEquals("attachmentpanel", SchemaRun.highLights(run, 0).get(0).getFieldKey());

        DecisionResult passed = run("S-ATT", 603, 0);
        // Bill 603's single file matches the first rule.
        assertEquals(1, passed.getAttachmentResults().size());
        assertEquals(0, passed.getAttachmentResults().get(0).getMatchRule());
        assertPercent(0, passed.getDeductPercent());
    }

    @Test
    void attachmentExistence() {
        // Decision 1 of S-ATT reports whether any attachment exists; bill 601 has none, which
        // costs the full mark.
        DecisionResult missing = run("S-ATT", 601, 1);
        assertEquals(Arrays.asList("alarming", "未上传附件"), Arrays.asList(missing.getStatus(), missing.getShowText()));
        assertPercent(100, missing.getDeductPercent());

        SchemaResult run = SchemaRun.execute("demo_travel", 603, "S-ATT", false);
        DecisionResult present = SchemaRun.decisions(run).get(1);
        assertEquals(Arrays.asList("green", "已上传附件"), Arrays.asList(present.getStatus(), present.getShowText()));
        // A present attachment still produces highlights for decision 1.
        assertFalse(SchemaRun.highLights(run, 1).isEmpty());
    }
}
