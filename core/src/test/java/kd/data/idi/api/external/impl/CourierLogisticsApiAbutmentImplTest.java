/*
 * Tracks one shipment through the courier API against the outside server. It covers token reuse,
 * renewal after the server clock moves on, and a refused query that returns an error-info object
 * instead of tracking data.
 */
package kd.data.idi.api.external.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.Outside;
import kd.data.idi.StandIn;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.courier.service.CourierParam;
import outside.OutsideServer;

class CourierLogisticsApiAbutmentImplTest {

    private OutsideServer server;

    @BeforeEach
    void start() {
        StandIn.boot("services.json");
        // Drops any cached kuaidi token, so each test's getTokensIssued count starts with its own
        // first request.
        CacheManager.del("token", "kuaidi");
        server = Outside.start();
    }

    @AfterEach
    void stop() {
        Outside.stop(server);
    }

    /**
     * Fills the param as a caller would and runs getUrlParam, apiAction and parseResult in order;
     * only the mobile number varies between tests.
     */
    private static DynamicObject track(String mobile) {
        CourierLogisticsApiAbutmentImpl api = new CourierLogisticsApiAbutmentImpl();
        CourierParam param = new CourierParam();
        param.setCompanyNum("shunfeng");
        param.setComapnyName("顺丰速运");
        param.setOrder("SF1");
        param.setMobile(mobile);
        return api.parseResult(api.apiAction(api.getUrlParam("kuaidi", null), param), param);
    }

    @Test
    void trackedTwiceOnOneToken() {
        DynamicObject info = track("13812345678");
        assertEquals("3", info.getString("state"));
        assertTrue(info.getBoolean("ischeck"));
        assertEquals("顺丰速运", info.getString("kuadicomname"));
        // SimpleDateFormat formats in the JVM default time zone.
        assertEquals("2024-05-06 09:00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(info.getDate("sendtime")));
        assertEquals("已签收", info.getDynamicObjectCollection("dataentryentity").get(0).getString("context"));
        // Three trace entries, the first of them the signed-for one.
        assertEquals(3, info.getDynamicObjectCollection("dataentryentity").size());
        assertEquals("SF1", track("13812345678").getString("kuaidinum"));
        // The second track call reused the cached token, so the server issued only one.
        assertEquals(1, server.getTokensIssued());
    }

    @Test
    void anExpiredTokenIsRenewedOn40018() {
        track("13812345678");
        // Only the server's clock advances; the query still succeeds, and a second issued token
        // shows that the client fetched a new one after the old one was refused.
        server.passTime(601);
        assertEquals("SF1", track("13812345678").getString("kuaidinum"));
        assertEquals(2, server.getTokensIssued());
    }

    @Test
    void aRefusedQueryGivesTheErrorInfo() {
        DynamicObject error = track("13800000000");
        // With the other mobile number, parseResult returns an idi_logistics_errorinfo object
        // carrying the server's code and the order number in place of tracking data.
        assertEquals("idi_logistics_errorinfo", error.getDynamicObjectType().getName());
        assertEquals("40010", error.getString("code"));
        assertEquals("SF1", error.getString("order"));
    }
}
