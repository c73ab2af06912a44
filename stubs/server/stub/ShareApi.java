// Part of the stand-in for the app's servers: the share library's endpoints (sign-in and binding of Sina Weibo,
// Tencent Weibo and Renren, and weibo_share), and a plain stand-in for those services' sign-in (OAuth) page.
package stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public final class ShareApi {
    private static final String HOST = "rc.shop.example";
    /** Codes the sign-in page handed out and no binding used yet: code -> service (tsina, qq, renren). */
    static final Map<String, String> codes = new ConcurrentHashMap<>();
    /** user_id ("0" when signed out) -> the services bound to it. */
    public static final Map<String, Set<String>> bindings = new ConcurrentHashMap<>();
    /** Every share weibo_share was given: its parameters and the msg it got. */
    public static final List<JSONObject> shares = Collections.synchronizedList(new ArrayList<>());

    static void register() {
        String[][] services = {{"tsina", "tsina"}, {"qq", "qq"}, {"rr", "renren"}}; // auto_login_<name> -> service
        for (String[] s : services) {
            PriceServer.route(HOST + "/api/auto/auto_login_" + s[0], r -> needAuthorize(s[1]));
            PriceServer.route(HOST + "/auto/" + s[1] + "_code", r -> code(r, s[1]));
            PriceServer.route(HOST + "/api/auto/bind_" + s[1] + "_mobile", r -> bind(r, s[1]));
        }
        PriceServer.route(HOST + "/api/auto/authorize", ShareApi::authorizePage);
        PriceServer.route("/api/weibo_share", ShareApi::share);
    }

    private static JSONObject msg(String msg) throws Exception { return new JSONObject().put("msg", msg); }

    /** The request names no account of the service, so the app is sent to the service's sign-in page. */
    static Object needAuthorize(String service) throws Exception {
        return new JSONObject().put("info", new JSONObject().put("status", "need_authorize")
                .put("authorize_url", "http://" + HOST + "/api/auto/authorize?service=" + service));
    }

    /** The sign-in page: one link that carries a fresh code back to the app's redirect for that service. */
    static Object authorizePage(Request r) {
        String service = r.param("service", "");
        if (!service.matches("tsina|qq|renren")) return null;
        // Unlike the services' real sign-in page, this one asks for no account, password or
        // client_id, and gives a code to anyone who loads it.
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, service);
        String back = "http://" + HOST + "/auto/" + service + "_code?code=" + code;
        return PriceServer.Response.html("<html><body><p>Sign in to " + service + " (stand-in)</p>"
                + "<a href=\"" + back + "\">Allow Priletra to share</a></body></html>");
    }

    /** The redirect the app catches: hands the code back when the page gave it out for this service. */
    static Object code(Request r, String service) throws Exception {
        String code = r.param("code", "");
        return service.equals(codes.get(code)) ? new JSONObject().put("info", new JSONObject().put("code", code)) : msg("failed");
    }

    /** Binds the service to user_id with a code the page gave out (once): ok, set_outside_user_ok when signed out,
     *  refresh_success when it was bound already, failed for any other code. */
    static Object bind(Request r, String service) throws Exception {
        if (!codes.remove(r.param("code", ""), service)) return msg("failed");
        String user = r.param("user_id", "0");
        boolean fresh = bindings.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).add(service);
        return msg(!fresh ? "refresh_success" : user.equals("0") ? "set_outside_user_ok" : "ok");
    }

    /**
     * share_failed for no text or more than a post's 140 characters; need_binding when share_source is a service
     * the user has not bound; share_success (points) for a known user's first share of the url; else
     * share_success_no_point.
     */
    static Object share(Request r) throws Exception {
        String user = r.param("user_id", "0"), source = r.param("share_source", ""), content = r.param("content", "");
        String msg;
        if (content.trim().isEmpty() || content.length() > 140) {
            msg = "share_failed";
        } else if (source.matches("tsina|qq|renren") && !bindings.getOrDefault(user, Set.of()).contains(source)) {
            msg = "need_binding";
        } else if (State.users.containsKey(user) && !sharedBefore(user, r.param("url", ""))) {
            msg = "share_success";
        } else {
            msg = "share_success_no_point";
        }
        shares.add(new JSONObject(r.params()).put("msg", msg).put("created", BaseApi.now()));
        return msg(msg);
    }

    private static boolean sharedBefore(String user, String url) {
        synchronized (shares) {
            for (JSONObject s : shares) {
                if (s.optString("user_id").equals(user) && s.optString("url").equals(url) && s.optString("msg").startsWith("share_success")) return true;
            }
        }
        return false;
    }

    private ShareApi() { }
}
