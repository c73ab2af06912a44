// Part of the stand-in for the app's servers: the push profile (which pushes a signed-in user takes), read by the
// app's push set-up to choose its JPush tags.
package stub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PushApi {
    /** The kinds of push a user can take (tag names), each on for a new profile. */
    static final String[][] KINDS = {{"1", "Deals and price drops"}, {"2", "Orders and cashback"}};

    static void register() {
        PriceServer.route("api.priletra.com/api/user/push_profile_deal", PushApi::pushProfile);
    }

    /**
     * {info: {push_deal: {browse: {set: [{name, title, stat}]}, tag: {set: [...]}}}}. A user's profile is made at the
     * first request and kept: one browse entry per catalogue category (name = its browse_id), on ("1") for the
     * categories of the products in the user's compare history, and the push kinds, all on.
     */
    static Object pushProfile(Request r) throws Exception {
        String user = r.param("user_id", "0");
        if (user.isEmpty() || user.equals("0")) {
            return new JSONObject().put("result", "fail").put("message", "sign in first");
        }
        JSONObject profile = State.pushProfiles.get(user);
        if (profile == null) {
            State.pushProfiles.putIfAbsent(user, newProfile(user));
            profile = State.pushProfiles.get(user);
        }
        return new JSONObject().put("result", "success").put("info", new JSONObject().put("push_deal", profile));
    }

    static JSONObject newProfile(String user) throws Exception {
        Map<String, String> categories = new LinkedHashMap<>();
        for (JSONObject p : Catalogue.products) categories.putIfAbsent(p.optString("browse_id"), p.optString("category"));
        List<JSONObject> seen = State.listOf(State.history, user);
        JSONArray browse = new JSONArray(), tags = new JSONArray();
        for (Map.Entry<String, String> c : categories.entrySet()) {
            boolean on = false;
            synchronized (seen) {
                for (JSONObject h : seen) {
                    JSONObject p = Catalogue.product(h.optString("gtin"));
                    on |= p != null && p.optString("browse_id").equals(c.getKey());
                }
            }
            browse.put(new JSONObject().put("name", c.getKey()).put("title", c.getValue()).put("stat", on ? "1" : "0"));
        }
        for (String[] kind : KINDS) tags.put(new JSONObject().put("name", kind[0]).put("title", kind[1]).put("stat", "1"));
        return new JSONObject().put("browse", new JSONObject().put("set", browse)).put("tag", new JSONObject().put("set", tags));
    }

    private PushApi() { }
}
