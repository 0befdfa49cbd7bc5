/*
 * Drives AuditTaskExecutor for one bill and workflow task, then reads back the wf_task row and the
 * process instance to see how the run was settled. Outcomes are completing with Consent or Reject,
 * handing the task to participants, or suspending the process. The third argument chooses the
 * stored auto-approve settings, and 0 runs the task without any.
 */
package kd.data.idi.engine.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.StandIn;
import kd.data.idi.data.mserviceparam.AuditTaskParam;
import kd.data.idi.util.IDIJSONUtils;

class AuditTaskExecutorTest {

    /**
     * Boots workflow.json on every call so each test starts from the same records. The JSON
     * carries billId as a quoted string, while taskId and extPropertyId are bare numbers.
     */
    private static void run(long billId, long taskId, long extPropertyId) {
        StandIn.boot("workflow.json");
        new AuditTaskExecutor().execute(IDIJSONUtils.cast(String.format(
                "{\"entityNumber\":\"er_dailyreimbursebill\",\"billId\":\"%d\",\"taskId\":%d,\"extPropertyId\":%d}",
                billId, taskId, extPropertyId), AuditTaskParam.class));
    }

    private static DynamicObject task(long taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, "wf_task");
    }

    /**
     * Only the process instance's suspended flag is read.
     */
    private static boolean suspended(long processId) {
        return BusinessDataServiceHelper.loadSingle(processId, "wf_processinstance").getBoolean("suspended");
    }

    @Test
    void anArchivedPassingResultCompletesTheTask() {
        // The bill already has an archived passing result, so the task is completed from it
        // without a new check.
        run(9101L, 8001L, 0L);
        DynamicObject task = task(8001L);
        assertEquals("completed", task.getString("status"));
        assertEquals("Consent", task.getString("decision"));
        assertEquals("自动审批通过", task.getString("opinion"));
        assertEquals("{\"assignee\":\"自动智审\"}", task.getString("variables"));
        // the archive it came from is not written again
        assertEquals(3, QueryServiceHelper.query("idi_schemaresultfile", "id", null).size());
    }

    @Test
    void aFailingForceDecisionRejects() {
        // A failing result under a force decision turns the same task into a Reject.
        run(9102L, 8002L, 0L);
        assertEquals("Reject", task(8002L).getString("decision"));
    }

    @Test
    void anEarlierPrefailedRunGoesToTheParticipants() {
        // Without settings, an earlier pre-failed run leaves the task active and shown, with
        // handlers 1002 and 1003 joined by a comma.
        run(9103L, 8003L, 0L);
        DynamicObject task = task(8003L);
        assertEquals("active", task.getString("status"));
        assertTrue(task.getBoolean("display"));
        assertEquals("1002,1003", task.getString("handlers"));
    }

    @Test
    void anEarlierPrefailedRunRejectedBySettingsIsArchived() {
        // Same bill and task as the previous test, but settings 3004 reject it, and the archived
        // row keeps its prefailed status.
        run(9103L, 8003L, 3004L);
        assertEquals("Reject", task(8003L).getString("decision"));
        assertEquals("prefailed", QueryServiceHelper.queryOne("idi_schemaresultfile", "status",
                new QFilter[]{new QFilter("billid", "=", "9103")}).getString("status"));
    }

    @Test
    void withoutALicenceAndWithoutParticipantsTheProcessIsSuspended() {
        // The run is recorded with status nolicense, process 8104 is suspended, and the task
        // itself stays active.
        run(9104L, 8004L, 0L);
        assertEquals("nolicense", QueryServiceHelper.queryOne("idi_schemaexeresult", "status",
                new QFilter[]{new QFilter("billid", "=", "9104")}).getString("status"));
        assertTrue(suspended(8104L));
        assertEquals("active", task(8004L).getString("status"));
    }

    @Test
    void noMatchingSceneSuspends() {
        // Under settings 3002 no scene applies, so the process is suspended and the handlers are
        // left as an empty string.
        run(9105L, 8005L, 3002L);
        assertTrue(suspended(8105L));
        assertEquals("", task(8005L).getString("handlers"));
    }

    @Test
    void theOnlyParticipantCompletesTheTask() {
        // Under settings 3003 the single participant 1003 becomes the executor and approves with
        // its own opinion, and the process keeps running.
        run(9106L, 8006L, 3003L);
        DynamicObject task = task(8006L);
        assertEquals(1003L, task.getLong("executor"));
        assertEquals("审核通过", task.getString("opinion"));
        assertFalse(suspended(8106L));
    }
}
