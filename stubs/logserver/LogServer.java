// Stand-in for the log server that app.upload.LogUploader posts to (no such server can be had):
// a small receiver on loopback that keeps every posted body.
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogServer {
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Starts on a free loopback port. */
    public LogServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/log";
    }

    public void stop() {
        server.stop(0);
    }
}
