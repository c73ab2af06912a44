// Part of the stand-in for the app's servers: one request as the handlers see it.
package stub;

import com.sun.net.httpserver.HttpExchange;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Method, path, host and the parameters of the query string and of a urlencoded form body. */
public final class Request {
    public final String method, path, host;
    /** The raw body (empty for a GET). */
    public final byte[] body;
    private final Map<String, String> params = new LinkedHashMap<>();

    Request(HttpExchange ex) throws Exception {
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getRawPath();
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
        body = ex.getRequestBody().readAllBytes();
        parse(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8)); // form fields win over the query's
        }
    }

    private void parse(String text) {
        if (text == null) return;
        Map<String, String> read = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // a name given twice keeps its first value, as servlet containers do
            read.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        params.putAll(read);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // a stray '%' that is no escape: keep the text as sent
        }
    }

    /** The url-decoded value, or null when absent. */
    public String param(String name) { return params.get(name); }

    public String param(String name, String fallback) {
        String v = params.get(name);
        return v == null ? fallback : v;
    }

    public Map<String, String> params() { return params; }

    /** The caller: the user id when logged in (not "0"), else the visitor id ("0" when none). */
    public String who() {
        String user = param("user_id", "0");
        if (!user.isEmpty() && !user.equals("0") && !user.equals("null")) return user;
        String visitor = param("visitor_id", "0");
        return visitor.isEmpty() ? "0" : visitor;
    }
}
