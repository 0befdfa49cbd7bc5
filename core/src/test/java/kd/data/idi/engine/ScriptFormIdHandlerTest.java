/*
 * Runs the rules against the demo_reimburse metadata booted from engine.json.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.data.idi.StandIn;
import kd.data.idi.data.IDICondition;

/**
 * The rules the condition scripts rest on: the variables and bill properties a script reads, and a broken script.
 */
class ScriptFormIdHandlerTest {

    @BeforeEach
    void boot() {
        StandIn.boot("engine.json");
    }

    @Test
    void templateFieldsAreReadByTheirDottedNames() {
        // Indexes such as [0] and calls such as .trim() are cut from the names, and the quoted
        // 'a.b' is not taken as a variable. inv.items.amount is kept although inv is not among the
        // given form ids.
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
        // Properties come out relative to the demo_reimburse form: the prefix is removed, [i] is
        // dropped, the quoted text is ignored, and indexOf is not taken as a property.
        condition.extractProperties(properties, "demo_reimburse", new String[]{"demo_reimburse"});
        assertEquals(new HashSet<>(Arrays.asList("expenseentry.remark", "org.name")), properties);
    }

    @Test
    void brokenScriptIsABusinessError() {
        // A script ending in an operator cannot be parsed, and runScript surfaces that as
        // KDBizException.
        assertThrows(KDBizException.class, () -> ScriptFormIdHandler.runScript("demo_reimburse", null, new HashMap<>(),
                "demo_reimburse.amount >"));
    }
}
