package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.StandIn;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.SchemaContext;

/**
 * The rules the condition scripts rest on: a bill seen by its type, entry rows by index, variables
 * the script assigns coming back as Integer.
 */
class ScriptFormIdHandlerTest {

    /** An executor of the rules on the bill, as AIAttachmentExecutor is. */
    private static final SelfBillDecisionExecutor RULES = new SelfBillDecisionExecutor() {
        @Override
        public DecisionResult execute(SchemaContext context, Decision decision) {
            return null;
        }
    };

    private Map<String, Object> ctx;

    @BeforeEach
    void boot() {
        StandIn.boot("engine.json");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(701L, "demo_reimburse");
        ctx = new HashMap<>();
        ctx.put("demo_reimburse_billObj", bill);
    }

    @Test
    void startConditionOverEntryRowsCollectsIntegerRows() {
        // the loop KeywordDecisionExecutor and AIAttachmentExecutor wrap around a start condition
        String condition = ScriptUtils.supportEntryPropertyStringIndex(EntityMetadataCache.getDataEntityType("demo_reimburse"),
                "demo_reimburse.expenseentry.entryamount > 1000 && demo_reimburse.expenseentry.item != '差旅'", "i");
        assertEquals("demo_reimburse.expenseentry[i].entryamount > 1000 && demo_reimburse.expenseentry[i].item != '差旅'", condition);
        Set<Integer> rows = new HashSet<>();
        ctx.put("rowSize", 2);
        ctx.put("__matchEntryIndexSet__", rows);
        ScriptFormIdHandler.runScript("demo_reimburse", null, ctx,
                "for(var i=0; i<rowSize; i++){\nif(" + condition + "){\n  __matchEntryIndexSet__.add(i);\n}}");
        assertEquals(new HashSet<>(Arrays.asList(1)), rows);
        assertEquals(Integer.valueOf(2), ctx.get("i"));
    }

    @Test
    void firstHoldingRuleIndexComesBackAsInteger() {
        List<DecisionRule> rules = new ArrayList<>();
        for (String script : new String[]{"filename.indexOf('.pdf') > 0", "demo_reimburse.applier.name == '张三'", ""}) {
            DecisionRule rule = new DecisionRule();
            rule.setRule(new IDICondition());
            rule.getRule().setScript(script);
            rules.add(rule);
        }
        ctx.put("filename", "发票.jpg");
        ScriptFormIdHandler.runScript("demo_reimburse", "demo_reimburse", ctx, RULES.buildScript(rules));
        assertEquals(Integer.valueOf(1), ctx.get("__MatchRuleIndex__"));
        ctx.remove("__MatchRuleIndex__");
        rules.get(1).getRule().setScript("demo_reimburse.amount < 100");
        ScriptFormIdHandler.runScript("demo_reimburse", "demo_reimburse", ctx, RULES.buildScript(rules));
        assertEquals(Integer.valueOf(2), ctx.get("__MatchRuleIndex__"));
    }

    @Test
    void templateFieldsAreReadByTheirDottedNames() {
        ctx.put("inv.items.amount", 3000);
        assertEquals(Boolean.TRUE, ScriptFormIdHandler.runScript("demo_reimburse", null, ctx,
                "inv.items.amount == demo_reimburse.expenseentry[0].entryamount"));
        assertEquals(new HashSet<>(Arrays.asList("inv.items.amount", "demo_reimburse.expenseentry.entryamount",
                "demo_reimburse.description")),
                ScriptFormIdHandler.extractVariables("inv.items.amount == demo_reimburse.expenseentry[0].entryamount"
                        + " && 'a.b' != demo_reimburse.description.trim()", new String[]{"demo_reimburse"}));
    }

    @Test
    void conditionPropertiesSkipTextsIndexesAndCalls() {
        IDICondition condition = new IDICondition();
        condition.setScript("demo_reimburse.expenseentry[i].remark.indexOf('demo_reimburse.urgent') >= 0 && demo_reimburse.org.name != ''");
        Set<String> properties = new HashSet<>();
        condition.extractProperties(properties, "demo_reimburse", new String[]{"demo_reimburse"});
        assertEquals(new HashSet<>(Arrays.asList("expenseentry.remark", "org.name")), properties);
    }

    @Test
    void brokenScriptIsABusinessError() {
        assertThrows(KDBizException.class, () -> ScriptFormIdHandler.runScript("demo_reimburse", null, ctx, "demo_reimburse.amount >"));
    }
}
