/*
 * Stand-in for the vendor's allow-list server, which can't be had here. It answers
 * POST /equipment/getAllowList as LinkManager.initWhiteList reads it: the body's appSoleCode is
 * looked up in a properties file (app code = device names, comma separated).
 *
 *     java stubs/allowlist/AllowListServer.java <port> <data file>
 */
package allowlist;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AllowListServer {

    private static final Pattern APP_SOLE_CODE = Pattern.compile("\"appSoleCode\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("allow-list server on port " + server.getAddress().getPort());
    }

    /**
     * Serves the file's codes on the port (0 takes a free one) of this machine.
     */
    public static HttpServer start(int port, String dataFile) throws IOException {
        final Properties codes = new Properties();
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            codes.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/equipment/getAllowList", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    reply(exchange, 405, "");
                    return;
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher matcher = APP_SOLE_CODE.matcher(body);
                String names = matcher.find() ? codes.getProperty(matcher.group(1)) : null;
                if (names == null) {
                    reply(exchange, 200, "{\"code\":\"1001\",\"msg\":\"unknown appSoleCode\"}");
                    return;
                }
                StringBuilder list = new StringBuilder();
                for (String name : names.split(",")) {
                    list.append(list.length() == 0 ? "" : ",").append(quote(name.trim()));
                }
                reply(exchange, 200, "{\"code\":\"0\",\"msg\":\"success\",\"list\":[" + list + "]}");
            }
        });
        server.start();
        return server;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
