/*
 * Each call opens a new HTTP connection to the configured base URL plus the path, posts the body
 * as UTF-8 JSON and parses the reply. Any exception is logged and turned into a failure result
 * instead of being thrown, so callers only need to check the answer.
 */
package kd.imc.rim.common.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;

/**
 * Client of the invoice cloud: posts JSON to the base url of setting (aws, base_url).
 */
public class AwsFpyService {
    private static final Log LOGGER = LogFactory.getLog(AwsFpyService.class);

    public static AwsFpyService newInstance() {
        return new AwsFpyService();
    }

    public String getBaseUrl() {
        return ImcConfigUtil.getValue("aws", "base_url");
    }

    /** The cloud's JSON answer; a failed call gives {errcode "0001", description}. */
    public JSONObject post(String path, JSONObject body) {
        try {
            // The path is appended to the base URL unchanged, for example base + "/leqi/purpose".
            HttpURLConnection conn = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // 10 seconds to connect and 60 seconds to read the reply.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            // Statuses of 400 and above are read from the error stream, so an error body is still
            // parsed and returned as the answer.
            try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                return JSONObject.parseObject(new String(FileUtils.getByte(in), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            LOGGER.error("invoice cloud call failed: " + path, e);
            JSONObject result = new JSONObject();
            result.put("errcode", ErrorType.FAIL.getCode());
            // The description is the exception's message, which may be null.
            result.put("description", e.getMessage());
            return result;
        }
    }
}
