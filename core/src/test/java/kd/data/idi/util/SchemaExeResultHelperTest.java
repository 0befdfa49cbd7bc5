/*
 * Tests SchemaExeResultHelper on the results.json data. It covers manual adjustment of item
 * results, recomputing a run's adjusted pass flag, archiving a run into the result-file entities,
 * and the export and archive of runs keyed by an external bill. Each test boots its data first and
 * checks outcomes by querying the stored records through QueryServiceHelper.
 */
package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.data.idi.StandIn;

class SchemaExeResultHelperTest {

    /**
     * Builds one adjustment message as batchAdjustItemResult takes it: itemId and ruleindex pick
     * the item result, and passStatus "1" or "0" is the adjusted outcome; area, empty rule number
     * and reason are fixed.
     */
    private static Map<String, Object> adjust(String itemId, String ruleIndex, String passStatus) {
        Map<String, Object> message = new HashMap<>();
        message.put("areaId", "a1");
        message.put("itemId", itemId);
        message.put("ruleindex", ruleIndex);
        message.put("ruleno", "");
        message.put("adjustReason", "人工核实");
        message.put("passStatus", passStatus);
        return message;
    }

    /**
     * Reads the stored adjustispass text of one idi_schemaexeresult record, the value the tests
     * compare with "1" or "0".
     */
    private static String adjustIsPass(long id) {
        return QueryServiceHelper.queryOne("idi_schemaexeresult", "adjustispass", new QFilter[]{new QFilter("id", "=", id)}).getString("adjustispass");
    }

    @Test
    void adjustingTheFailingItemPassesTheBill() {
        StandIn.boot("results.json");
        // Run 502 of task 7002 has d2 as its failing item; passing it and recomputing makes the
        // whole run pass.
        assertTrue(SchemaExeResultHelper.batchAdjustItemResult(502L, Collections.singletonList(adjust("d2", "-2", "1")), "2", "7002"));
        SchemaExeResultHelper.calcAndUpdateAdjustIsPass(502L);
        assertEquals("1", adjustIsPass(502L));
        // adjusting it again updates the one record
        SchemaExeResultHelper.batchAdjustItemResult(502L, Collections.singletonList(adjust("d2", "-2", "0")), "2", "7002");
        assertEquals(1, QueryServiceHelper.query("idi_adjustitemexeresult", "id", new QFilter[]{new QFilter("taskid", "=", "7002")}).size());
        // Recomputing by task now reads the failed status "0", so the run falls back to "0".
        SchemaExeResultHelper.calcAndUpdateAdjustIsPassByTask("7002", "2");
        assertEquals("0", adjustIsPass(502L));
    }

    @Test
    void anItemLeftFailingKeepsTheBillFailing() {
        StandIn.boot("results.json");
        // Removing the stored adjustment of d3 leaves that item failing in task 7001, so
        // recomputing keeps run 501 failing.
        DeleteServiceHelper.delete("idi_adjustitemexeresult", new QFilter[]{new QFilter("itemid", "=", "d3")});
        SchemaExeResultHelper.calcAndUpdateAdjustIsPassByTask("7001", "2");
        assertEquals("0", adjustIsPass(501L));
    }

    @Test
    void archiveRegradesWithTheAdjustments() {
        StandIn.boot("results.json");
        // Archives run 501 of task 7001 into the file entities under bill id 9001.
        SchemaExeResultHelper.tempToFile(501L, 7001L, true, true, 9001L, false);
        DynamicObject file = QueryServiceHelper.queryOne("idi_schemaresultfile",
                "id,controltype,adjustcontroltype,hasadjust,ispass,ordinary,ssctaskid", new QFilter[]{new QFilter("billid", "=", "9001")});
        // The archived header keeps the control type force beside the adjusted one, nocontrol, and
        // still reads as failing.
        assertEquals("force", file.getString("controltype"));
        assertEquals("nocontrol", file.getString("adjustcontroltype"));
        assertTrue(file.getBoolean("hasadjust"));
        assertEquals("0", file.getString("ispass"));
        // a special SSC task is not an ordinary one
        assertFalse(file.getBoolean("ordinary"));
        // queryItemResultFileById takes an array of ids here and a single long id below; the array
        // holds every item file of the archived header.
        DynamicObjectCollection items = SchemaExeResultHelper.queryItemResultFileById(
                QueryServiceHelper.queryPrimaryKeys("idi_itemresultfile", new QFilter[]{new QFilter("schemaresultfileid", "=", file.get("id"))}, null, -1).toArray());
        assertEquals(3, items.size());
        assertNotNull(SchemaExeResultHelper.queryItemResultFileById(items.get(0).getLong("id")));
        assertEquals(2, QueryServiceHelper.query("idi_adjustitemresultfile", "id", new QFilter[]{new QFilter("taskid", "=", "7001")}).size());
    }

    @Test
    void isomerismExportAndArchiveOnce() {
        StandIn.boot("results.json");
        // Exports the last run for EXT-1 and T-1 with its header and all three item results.
        Map<String, Object> intact = SchemaExeResultHelper.intactResultByIsomerism(
                SchemaExeResultHelper.queryLastSchemaResultByIsomerism(null, null, "EXT-1", "T-1"), false);
        assertEquals(3, ((List<?>) intact.get("itemexeresult")).size());
        // The first archive succeeds; the second is refused with a Pair whose key is false and
        // whose value carries the refusal text.
        assertTrue(SchemaExeResultHelper.tempToFileByIsomerism("EXT-1", "T-1").getKey());
        Pair<Boolean, String> again = SchemaExeResultHelper.tempToFileByIsomerism("EXT-1", "T-1");
        assertFalse(again.getKey());
        assertEquals("数据已归档", again.getValue());
        // a running result with a loading placeholder exports what has finished
        Map<String, Object> running = SchemaExeResultHelper.intactResultByIsomerism(
                SchemaExeResultHelper.queryLastSchemaResultByIsomerism(null, null, "EXT-2", "T-2"), false);
        assertEquals(1, ((List<?>) running.get("itemexeresult")).size());
        // a finished result bound to no schema exports its header alone
        DynamicObject unbound = SchemaExeResultHelper.queryLastSchemaResultByIsomerism(null, null, "EXT-1", "T-1");
        // The schema is cleared on the loaded object only, with no save, and the export reads it
        // from the object passed in.
        unbound.set("schema", 0L);
        Map<String, Object> header = SchemaExeResultHelper.intactResultByIsomerism(unbound, false);
        assertTrue(((List<?>) header.get("itemexeresult")).isEmpty());
        assertNotNull(header.get("original"));
    }
}
