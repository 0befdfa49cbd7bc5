/*
 * Checks that APIExeRecordHelper.create writes one idi_apiexerecord row for a call. Long parameter
 * text is capped, and a null exception is stored as an empty string. The result is serialised as
 * JSON and the request's trace id is recorded.
 */
package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.StandIn;

class APIExeRecordHelperTest {

    @Test
    void savesTheCallCappingItsTexts() {
        StandIn.boot("start.json");
        // 600 characters, so the stored parameter shows the cap: it is cut to 500.
        String longText = String.join("", Collections.nCopies(600, "x"));
        APIExeRecordHelper.create("courier", longText, null, Collections.singletonMap("ok", true));
        DynamicObject record = QueryServiceHelper.queryOne("idi_apiexerecord", "param,exceptionmessage,result,traceid",
                new QFilter[]{new QFilter("servicename", "=", "courier")});
        assertEquals(500, record.getString("param").length());
        assertEquals("", record.getString("exceptionmessage"));
        // The singleton map {ok=true} is stored as its JSON text.
        assertEquals("{\"ok\":true}", record.getString("result"));
        // The trace id comes from the current RequestContext, not from the arguments.
        assertEquals(RequestContext.get().getTraceId(), record.getString("traceid"));
    }
}
