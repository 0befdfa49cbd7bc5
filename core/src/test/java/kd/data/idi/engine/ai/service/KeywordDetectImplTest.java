/*
 * Checks keyword detection in two cases. With the keywordprovider app parameter set to NLP,
 * IKeywordDetect.getInstance detects through the AI server started locally. Without an AI server
 * address, KeywordDetectImpl fails with a business error carrying a fixed message.
 */
package kd.data.idi.engine.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.Outside;
import kd.data.idi.StandIn;
import outside.OutsideServer;

class KeywordDetectImplTest {

    @Test
    void theNlpProviderAsksTheAiServerWithTheWhitelistedWordReplaced() {
        StandIn.boot("services.json");
        DynamicObject[] params = BusinessDataServiceHelper.load("bos_appparameter", "paramvalue",
                new QFilter[]{new QFilter("paramkey", "=", "keywordprovider")});
        // The parameter value is saved as a JSON string, quotes included.
        params[0].set("paramvalue", "\"NLP\"");
        SaveServiceHelper.save(params);
        OutsideServer server = Outside.start();
        try {
            // 购物卡 is whitelisted and is not reported, while 卡 still is, since it also occurs in
            // 礼品卡.
            assertEquals(Arrays.asList("礼品卡", "卡"), IKeywordDetect.getInstance().detect("买礼品卡、购物卡", "m1",
                    Arrays.asList("卡", "礼品卡", "购物卡"), Collections.singletonList("购物卡")));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running.
            Outside.stop(server);
        }
    }

    @Test
    void noAiServerAddress() {
        StandIn.boot("services.json");
        // No server is started and the parameter is left as booted from services.json, so there is
        // no AI server address.
        KDBizException e = assertThrows(KDBizException.class,
                () -> new KeywordDetectImpl().detect("礼品卡", "m1", Collections.singletonList("礼品卡"), null));
        assertEquals("智能财务AI服务器地址没有配置", e.getMessage());
    }
}
