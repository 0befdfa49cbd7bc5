/*
 * Runs CleanApiExeRecordTask once over the idi_apiexerecord rows from start.json. It expects a
 * single row to survive, the one whose service name is "similar"; per the test name, only a week
 * of records is kept.
 */
package kd.data.idi.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.StandIn;

class CleanApiExeRecordTaskTest {

    @Test
    void keepsOneWeekOfRecords() {
        StandIn.boot("start.json");
        new CleanApiExeRecordTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("similar", QueryServiceHelper.queryOne("idi_apiexerecord", "servicename", null).getString("servicename"));
        assertEquals(1, QueryServiceHelper.query("idi_apiexerecord", "id", null).size());
    }
}
