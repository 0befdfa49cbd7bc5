package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.StandIn;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;

class KeywordDecisionExecutorTest {

    @BeforeEach
    void boot() {
        StandIn.boot("engine.json");
    }

    /** The schema's keyword decision on the bill, on a context as the schema executor builds it. */
    private static DecisionResult run(long billId, String schemaNumber) {
        Schema schema = null;
        for (Schema found : new SchemaSearcher().findByBillAll(BusinessDataServiceHelper.loadSingle(billId, "demo_reimburse"))) {
            schema = schemaNumber.equals(found.getNumber()) ? found : schema;
        }
        SchemaContext context = SchemaContext.create();
        context.setSchema(schema);
        context.setEntityType("demo_reimburse");
        context.setSrcEntityType(EntityMetadataCache.getDataEntityType("demo_reimburse"));
        context.setSelfBill(ExecutorHelper.loadObject(billId, "demo_reimburse", schema.extractProperties("demo_reimburse")));
        context.setNeedHighLight(schema.isHighLight());
        Decision decision = schema.getArea().get(0).getDecision().get(0);
        return new KeywordDecisionExecutor().execute(context, decision);
    }

    @Test
    void hitsInTheRowsWhereTheStartConditionHolds() {
        // row 0 (3000) starts, row 1 (2000, 加油卡 in remark and detail) does not
        DecisionResult result = run(701, "S-REIM");
        assertEquals("alarming", result.getStatus());
        assertEquals(0, new BigDecimal(100).compareTo(result.getDeductPercent()));
        assertEquals(2, result.getFrontEndResult().getHoverContent().size());
        assertEquals("说明 第1行分录下第2行子分录", result.getFrontEndResult().getHoverContent().get(1).get(0).getContent());
        BaseHighLight sub = result.getHighLightList().get(1);
        assertEquals(Arrays.asList("detailentry", "detail", 0, Arrays.asList(1)),
                Arrays.asList(sub.getEntityKey(), sub.getFieldKey(), sub.getParentRowIndex(), sub.getRowIndexes()));
    }

    @Test
    void noRowStartsIsEmptyWithNoDeduction() {
        DecisionResult result = run(702, "S-REIM");
        assertEquals("empty", result.getStatus());
        assertEquals("敏感词检测 : 启动条件不满足", result.getShowText());
        assertEquals(0, BigDecimal.ZERO.compareTo(result.getDeductPercent()));
    }

    @Test
    void noHitIsGreen() {
        DecisionResult result = run(702, "S-TREAT");
        assertEquals("green", result.getStatus());
        assertEquals("未检测到敏感词", result.getShowText());
    }
}
