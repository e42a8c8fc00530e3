// Stand-in for the outside servers the module calls (the invoice cloud and the image system): a small HTTP
// server on loopback that checks each request for the keys its path needs, records it and answers from it.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CloudServer {
    /** The keys each path needs in its body; a request that lacks one is refused with errcode 1001. */
    static final Map<String, String[]> REQUIRED = new HashMap<>();
    /** What the server was sent: {path, body}. */
    public static final List<JSONObject> RECEIVED = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    static {
        REQUIRED.put("/image/notify", new String[]{"expenseId", "coverNos"});
        REQUIRED.put("/down/apply", new String[]{"taxNo", "downType", "invoiceType", "startDate", "endDate"});
        REQUIRED.put("/rpa/file/apply", new String[]{"taxNo", "buyerName", "account", "invoices"});
        REQUIRED.put("/leqi/purpose", new String[]{"invoiceNo", "buyerTaxNo"});
    }

    /** Starts the server once on a free loopback port; returns its base url. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", CloudServer::handle);
            server.start();
        }
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Stops the server, so that a runner's JVM can end. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject(true);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            String path = exchange.getRequestURI().getPath();
            JSONObject body = JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            RECEIVED.add(new JSONObject(true).fluentPut("path", path).fluentPut("body", body));
            String missing = null;
            for (String key : REQUIRED.getOrDefault(path, new String[0])) {
                Object value = body == null ? null : body.get(key);
                if (value == null || value.toString().isEmpty() || "[]".equals(value.toString())) {
                    missing = key;
                    break;
                }
            }
            if (!REQUIRED.containsKey(path)) {
                answer.fluentPut("errcode", "1002").fluentPut("description", "unknown path " + path);
            } else if (missing != null) {
                answer.fluentPut("errcode", "1001").fluentPut("description", "missing " + missing);
            } else {
                answer.fluentPut("errcode", "0000").fluentPut("description", "success")
                        .fluentPut("data", new JSONObject().fluentPut("requestId", "R" + RECEIVED.size()));
            }
        } catch (RuntimeException e) {
            answer.fluentPut("errcode", "1003").fluentPut("description", String.valueOf(e.getMessage()));
        }
        byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
