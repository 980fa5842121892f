// Stand-in for the game's time server: a tiny HTTP server on 127.0.0.1 that answers the app's ping
// (form field data = {"c":"user","a":"ping"}) with its clock in seconds as {"ts":"<seconds>"}. Its
// clock can run ahead of (or behind) this machine's by a given number of seconds.
package timeserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class TimeServer {
    private final HttpServer server;

    public TimeServer(long clockOffsetSeconds) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login/rest", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String data = "";
            for (String field : body.split("&")) {
                if (field.startsWith("data=")) data = URLDecoder.decode(field.substring(5), "UTF-8");
            }
            int status;
            String answer;
            try {
                JSONObject call = new JSONObject(data);
                boolean ping = "user".equals(call.optString("c")) && "ping".equals(call.optString("a"));
                status = ping ? 200 : 404;
                answer = ping ? new JSONObject().put("ts", "" + (System.currentTimeMillis() / 1000 + clockOffsetSeconds)).toString()
                        : "{\"error\":\"unknown call\"}";
            } catch (Exception e) {
                status = 400;
                answer = "{\"error\":\"bad request\"}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** The URL the app's time server setting points at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/login/rest";
    }

    public void stop() {
        server.stop(0);
    }
}
