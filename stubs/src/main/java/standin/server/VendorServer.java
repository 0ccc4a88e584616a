// Stand-in for the vendor's servers: HTTP server on 127.0.0.1 that prints each request and answers from a routing table.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class VendorServer {
    /** Each area adds its routes here, one register method per area. */
    private static final List<Consumer<VendorServer>> AREAS = List.of(CommonRoutes::register, AssistantRoutes::register, SearchRoutes::register, JavaScriptRoutes::register);

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** One received request; groups are those of the matched route's pattern. */
    public static final class Request {
        public final String method, path, body;
        public final Map<String, String> query = new LinkedHashMap<>();
        final HttpExchange exchange;
        Matcher match;

        Request(HttpExchange exchange, String body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            this.body = body;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        public String group(int i) {
            return decode(match.group(i));
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The token of an "Authorization: bearer <token>" header, or null. */
        public String bearer() {
            String auth = header("Authorization");
            return auth != null && auth.regionMatches(true, 0, "bearer ", 0, 7) ? auth.substring(7).trim() : null;
        }

        /** The body as a JSON object; a body that is not one is a bad request. */
        public JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // answered below as a bad request
            }
            throw new IllegalArgumentException("body is not a JSON object");
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    public static final class Reply {
        final int status;
        final String body;

        private Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public static Reply json(int status, Object value) {
            return new Reply(status, GSON.toJson(value));
        }

        public static Reply json(Object value) {
            return json(200, value);
        }

        public static Reply empty(int status) {
            return new Reply(status, null);
        }
    }

    private record Route(String method, Pattern pattern, Handler handler) {}

    private final List<Route> routes = new ArrayList<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private VendorServer(int port) throws IOException {
        AREAS.forEach(area -> area.accept(this));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();
    }

    public static VendorServer start(int port) {
        try {
            return new VendorServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Adds a route: method ("*" for any) and a regex over the whole path; the first match wins. */
    public VendorServer route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
        return this;
    }

    /** The requests received so far, as "METHOD path body" lines. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Waits for a request whose path starts with pathPrefix; returns its line, or null on timeout. */
    public String await(String pathPrefix, long millis) {
        return await(line -> line.substring(line.indexOf(' ') + 1).startsWith(pathPrefix), millis);
    }

    /** Waits for a request whose "METHOD path body" line matches; returns it, or null on timeout. */
    public String await(Predicate<String> line, long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (requests) {
            for (int seen = 0; ; ) {
                for (; seen < requests.size(); seen++) {
                    if (line.test(requests.get(seen))) return requests.get(seen);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try {
                    requests.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            Request request = new Request(exchange, readBody(exchange));
            String query = exchange.getRequestURI().getRawQuery();
            String line = request.method + " " + request.path + (query == null ? "" : "?" + query)
                    + (request.body.isEmpty() ? "" : " " + request.body.replace("\r", "").replace("\n", "\\n"));
            System.out.println("[server] " + line);
            synchronized (requests) {
                requests.add(line);
                requests.notifyAll();
            }
            Reply reply = dispatch(request);
            byte[] out = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
            if (reply.body != null) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
    }

    private Reply dispatch(Request request) {
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(request.path);
            if ((route.method.equals("*") || route.method.equals(request.method)) && m.matches()) {
                request.match = m;
                try {
                    return route.handler.handle(request);
                } catch (IllegalArgumentException e) {
                    System.out.println("[server] 400 " + e.getMessage() + ": " + request.method + " " + request.path);
                    return Reply.json(400, Map.of("error", e.getMessage()));
                } catch (Exception e) {
                    System.out.println("[server] 500 " + e + ": " + request.method + " " + request.path);
                    return Reply.json(500, Map.of("error", String.valueOf(e)));
                }
            }
        }
        System.out.println("[server] 404 no route: " + request.method + " " + request.path);
        return Reply.json(404, Map.of("error", "no route for " + request.method + " " + request.path));
    }

    /** Reads the body as text, undoing gzip content encoding (Sentry sends its events gzipped). */
    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws InterruptedException {
        VendorServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("[server] listening on http://127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
