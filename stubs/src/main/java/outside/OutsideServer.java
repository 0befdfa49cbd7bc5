/*
 * One HttpServer on a free port answers five POST paths. Each handler parses the request and
 * returns an object, which handle writes out as JSON. A wrong path or method gets 404, and a
 * RuntimeException gets 500 with its text. Issued tokens and seen nonces stay in memory while the
 * server runs. now() adds the passTime offset to the system clock, so moving time affects both the
 * company timestamp window and token expiry.
 */
package outside;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

/**
 * Stand-in for the servers outside the platform, in one small HTTP server on 127.0.0.1:
 * <ul>
 * <li>the AI server of intelligent finance: POST /intelligent_finance/sensitiveword finds the given
 * keywords in the text; POST /repeatexpense ranks the texts of a list by their likeness to a text
 * (character-pair Dice coefficient, 0.6 or more counts as similar);</li>
 * <li>the company-information API: POST /company checks the HMAC-SHA256 signature of the x-acgw-*
 * headers and looks the keyword up among the outside_company records (name containing it, or the
 * credit code equal to it), each with its news, newest first;</li>
 * <li>the courier-tracking API: POST /courier/open/oauth/token checks the client and the MD5 form
 * signature and issues a token that expires after the client's expiresin seconds; POST
 * /courier/v7/open/api/routeQuery checks the signature and the token (40018 once expired) and
 * answers the route of the outside_parcel record.</li>
 * </ul>
 * Its data are records of the stand-in store (outside_client, outside_company, outside_parcel), which
 * the data file fills. Its clock can be moved forward ({@link #passTime}), as time passing at the API
 * while the caller still holds a token it was told is valid.
 */
public class OutsideServer {

    private static final double SIMILAR = 0.6;

    private final HttpServer server;
    /**
     * Maps each token to {appid, expiry in epoch ms of the shifted clock}. For example, expiresin
     * 7200 stores now()+7,200,000, and a later passTime(7201) makes routeQuery answer 40018.
     */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private volatile long clockOffset;

    private OutsideServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        handle("/intelligent_finance/sensitiveword", this::sensitiveWord);
        handle("/repeatexpense", this::repeatExpense);
        handle("/company", this::company);
        handle("/courier/open/oauth/token", this::token);
        handle("/courier/v7/open/api/routeQuery", this::routeQuery);
        server.start();
    }

    /** Starts the server on a free port of 127.0.0.1. */
    public static OutsideServer start() {
        try {
            return new OutsideServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** http://127.0.0.1:port */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Moves the server's clock forward. */
    public void passTime(int seconds) {
        clockOffset += seconds * 1000L;
    }

    /** How many courier tokens the server has issued. */
    public int getTokensIssued() {
        return tokens.size();
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private void handle(String path, Function<HttpExchange, Object> handler) {
        server.createContext(path, exchange -> {
            byte[] reply;
            int status = 200;
            try {
                // createContext matches by path prefix, so this exact-path check keeps a path such
                // as /company/x from reaching the company handler.
                if (!path.equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
                    status = 404;
                    reply = new byte[0];
                } else {
                    reply = JSON.toJSONString(handler.apply(exchange)).getBytes(StandardCharsets.UTF_8);
                }
            } catch (RuntimeException e) {
                status = 500;
                reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
    }

    private static String body(HttpExchange exchange) {
        try {
            return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- AI server

    /** {text, keywords} -> {code, err, result: the keywords found, once each, by first place in the text}. */
    private Object sensitiveWord(HttpExchange exchange) {
        JSONObject request = JSON.parseObject(body(exchange));
        String text = request.getString("text");
        JSONArray keywords = request.getJSONArray("keywords");
        if (text == null || keywords == null || keywords.isEmpty()) {
            return aiReply(1, "text and keywords are required", null, null);
        }
        String normalized = normalize(text);
        Map<Integer, List<String>> byPlace = new TreeMap<>();
        for (String keyword : keywords.toJavaList(String.class)) {
            // Matching ignores case and whitespace, and keywords that are null or empty after
            // normalizing are skipped. Keywords found at the same place keep their request order.
            int at = keyword == null || normalize(keyword).isEmpty() ? -1 : normalized.indexOf(normalize(keyword));
            if (at >= 0) {
                byPlace.computeIfAbsent(at, k -> new ArrayList<>()).add(keyword);
            }
        }
        List<String> found = new ArrayList<>();
        byPlace.values().forEach(found::addAll);
        return aiReply(0, "", "result", found);
    }

    /** {text, textList} -> {code, err, similarTextSeqs: indices of the similar texts, most alike first}. */
    private Object repeatExpense(HttpExchange exchange) {
        JSONObject request = JSON.parseObject(body(exchange));
        String text = request.getString("text");
        JSONArray textList = request.getJSONArray("textList");
        if (text == null || textList == null) {
            return aiReply(1, "text and textList are required", null, null);
        }
        Map<Integer, Double> likeness = new LinkedHashMap<>();
        for (int i = 0; i < textList.size(); i++) {
            double dice = dice(normalize(text), normalize(String.valueOf(textList.get(i))));
            if (dice >= SIMILAR) {
                likeness.put(i, dice);
            }
        }
        List<Integer> seqs = new ArrayList<>(likeness.keySet());
        seqs.sort(Comparator.comparing(likeness::get).reversed());
        return aiReply(0, "", "similarTextSeqs", seqs);
    }

    private static Map<String, Object> aiReply(int code, String err, String name, Object value) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("err", err);
        if (name != null) {
            reply.put(name, value);
        }
        return reply;
    }

    private static String normalize(String text) {
        return text.toLowerCase().replaceAll("\\s+", "");
    }

    /** 2 x shared character pairs / all character pairs. */
    private static double dice(String a, String b) {
        List<String> pairsA = pairs(a);
        List<String> pairsB = pairs(b);
        if (pairsA.isEmpty() || pairsB.isEmpty()) {
            // A text shorter than two characters has no pairs, so it scores 1 only on an exact
            // match.
            return a.equals(b) ? 1 : 0;
        }
        List<String> rest = new ArrayList<>(pairsB);
        int shared = 0;
        for (String pair : pairsA) {
            // Removing each matched pair from a copy counts a repeated pair only as often as both
            // texts contain it. For example, "abc" vs "abd" share only "ab", giving 2*1/(2+2) =
            // 0.5, which is below SIMILAR.
            if (rest.remove(pair)) {
                shared++;
            }
        }
        return 2.0 * shared / (pairsA.size() + pairsB.size());
    }

    private static List<String> pairs(String text) {
        List<String> pairs = new ArrayList<>();
        for (int i = 0; i + 1 < text.length(); i++) {
            pairs.add(text.substring(i, i + 2));
        }
        return pairs;
    }

    // ---- company-information API

    private Object company(HttpExchange exchange) {
        String appId = exchange.getRequestHeaders().getFirst("x-acgw-appid");
        String timestamp = exchange.getRequestHeaders().getFirst("x-acgw-timestamp");
        String nonce = exchange.getRequestHeaders().getFirst("x-acgw-nonce");
        String sign = exchange.getRequestHeaders().getFirst("x-acgw-sign");
        DynamicObject client = client("company", appId);
        if (client == null || timestamp == null || nonce == null || sign == null) {
            return apiReply(401, "unknown appid or missing signature headers", null);
        }
        // The nonce is recorded only when the timestamp is within 300 s of now(). This happens
        // before the signature check, so a request with a bad signature still uses up its nonce. A
        // non-numeric timestamp gives 500.
        if (Math.abs(now() - Long.parseLong(timestamp)) > 300_000L || !nonces.add(nonce)) {
            return apiReply(401, "stale timestamp or reused nonce", null);
        }
        // The signed text is the timestamp header followed by the nonce, keyed with the client's
        // secret and Base64-encoded.
        if (!sign.equals(hmacSha256(client.getString("secret"), timestamp + nonce))) {
            return apiReply(401, "signature mismatch", null);
        }
        JSONObject request = JSON.parseObject(body(exchange));
        String keyWord = request.getString("keyWord");
        if (isEmpty(keyWord) || isEmpty(request.getString("clientCompanyId")) || isEmpty(request.getString("clientCompanyName"))) {
            return apiReply(400, "keyWord, clientCompanyId and clientCompanyName are required", null);
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (DynamicObject company : MemoryStore.all("outside_company")) {
            if (company.getString("name").contains(keyWord) || keyWord.equals(company.getString("creditcode"))) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String field : new String[]{"name", "creditcode", "legalperson", "regcapital", "status", "address", "establishdate"}) {
                    row.put(field, company.get(field));
                }
                row.put("news", news(company));
                found.add(row);
            }
        }
        return found.isEmpty() ? apiReply(404, "no company matches " + keyWord, null) : apiReply(200, "success", found);
    }

    /** The company's news, newest first: title, url, source, publishtime. */
    private static List<Map<String, Object>> news(DynamicObject company) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<DynamicObject> items = new ArrayList<>(company.getDynamicObjectCollection("news"));
        items.sort(Comparator.comparing((DynamicObject item) -> item.getDate("publishtime")).reversed());
        List<Map<String, Object>> news = new ArrayList<>();
        for (DynamicObject item : items) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("title", item.getString("title"));
            row.put("url", item.getString("url"));
            row.put("source", item.getString("source"));
            row.put("publishtime", format.format(item.getDate("publishtime")));
            news.add(row);
        }
        return news;
    }

    private static String hmacSha256(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- courier-tracking API

    private Object token(HttpExchange exchange) {
        Map<String, String> form = form(body(exchange));
        DynamicObject client = client("courier", form.get("client_id"));
        if (client == null || !client.getString("secret").equals(form.get("client_secret")) || !signed(form, client)) {
            return courierReply(40001, "client or signature is wrong", null);
        }
        if (!"client_credentials".equals(form.get("grant_type")) || !client.getString("mobile").equals(form.get("mobile"))) {
            return courierReply(40002, "grant_type or mobile is wrong", null);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        int expiresIn = client.getInt("expiresin");
        tokens.put(token, new Object[]{client.getString("appid"), now() + expiresIn * 1000L});
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("access_token", token);
        reply.put("expires_in", expiresIn);
        return reply;
    }

    private Object routeQuery(HttpExchange exchange) {
        Map<String, String> form = form(body(exchange));
        DynamicObject client = client("courier", form.get("app_key"));
        if (client == null || !signed(form, client)) {
            return courierReply(40001, "app_key or signature is wrong", null);
        }
        Object[] token = tokens.get(String.valueOf(form.get("access_token")));
        if (token == null || !token[0].equals(client.getString("appid"))) {
            return courierReply(40014, "access_token is not valid", null);
        }
        // Expiry is strict: a token is still accepted in the very millisecond it expires.
        if ((long) token[1] < now()) {
            return courierReply(40018, "access_token has expired", null);
        }
        JSONObject data = JSON.parseObject(form.get("data"));
        String company = data.getString("kuaidi_com");
        String number = data.getString("kuaidi_num");
        for (DynamicObject parcel : MemoryStore.all("outside_parcel")) {
            if (parcel.getString("company").equals(company) && parcel.getString("number").equals(number)) {
                // For the one company code checked here, the request's mobile must also equal the
                // parcel's; other companies need no mobile.
                if ("shunfeng".equals(company) && !parcel.getString("mobile").equals(data.getString("mobile"))) {
                    return courierReply(40010, "the mobile does not match the parcel", null);
                }
                return courierReply(200, "success", route(parcel));
            }
        }
        return courierReply(40004, "no parcel " + company + " " + number, null);
    }

    /** The parcel and its route, newest first; its state is that of the newest step, signed (ischeck) at state 3. */
    private static Map<String, Object> route(DynamicObject parcel) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<DynamicObject> steps = new ArrayList<>(parcel.getDynamicObjectCollection("routes"));
        steps.sort(Comparator.comparing((DynamicObject step) -> step.getDate("ftime")).reversed());
        List<Map<String, Object>> routes = new ArrayList<>();
        for (DynamicObject step : steps) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("ftime", format.format(step.getDate("ftime")));
            row.put("context", step.getString("context"));
            row.put("area_code", step.getString("areacode"));
            row.put("area_name", step.getString("areaname"));
            row.put("status", step.getString("status"));
            routes.add(row);
        }
        String state = steps.isEmpty() ? "0" : steps.get(0).getString("status");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("kuaidi_com", parcel.getString("company"));
        data.put("kuaidi_num", parcel.getString("number"));
        data.put("state", state);
        data.put("ischeck", "3".equals(state) ? "1" : "0");
        data.put("routes", routes);
        return data;
    }

    /** sign = upper(md5(secret + k1v1k2v2... (keys sorted, sign left out) + secret)). */
    private static boolean signed(Map<String, String> form, DynamicObject client) {
        String secret = client.getString("secret");
        StringBuilder text = new StringBuilder(secret);
        // TreeMap sorts keys in String order. For example, a form of a=1, b=2 is signed as the
        // uppercase hex of md5(secret + "a1b2" + secret).
        new TreeMap<>(form).forEach((k, v) -> {
            if (!"sign".equals(k)) {
                text.append(k).append(v);
            }
        });
        text.append(secret);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString().equals(form.get("sign"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new TreeMap<>();
        for (String pair : body.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                form.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static Map<String, Object> courierReply(int code, String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", code == 200);
        reply.put("code", code);
        reply.put("message", message);
        reply.put("data", data);
        return reply;
    }

    private static Map<String, Object> apiReply(int code, String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("message", message);
        reply.put("data", data);
        return reply;
    }

    private static DynamicObject client(String service, String appId) {
        for (DynamicObject client : MemoryStore.all("outside_client")) {
            if (service.equals(client.getString("service")) && client.getString("appid").equals(appId)) {
                return client;
            }
        }
        return null;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
