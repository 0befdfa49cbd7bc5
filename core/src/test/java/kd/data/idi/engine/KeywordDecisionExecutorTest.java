/*
 * Checks the keyword decision on demo_reimburse bills booted from engine.json. A hit counts only
 * in rows whose start condition holds, and hits are highlighted down to sub-entry fields. The
 * result is empty with zero deduction when no row starts, and green when no keyword is found.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.data.idi.StandIn;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaResult;

class KeywordDecisionExecutorTest {

    @BeforeEach
    void boot() {
        StandIn.boot("engine.json");
    }

    /** The schema's keyword decision on the bill, run with its schema by the schema executor. */
    private static DecisionResult run(long billId, String schemaNumber) {
        return SchemaRun.decisions("demo_reimburse", billId, schemaNumber).get(0);
    }

    @Test
    void hitsInTheRowsWhereTheStartConditionHolds() {
        // row 0 (3000) starts, row 1 (2000, 加油卡 in remark and detail) does not
        SchemaResult run = SchemaRun.execute("demo_reimburse", 701, "S-REIM", false);
        DecisionResult result = SchemaRun.decisions(run).get(0);
        assertEquals("alarming", result.getStatus());
        assertEquals(0, new BigDecimal(100).compareTo(result.getDeductPercent()));
        assertEquals(2, result.getFrontEndResult().getHoverContent().size());
        // The hover text counts rows from 1: entry row 1, sub-entry row 2.
        assertEquals("说明 第1行分录下第2行子分录", result.getFrontEndResult().getHoverContent().get(1).get(0).getContent());
        // Highlight 1 of decision 0 records the same hit in zero-based form: parent row 0 and
        // sub-row 1 of the detail field in detailentry.
        BaseHighLight sub = SchemaRun.highLights(run, 0).get(1);
        assertEquals(Arrays.asList("detailentry", "detail", 0, Arrays.asList(1)),
                Arrays.asList(sub.getEntityKey(), sub.getFieldKey(), sub.getParentRowIndex(), sub.getRowIndexes()));
    }

    @Test
    void noRowStartsIsEmptyWithNoDeduction() {
        DecisionResult result = run(702, "S-REIM");
        assertEquals("empty", result.getStatus());
        assertEquals("敏感词检测 : 启动条件不满足", result.getShowText());
        // When no row starts, the deduction is zero rather than null.
        assertEquals(0, BigDecimal.ZERO.compareTo(result.getDeductPercent()));
    }

    @Test
    void noHitIsGreen() {
        DecisionResult result = run(702, "S-TREAT");
        assertEquals("green", result.getStatus());
        assertEquals("未检测到敏感词", result.getShowText());
    }
}
