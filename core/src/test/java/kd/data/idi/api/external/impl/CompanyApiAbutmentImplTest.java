/*
 * Checks the company lookup end to end against the outside server, and the error raised when the
 * requested API has no config row.
 */
package kd.data.idi.api.external.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.data.idi.Outside;
import kd.data.idi.StandIn;
import outside.OutsideServer;

class CompanyApiAbutmentImplTest {

    @Test
    void signedQueryWithTheDecryptedSecret() {
        StandIn.boot("services.json");
        // Set before the call, since IDIEncryptUtils.getKey reads this property each time; the
        // finally block clears it so later tests run with no key.
        System.setProperty("idi.encrypt.key", "testKey16chars!!");
        OutsideServer server = Outside.start();
        try {
            CompanyApiAbutmentImpl api = new CompanyApiAbutmentImpl();
            CompanyParam param = new CompanyParam("星河", "100000", "集团");
            // Chains getUrlParam, apiAction and parseResult in the order a caller would; the text
            // from parseResult is parsed to read the code and the data rows.
            JSONObject reply = JSON.parseObject(api.parseResult(api.apiAction(api.getUrlParam("company", null), param), param));
            assertEquals(200, reply.getIntValue("code"));
            assertEquals("91310000A", reply.getJSONArray("data").getJSONObject(0).getString("creditcode"));
            assertEquals(1, reply.getJSONArray("data").size());
        } finally {
            Outside.stop(server);
            System.clearProperty("idi.encrypt.key");
        }
    }

    @Test
    void noApiConfigRow() {
        StandIn.boot("services.json");
        CompanyApiAbutmentImpl api = new CompanyApiAbutmentImpl();
        // This test starts no server and sets no key.
        KDBizException e = assertThrows(KDBizException.class,
                () -> api.apiAction(api.getUrlParam("nosuch", null), new CompanyParam("星河", "100000", "集团")));
        assertEquals("缺少API配置，请联系管理员维护。", e.getMessage());
    }
}
