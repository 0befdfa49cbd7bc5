/*
 * Registers jobs that call the product's outside-service clients against a freshly started
 * OutsideServer. withServer sets or clears the AI host property, rewrites every idi_api_config url
 * to point at the server, saves the rows, runs the job and always stops the server. The keyword
 * jobs first store the provider parameter; the track jobs call the courier API repeatedly and
 * record the server's token count between calls. The property and the rewritten urls stay in place
 * after the job returns.
 */
package kd.data.idi.example;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.api.external.impl.CompanyApiAbutmentImpl;
import kd.data.idi.api.external.impl.CompanyParam;
import kd.data.idi.api.external.impl.CourierLogisticsApiAbutmentImpl;
import kd.data.idi.engine.ai.service.IKeywordDetect;
import kd.data.idi.engine.ai.service.SimilarServiceImpl;
import kd.data.idi.engine.courier.service.CourierParam;
import outside.OutsideServer;

/**
 * The jobs of the outside services. Each starts the stand-in outside server, points the settings at
 * it (the AI server address, the url of the idi_api_config rows), calls the product's class and
 * returns its result; a KDBizException is returned as its message.
 */
class ServiceJobs {

    /**
     * System property read as the AI server address; withServer sets it to the server's base url,
     * or clears it when aiHost is false.
     */
    private static final String AI_HOST = "ai.repeated_expense_service.url";

    static void register(Map<String, Function<String[], Object>> jobs) {
        // keywords <IDI|NLP> <text> <keyword,...> [<whitelisted word,...>]
        jobs.put("keywords", a -> withServer(true, server -> {
            setKeywordProvider(a[0]);
            // The whitelist argument is optional; without a fourth argument, null is passed.
            return IKeywordDetect.getInstance().detect(a[1], "example", list(a[2]), a.length > 3 ? list(a[3]) : null);
        }));
        // ai-no-address <text> <keyword,...>: the NLP provider with no AI server address set
        jobs.put("ai-no-address", a -> withServer(false, server -> {
            setKeywordProvider("NLP");
            return IKeywordDetect.getInstance().detect(a[0], "example", list(a[1]), null);
        }));
        // similar <text> <text 0> <text 1> ...
        jobs.put("similar", a -> withServer(true, server ->
                new SimilarServiceImpl().textSimilar(a[0], Arrays.asList(a).subList(1, a.length))));
        // company <api config number> <keyword> <client company id> <client company name>
        jobs.put("company", a -> withServer(true, server -> {
            // The same param object is passed to both apiAction and parseResult; a[1], a[2] and
            // a[3] are the keyword, client company id and client company name.
            CompanyApiAbutmentImpl api = new CompanyApiAbutmentImpl();
            CompanyParam param = new CompanyParam(a[1], a[2], a[3]);
            return api.parseResult(api.apiAction(api.getUrlParam(a[0], null), param), param);
        }));
        // track <api config number> <company code> <company name> <tracking number> [mobile]: twice
        jobs.put("track", a -> withServer(true, server -> {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("first", track(a));
            // The token count is recorded after each call, so the two counts can be compared.
            result.put("tokens issued after the first", server.getTokensIssued());
            result.put("second", track(a));
            result.put("tokens issued after the second", server.getTokensIssued());
            return result;
        }));
        // track-expired <same as track>: once, a day passes at the API, once more
        jobs.put("track-expired", a -> withServer(true, server -> {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("first", track(a));
            // 24 * 3600 = 86400 seconds, one day.
            server.passTime(24 * 3600);
            result.put("after a day", track(a));
            result.put("tokens issued", server.getTokensIssued());
            return result;
        }));
    }

    /**
     * Only KDBizException is turned into a returned message; any other exception propagates, and
     * finally still stops the server.
     */
    static Object withServer(boolean aiHost, Function<OutsideServer, Object> job) {
        OutsideServer server = OutsideServer.start();
        try {
            if (aiHost) {
                System.setProperty(AI_HOST, server.getBaseUrl());
            } else {
                System.clearProperty(AI_HOST);
            }
            // Rows are loaded with only the url field and no filter.
            DynamicObject[] configs = BusinessDataServiceHelper.load("idi_api_config", "url", null);
            for (DynamicObject config : configs) {
                config.set("url", server.getBaseUrl() + URI.create(config.getString("url")).getPath());
            }
            SaveServiceHelper.save(configs);
            return job.apply(server);
        } catch (KDBizException e) {
            return "KDBizException: " + e.getMessage();
        } finally {
            server.stop();
        }
    }

    /** The administrator's choice of the keyword provider (the idi app parameter keywordprovider). */
    private static void setKeywordProvider(String provider) {
        // At least one bos_appparameter row with paramkey keywordprovider must exist, otherwise
        // params[0] throws ArrayIndexOutOfBoundsException.
        DynamicObject[] params = BusinessDataServiceHelper.load("bos_appparameter", "paramvalue",
                new QFilter[]{new QFilter("paramkey", "=", "keywordprovider")});
        // The value is stored as JSON text, so NLP is saved with its quotes as "NLP".
        params[0].set("paramvalue", JSON.toJSONString(provider));
        SaveServiceHelper.save(params);
    }

    private static Object track(String[] a) {
        CourierLogisticsApiAbutmentImpl api = new CourierLogisticsApiAbutmentImpl();
        CourierParam param = new CourierParam();
        param.setCompanyNum(a[1]);
        param.setComapnyName(a[2]);
        param.setOrder(a[3]);
        // The mobile number is optional and stays null without a fifth argument.
        param.setMobile(a.length > 4 ? a[4] : null);
        return Example.values(api.parseResult(api.apiAction(api.getUrlParam(a[0], null), param), param));
    }

    private static List<String> list(String commaSeparated) {
        // split drops trailing empty pieces, so "a,b," gives [a, b], while "" gives one empty
        // string; the returned list has a fixed size.
        return Arrays.asList(commaSeparated.split(","));
    }
}
