package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.StandIn;
import kd.data.idi.data.Area;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;

class AIAttachmentExecutorTest {

    @BeforeEach
    void boot() {
        StandIn.boot("engine-aiattachment.json");
    }

    /** The schema's AI attachment decision on the bill, run as the schema executor runs it. */
    private static DecisionResult run(long billId) {
        Schema schema = new SchemaSearcher().findByBillAll(BusinessDataServiceHelper.loadSingle(billId, "demo_travel")).get(0);
        SchemaContext context = SchemaContext.create();
        context.setSchema(schema);
        context.setEntityType("demo_travel");
        context.setBillId(billId);
        context.setSrcEntityType(EntityMetadataCache.getDataEntityType("demo_travel"));
        context.setSelfBill(ExecutorHelper.loadObject(billId, "demo_travel", schema.extractProperties("demo_travel")));
        context.setNeedHighLight(schema.isHighLight());
        Area area = schema.getArea().get(0);
        return SchemaPerformanceHelper.executeDecision(new AIAttachmentExecutor(), context, area.getDecision().get(0),
                new HashMap<>(), area);
    }

    @Test
    void theLicenceCheckRefusesTheStartedDecision() {
        DecisionResult result = run(601);
        assertEquals("none", result.getStatus());
        assertEquals("发票附件检查:没有“智能审核助手”许可，请联系管理员。", result.getShowText());
        assertNull(result.getDeductPercent());
    }

    @Test
    void noStartIsEmptyBeforeTheLicenceCheck() {
        DecisionResult result = run(602);
        assertEquals("empty", result.getStatus());
        assertEquals(0, BigDecimal.ZERO.compareTo(result.getDeductPercent()));
    }
}
