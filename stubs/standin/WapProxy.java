package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the operator's WAP proxy (the client's Proxy-Host setting, built in as
 * 10.0.0.172:80): the client asks the proxy for "/" or "/a" and names the real target in the
 * X-Online-Host header ("host:port/path?query"). The stand-in takes the path of that target and
 * answers it with the stand-in service that owns the path, in this process; it connects nowhere.
 */
final class WapProxy implements HttpHandler {
    private final Map<String, Http.Service> services = new LinkedHashMap<String, Http.Service>();
    private final Map<String, String> names = new LinkedHashMap<String, String>();

    void route(String pathPrefix, String name, Http.Service service) {
        services.put(pathPrefix, service);
        names.put(pathPrefix, name);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Http.drain(exchange);
        String target = exchange.getRequestHeaders().getFirst("X-Online-Host");
        Servers.log("proxy", exchange.getRequestMethod() + " " + exchange.getRequestURI() + " X-Online-Host: " + target);
        if (target == null) {
            Http.send(exchange, "proxy", new Http.Reply(400, "text/plain", "no X-Online-Host".getBytes()));
            return;
        }
        int slash = target.indexOf('/');
        String pathAndQuery = slash < 0 ? "/" : target.substring(slash);
        int mark = pathAndQuery.indexOf('?');
        String path = mark < 0 ? pathAndQuery : pathAndQuery.substring(0, mark);
        String query = mark < 0 ? null : pathAndQuery.substring(mark + 1);
        for (Map.Entry<String, Http.Service> e : services.entrySet()) {
            if (path.startsWith(e.getKey())) {
                Servers.log("proxy", "to the stand-in " + names.get(e.getKey()) + ": " + path);
                Http.send(exchange, "proxy", e.getValue().answer(exchange.getRequestMethod(), path, Http.query(query)));
                return;
            }
        }
        Http.send(exchange, "proxy", Http.Reply.notFound(path));
    }
}
