// Part of the stand-in for the app's servers: the HTTP server and its route table.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

/** Listens on 127.0.0.1:80 for every host in stubs/hosts and answers by request path. */
public final class PriceServer {
    /** Answers a request: a JSONObject (sent as JSON), a byte[] or a Response; null means 404. */
    public interface Handler { Object handle(Request r) throws Exception; }

    /** A reply with its own status and content type. */
    public static final class Response {
        final int status; final String type; final byte[] body;
        String location;
        /** How many bytes of the body are written before the connection drops; -1 writes it whole. */
        int cut = -1;
        public Response(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        public static Response html(String text) {
            return new Response(200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
        public static Response redirect(String url) {
            Response res = new Response(302, "text/plain", new byte[0]);
            res.location = url;
            return res;
        }
    }

    /** Thrown out of the exchange, so that the server drops the connection. */
    private static final class Dropped extends RuntimeException { }

    private static final Map<String, Handler> routes = new ConcurrentHashMap<>();
    /** While true every request is answered as by a server that is down: 503, with no JSON. */
    public static volatile boolean down;
    /** While set, only requests to this path are answered as by a server that is down. */
    public static volatile String downPath;
    private static boolean started;

    /**
     * Registers a handler. The key is a path ("/api/load"), optionally with a host in front
     * ("rc.shop.example/api/x") when a host gives a shared path another meaning; a key ending in
     * "/*" matches every path under it ("/img/*").
     */
    static void route(String path, Handler h) { routes.put(path, h); }

    public static synchronized void start() {
        if (started) return;
        Catalogue.load(Paths.get("stubs/catalogue.json"));
        BaseApi.register();
        // Area files: one line each below.
        // --- area routes ---
        SkuApi.register();
        CollectApi.register();
        ShareApi.register();
        CompareApi.register();
        PushApi.register();
        HomeApi.register();
        BrowserApi.register();
        AccountApi.register();
        SearchApi.register();
        // --- end of area routes ---
        started = true;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/", PriceServer::serve);
            ThreadPoolExecutor pool = new ThreadPoolExecutor(8, 8, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "price-server");
                t.setDaemon(true);
                return t;
            });
            pool.allowCoreThreadTimeOut(true);
            server.setExecutor(pool);
            Thread daemon = new Thread(server::start); // the dispatcher inherits daemon: the server never keeps the JVM up
            daemon.setDaemon(true);
            daemon.start();
            daemon.join();
        } catch (BindException e) {
            // Already bound, by this JVM's server from another classloader: that one answers.
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: " + e, e);
        }
    }

    static Handler find(String host, String path) {
        Handler h = routes.get(host + path);
        if (h == null) h = routes.get(path);
        for (String p = path; h == null && p.lastIndexOf('/') >= 0; ) {
            p = p.substring(0, p.lastIndexOf('/'));
            h = routes.get(host + p + "/*");
            if (h == null) h = routes.get(p + "/*");
        }
        return h;
    }

    private static void serve(HttpExchange ex) {
        try {
            if (down || ex.getRequestURI().getPath().equals(downPath)) {
                send(ex, new Response(503, "text/plain", "Service unavailable".getBytes(StandardCharsets.UTF_8)));
                return;
            }
            Request r = new Request(ex);
            Handler h = find(r.host, r.path);
            Object out = h == null ? null : h.handle(r);
            Response res;
            if (out instanceof Response) res = (Response) out;
            else if (out instanceof JSONObject) res = json(200, (JSONObject) out);
            else if (out instanceof byte[]) res = new Response(200, "application/octet-stream", (byte[]) out);
            else res = json(404, new JSONObject().put("error", "not found: " + r.path));
            send(ex, res);
        } catch (Dropped dropped) {
            throw dropped;
        } catch (Throwable t) {
            System.err.println("stand-in server: " + ex.getRequestURI() + ": " + t);
            try { send(ex, new Response(500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8))); }
            catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private static Response json(int status, JSONObject o) {
        return new Response(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, Response res) throws Exception {
        ex.getResponseHeaders().set("Content-Type", res.type);
        if (res.location != null) ex.getResponseHeaders().set("Location", res.location);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(res.status, head || res.body.length == 0 ? -1 : res.body.length);
        if (!head && res.body.length > 0) {
            if (res.cut >= 0) {
                ex.getResponseBody().write(res.body, 0, res.cut);
                ex.getResponseBody().flush();
                throw new Dropped();
            }
            try (OutputStream os = ex.getResponseBody()) { os.write(res.body); }
        }
    }
}
