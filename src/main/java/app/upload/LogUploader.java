package app.upload;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import executor.ExecutorHolder;

/**
 * Posts each log JSON on the shared worker thread (ExecutorHolder) to the log server. The server address is a setting: the
 * system property "log.server.url". Without it nothing is sent.
 */
public class LogUploader {
    public static final String SERVER_PROPERTY = "log.server.url";

    /**
     * Created lazily on first use. The synchronized getter keeps it to one instance.
     */
    private static LogUploader instance;

    public static synchronized LogUploader getInstance() {
        if (instance == null) instance = new LogUploader();
        return instance;
    }

    /**
     * The extras are sent as request headers (String keys and values only) beside the JSON body.
     */
    public void upload(final Map extras, final String json) {
        // Read on every call, so the property can be set or cleared at runtime. An empty value
        // counts as absent.
        final String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty() || json == null) {
            return;
        }
        // The caller never waits. Failures are only printed, and there is no retry.
        ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(server).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // The connect and read timeouts are 10 seconds each.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    if (extras != null) {
                        for (Object key : extras.keySet()) {
                            Object value = extras.get(key);
                            // Entries whose key or value is not a String are skipped.
                            if (key instanceof String && value instanceof String) {
                                conn.setRequestProperty((String) key, (String) value);
                            }
                        }
                    }
                    OutputStream out = conn.getOutputStream();
                    out.write(json.getBytes("UTF-8"));
                    out.close();
                    // Waits for the server's reply so the request completes. The status code and
                    // body are ignored.
                    conn.getResponseCode();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }
}
