package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the web servers' plumbing shared by the account web service, the game server's
 * HTTP side, the operator's proxy and sign-in: one com.sun.net.httpserver listener on
 * 127.0.0.1 per service, a log line per request, fixed-length replies.
 */
final class Http {
    private Http() {
    }

    /** One service: answers a request by its method, path (with no host) and query. */
    interface Service {
        Reply answer(String method, String path, Map<String, String> query);
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** A PollThread answer: HTTP 200 with 'M', i16 length, packet list. */
        static Reply packets(Packets.Msg... messages) {
            return new Reply(200, "application/octet-stream", Packets.httpBody(java.util.Arrays.asList(messages)));
        }

        static Reply notFound(String path) {
            return new Reply(404, "text/plain", ("no such page: " + path).getBytes());
        }
    }

    static HttpServer listen(final String name, int port, final HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", handler);
        server.start();
        Servers.log(name, "listening on 127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** A handler that logs the request and hands it to the service. */
    static HttpHandler handler(final String name, final Service service) {
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                drain(exchange);
                String path = exchange.getRequestURI().getPath();
                String query = exchange.getRequestURI().getRawQuery();
                Servers.log(name, exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
                send(exchange, name, service.answer(exchange.getRequestMethod(), path, query(query)));
            }
        };
    }

    static void drain(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        byte[] skip = new byte[512];
        while (in.read(skip) >= 0) {
            // the requests carry no body the stand-ins need (the sign-in sends one 0 byte)
        }
        in.close();
    }

    static void send(HttpExchange exchange, String name, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
        Servers.log(name, "-> " + reply.status + ", " + reply.body.length + " bytes");
    }

    /**
     * The client %-encodes its login's values and appends the others raw, so the query is split
     * leniently on '&' and the first '=', and each value is %-decoded ('+' stays as it is).
     */
    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                } else if (pair.length() > 0) {
                    values.put(pair, "");
                }
            }
        }
        return values;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return value;                                     // a '%' the client left raw
        }
    }

    static String get(Map<String, String> query, String key) {
        String value = query.get(key);
        return value == null ? "" : value;
    }

    static int getInt(Map<String, String> query, String key) {
        try {
            return Integer.parseInt(get(query, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
