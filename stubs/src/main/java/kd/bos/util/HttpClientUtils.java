/*
 * Posts through HttpURLConnection with the caller's headers. postAppJson adds a JSON Content-Type
 * to the given map itself, so that map must be mutable. Any I/O failure, or any status of 400 or
 * more, becomes a KDException.
 */
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDException;

/**
 * Stand-in of the platform's HTTP client helpers: real HTTP POSTs through the JDK's
 * HttpURLConnection. The reply body is returned as UTF-8 text; a status of 400 or more throws.
 */
public class HttpClientUtils {

    /** POSTs the body as JSON. */
    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body,
                                     int connectionTimeout, int readTimeout) {
        header.putIfAbsent("Content-Type", "application/json;charset=UTF-8");
        return post(url, header, JSON.toJSONString(body), connectionTimeout, readTimeout);
    }

    /** POSTs the body text with the given headers. */
    public static String post(String url, Map<String, String> header, String body, int connectionTimeout, int readTimeout) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoOutput(true);
            header.forEach(connection::setRequestProperty);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            String reply = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status >= 400) {
                throw new KDException("HTTP " + status + " from " + url + ": " + reply);
            }
            return reply;
        } catch (IOException e) {
            throw new KDException("HTTP POST " + url + " failed: " + e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            stream.transferTo(buffer);
            return buffer.toString(StandardCharsets.UTF_8.name());
        }
    }
}
