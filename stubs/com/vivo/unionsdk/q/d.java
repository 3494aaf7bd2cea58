// Stand-in for com.vivo.unionsdk.q.d of the vivo UnionSDK (not served): POSTs params as a form on a new thread
// and hands the parsed JSON answer to the callback. The system property vivo.unionsdk.url, when set, names
// the server in place of url.
package com.vivo.unionsdk.q;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class d {
    public static void OooO00o(final String url, final HashMap<String, String> params, final b callback, final c parser) {
        new Thread(() -> {
            try {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("vivo.unionsdk.url", url)).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.toString().getBytes("UTF-8"));
                }
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callback.onDataLoadFailed(new a_2(conn.getResponseCode(), conn.getResponseMessage()));
                    return;
                }
                String answer = new String(conn.getInputStream().readAllBytes(), "UTF-8");
                callback.onDataLoadSucceeded(parser.parseData(new JSONObject(answer)));
            } catch (Exception e) {
                callback.onDataLoadFailed(new a_2(-1, String.valueOf(e)));
            }
        }).start();
    }
}
