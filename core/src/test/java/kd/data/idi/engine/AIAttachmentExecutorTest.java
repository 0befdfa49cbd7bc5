/*
 * Runs a schema whose attachment decision needs a licence that the booted data lacks. With
 * execute's last argument true, the decision comes back with status none, the licence message
 * prefixed by the decision name, and a null deduction rather than zero; with false, decisions
 * returns null.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.data.idi.StandIn;
import kd.data.idi.data.DecisionResult;

class AIAttachmentExecutorTest {

    @BeforeEach
    void boot() {
        StandIn.boot("engine-aiattachment.json");
    }

    @Test
    void theLicenceCheckRefusesTheAskedForDecision() {
        DecisionResult result = SchemaRun.decisions(SchemaRun.execute("demo_travel", 601, "S-AIATT", true)).get(0);
        assertEquals("none", result.getStatus());
        assertEquals("发票附件检查:没有“智能审核助手”许可，请联系管理员。", result.getShowText());
        assertNull(result.getDeductPercent());
    }

    @Test
    void notAskedForTheDecisionIsNotRun() {
        assertNull(SchemaRun.decisions(SchemaRun.execute("demo_travel", 601, "S-AIATT", false)));
    }
}
