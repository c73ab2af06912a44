// Part of the stand-in for the app's servers: the accounts (log in, sign up, balances, nickname, the Taobao
// cashback rate), the sign-in with Taobao, QQ and Sina Weibo, and a plain stand-in for those services' sign-in
// (OAuth) pages, whose one link carries a code back to the app's redirect address.
package stub;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountApi {
    /** Codes the sign-in pages handed out and no sign-in used yet: code -> service (taobao, qq, sina). */
    static final Map<String, String> codes = new ConcurrentHashMap<>();

    static void register() {
        PriceServer.route("/api/login", AccountApi::login);
        PriceServer.route("/api/signup", AccountApi::signup);
        PriceServer.route("/api/user/rebate", AccountApi::rebate);
        PriceServer.route("/api/user/fix_user_name", AccountApi::fixUserName);
        PriceServer.route("/api/taobao_rate", AccountApi::taobaoRate);
        PriceServer.route("oauth.taobao.com/authorize", r -> signInPage(r, "taobao", "Taobao"));
        PriceServer.route("graph.qq.com/oauth2.0/authorize", r -> signInPage(r, "qq", "QQ"));
        PriceServer.route("api.t.sina.com.cn/oauth2/authorize", r -> signInPage(r, "sina", "Sina Weibo"));
        PriceServer.route("api.rebate.example/api/auto/taobao_oauth2", r -> signIn(r, "taobao", "Taobao"));
        PriceServer.route("api.rebate.example/auto/qq_code", r -> signIn(r, "qq", "QQ"));
        PriceServer.route("api.rebate.example/auto/tsina_code", r -> signIn(r, "sina", "Sina Weibo"));
        PriceServer.route("www.rebate.example/i", r -> BaseApi.png(48, String.format("#%06x", r.param("image_id", "").hashCode() & 0xffffff)));
    }

    /**
     * A new active user, kept in State.users and State.usersByEmail: money in cents (cashback earned at Taobao
     * and at other stores, withdrawn), points, and the services signed in with (service -> account there).
     */
    public static JSONObject addUser(String email, String password, String name) throws Exception {
        String id = State.newId();
        JSONObject user = new JSONObject().put("user_id", id).put("user_name", name).put("email", email)
                .put("password", password).put("active", "y").put("profile_image", "").put("mobile_phone", "")
                .put("cashback_taobao", 0).put("cashback_b2c", 0).put("withdrawn", 0).put("points", 0)
                .put("bindings", new JSONObject()).put("created", BaseApi.now());
        State.users.put(id, user);
        if (!email.isEmpty()) State.usersByEmail.put(email.toLowerCase(), user);
        return user;
    }

    static JSONObject user(Request r) {
        return State.users.get(r.param("user_id", "0"));
    }

    static String money(int cents) {
        return String.format("%.2f", cents / 100.0);
    }

    /** Member under 100.00 earned, Silver under 500.00, Gold from there. */
    static String level(JSONObject user) {
        int earned = user.optInt("cashback_taobao") + user.optInt("cashback_b2c");
        return earned < 10000 ? "Member" : earned < 50000 ? "Silver" : "Gold";
    }

    /** What the app is told of a user (all but the password and the money; no email for one signed in with a service). */
    static JSONObject shown(JSONObject user) throws Exception {
        return new JSONObject().put("user_id", user.getString("user_id")).put("user_name", user.getString("user_name"))
                .put("display_name", user.getString("user_name")).putOpt("email", user.getString("email").isEmpty() ? null : user.getString("email"))
                .put("mobile_phone", user.getString("mobile_phone")).put("profile_image", user.getString("profile_image"))
                .put("active", user.getString("active")).put("user_level_name", level(user));
    }

    static JSONObject refused(String... statuses) throws Exception {
        return new JSONObject().put("status", new JSONObject().put("code", "0"))
                .put("info", new JSONObject().put("return_status", new JSONArray(statuses)));
    }

    /** login?user_login=&password=: the user (e-mail or name) with that password (users signed in with a service have none), else LOGIN_FAILED. */
    static Object login(Request r) throws Exception {
        String login = r.param("user_login", "").trim(), password = r.param("password", "");
        JSONObject user = State.usersByEmail.get(login.toLowerCase());
        for (JSONObject u : State.users.values()) if (user == null && u.getString("user_name").equalsIgnoreCase(login)) user = u;
        if (user == null || password.isEmpty() || !user.getString("password").equals(password)) return refused("LOGIN_FAILED");
        return new JSONObject().put("status", new JSONObject().put("code", "1")).put("user", shown(user));
    }

    /** signup?email=&password=: a new user named after the e-mail's local part; EMAIL_INVALID, EMAIL_EXISTS, PASSWORD_INVALID. */
    static Object signup(Request r) throws Exception {
        String email = r.param("email", "").trim(), password = r.param("password", "");
        if (!email.matches("[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)*@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}")) return refused("EMAIL_INVALID");
        synchronized (State.users) {
            if (State.usersByEmail.containsKey(email.toLowerCase())) return refused("EMAIL_EXISTS");
            if (password.length() < 6 || password.length() > 18) return refused("PASSWORD_INVALID");
            JSONObject user = addUser(email, password, email.substring(0, email.indexOf('@')));
            return new JSONObject().put("status", new JSONObject().put("code", "1")).put("user", shown(user));
        }
    }

    /** user/rebate: the user's profile and balances (earned at Taobao and at other stores, left after withdrawals); [] for no user. */
    static Object rebate(Request r) throws Exception {
        JSONObject user = user(r);
        if (user == null) return new JSONObject().put("user_info", new JSONArray());
        int taobao = user.getInt("cashback_taobao"), b2c = user.getInt("cashback_b2c");
        return new JSONObject().put("user_info", shown(user).put("total_balance", money(taobao + b2c))
                .put("balance_cash", money(taobao + b2c - user.getInt("withdrawn"))).put("balance_cash_taobao", money(taobao))
                .put("balance_cash_b2c", money(b2c)).put("balance_point_self", user.getInt("points")));
    }

    /** user/fix_user_name?user_name_new=: missing_parameter, fix_user_name_fail (no such user), user_name_exists, or success. */
    static Object fixUserName(Request r) throws Exception {
        String name = r.param("user_name_new", "").trim();
        JSONObject user = user(r);
        String status;
        synchronized (State.users) {
            if (name.isEmpty()) {
                status = "missing_parameter";
            } else if (user == null) {
                status = "fix_user_name_fail";
            } else {
                status = "fix_user_name_success";
                for (JSONObject u : State.users.values()) {
                    if (u != user && u.getString("user_name").equalsIgnoreCase(name)) status = "user_name_exists";
                }
                if (status.equals("fix_user_name_success")) user.put("user_name", name);
            }
        }
        return new JSONObject().put("info", new JSONObject().put("return_status", new JSONArray().put(status)));
    }

    /** taobao_rate: the share of Taobao's commission paid back, by the user's level (50 for no user). */
    static Object taobaoRate(Request r) throws Exception {
        JSONObject user = user(r);
        String rate = user == null ? "50" : level(user).equals("Member") ? "60" : level(user).equals("Silver") ? "70" : "80";
        return new JSONObject().put("info", new JSONArray().put(new JSONObject().put("cashback_percentage", rate)));
    }

    /** The service's sign-in page (stand-in): one link back to redirect_uri with a fresh code. */
    static Object signInPage(Request r, String service, String title) {
        String back = r.param("redirect_uri", "");
        if (back.isEmpty()) return null;
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, service);
        back += (back.contains("?") ? "&" : "?") + "code=" + code + "&state=" + r.param("state", "");
        return PriceServer.Response.html("<html><head><title>" + title + "</title></head><body>"
                + "<p>Sign in to " + title + " (stand-in)</p><a href=\"" + back + "\">Sign in as " + title + " shopper</a></body></html>");
    }

    /**
     * The redirect the app catches, with a code the page gave out (once): login_success with the user that signed in
     * with that service's shopper, made on the first sign-in; else invalid_code.
     */
    static Object signIn(Request r, String service, String title) throws Exception {
        if (!codes.remove(r.param("code", ""), service)) {
            return new JSONObject().put("info", new JSONObject().put("status", "invalid_code"));
        }
        String account = service + "-shopper";
        JSONObject user = null;
        synchronized (State.users) {
            for (JSONObject u : State.users.values()) if (account.equals(u.getJSONObject("bindings").optString(service))) user = u;
            if (user == null) {
                user = addUser("", "", title + " shopper");
                user.put("profile_image", user.getString("user_id")).getJSONObject("bindings").put(service, account);
            }
        }
        return new JSONObject().put("info", shown(user).put("status", "login_success"));
    }

    private AccountApi() { }
}
