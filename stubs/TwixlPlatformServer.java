// Stand-in for the Twixl Platform's analytics endpoint, which can't be had here.
// It keeps the batches that the library's AnalyticsCalls POSTs to /analytics/<applicationId>.
// Run: java stubs/TwixlPlatformServer.java [port]   (8089 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwixlPlatformServer {

    private static final Map<String, Integer> batches = new HashMap<>();
    private static final Pattern LITERAL = Pattern.compile("true|false|null|-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?|\"(\\\\([\"\\\\/bfnrt]|u[0-9a-fA-F]{4})|[^\"\\\\\\x00-\\x1f])*\"");

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", TwixlPlatformServer::handle);
        server.start();
        System.out.println("Twixl Platform stand-in on http://localhost:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        final String applicationId = exchange.getRequestURI().getPath().replaceFirst("^/analytics/", "");
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (applicationId.isEmpty() || applicationId.contains("/")) {
            answer(exchange, 404, "{\"error\":\"no application id\"}");
        } else if (!isObject(body)) {
            answer(exchange, 400, "{\"error\":\"the body is not a JSON object\"}");
        } else {
            final int count;
            synchronized (batches) {
                count = batches.merge(applicationId, 1, Integer::sum);
                System.out.println(applicationId + " " + body.replaceAll("[\\r\\n]+\\s*", ""));
            }
            answer(exchange, 200, "{\"batches\":" + count + "}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isObject(String json) {
        try {
            return json.trim().startsWith("{") && skipSpace(json, value(json, 0)) == json.length();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Reads one JSON value from position i and returns the position after it; throws when there is none. */
    private static int value(String json, int i) {
        i = skipSpace(json, i);
        final char open = json.charAt(i);
        if (open == '{' || open == '[') {
            final char close = open == '{' ? '}' : ']';
            i = skipSpace(json, i + 1);
            if (json.charAt(i) == close) return i + 1;
            while (true) {
                if (open == '{') {
                    if (json.charAt(i) != '"') throw new IllegalArgumentException();
                    i = skipSpace(json, value(json, i));
                    if (json.charAt(i++) != ':') throw new IllegalArgumentException();
                }
                i = skipSpace(json, value(json, i));
                if (json.charAt(i) == close) return i + 1;
                if (json.charAt(i++) != ',') throw new IllegalArgumentException();
            }
        }
        final Matcher literal = LITERAL.matcher(json).region(i, json.length());
        if (!literal.lookingAt()) throw new IllegalArgumentException();
        return literal.end();
    }

    private static int skipSpace(String json, int i) {
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        return i;
    }
}
