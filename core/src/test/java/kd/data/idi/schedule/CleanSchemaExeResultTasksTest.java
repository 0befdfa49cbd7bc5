/*
 * Runs the two cleaning tasks over results.json. Run results from before this month are removed
 * along with item results below id 5010. Archived results from before this year are removed with
 * their item and adjusted-item archives.
 */
package kd.data.idi.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.StandIn;

class CleanSchemaExeResultTasksTest {

    @Test
    void purgesRunsFromBeforeThisMonth() {
        StandIn.boot("results.json");
        new CleanSchemaExeResultTask().execute(RequestContext.get(), new HashMap<>());
        // A limit of -1 returns every primary key, so the check sees the whole table.
        List<Object> runs = QueryServiceHelper.queryPrimaryKeys("idi_schemaexeresult", null, null, -1);
        assertTrue(!runs.contains(500L) && runs.contains(501L));
        // No item result with an id below 5010 remains.
        assertEquals(0, QueryServiceHelper.query("idi_itemexeresult", "id", null).stream().filter(r -> r.getLong("id") < 5010).count());
    }

    @Test
    void purgesArchivesFromBeforeThisYear() {
        StandIn.boot("results.json");
        new CleanSchemaExeResultFileTask().execute(RequestContext.get(), new HashMap<>());
        // One archive row survives. Item archive 812 is the one left first in its table, and the
        // adjusted-item archives are all gone.
        assertEquals(1, QueryServiceHelper.query("idi_schemaresultfile", "id", null).size());
        assertEquals(812L, QueryServiceHelper.query("idi_itemresultfile", "id", null).get(0).getLong("id"));
        assertTrue(QueryServiceHelper.query("idi_adjustitemresultfile", "id", null).isEmpty());
    }
}
