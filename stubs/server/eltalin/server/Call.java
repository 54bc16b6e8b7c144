/*
 * Part of the server stand-in: one request as the handlers see it: the endpoint's file name, its
 * query and form parameters, and the account that its login key belongs to.
 */
package eltalin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class Call {
    final String path;
    final String file;
    final String method;
    final Map<String, String> query;
    final Map<String, String> form;
    JSONObject account;

    Call(HttpExchange exchange) throws IOException {
        path = exchange.getRequestURI().getPath();
        file = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
        method = exchange.getRequestMethod();
        query = parse(exchange.getRequestURI().getRawQuery());
        form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    String action() {
        return query.getOrDefault("action", "");
    }

    /** A form value, else a query value, else "". */
    String param(String name) {
        return form.getOrDefault(name, query.getOrDefault(name, ""));
    }

    static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
