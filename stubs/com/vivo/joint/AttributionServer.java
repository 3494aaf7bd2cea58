// Stand-in for vivo's attribution server (https://joint.vivo.com.cn/ops/getAttributionInfo), which can't be had:
// listens on loopback only and answers a form POST with the channel it holds for the packageName sent.
package com.vivo.joint;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AttributionServer {
    private final HttpServer server;
    /** The form fields of the last request. */
    public volatile Map<String, String> lastRequest;

    public AttributionServer(final Map<String, String> channels) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ops/getAttributionInfo", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                String[] kv = field.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            lastRequest = form;
            String channel = channels.get(form.get("packageName"));
            byte[] answer;
            try {
                answer = new JSONObject().put("code", channel == null ? 1 : 0)
                        .put("msg", channel == null ? "no attribution" : "success")
                        .put("data", channel == null ? "" : channel).toString().getBytes("UTF-8");
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ops/getAttributionInfo";
    }

    public void stop() {
        server.stop(0);
    }
}
