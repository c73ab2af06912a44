// Part of the stand-in for the app's servers: the home screen's list of recent comparisons (get_log).
package stub;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class HomeApi {
    static void register() {
        PriceServer.route("/api/user/get_log", HomeApi::log);
    }

    /**
     * type=compare: the caller's compared products (State.history, newest first as prod_register keeps
     * them), a page of limit from start; images at the thumbnails size when one is asked for.
     */
    static Object log(Request r) throws Exception {
        if (!"compare".equals(r.param("type"))) return new JSONObject().put("total_row", "0").put("results", new JSONArray());
        List<JSONObject> all;
        synchronized (State.listOf(State.history, r.who())) { all = new ArrayList<>(State.listOf(State.history, r.who())); }
        int start = Math.max(0, Integer.parseInt(r.param("start", "0"))), limit = Math.max(1, Integer.parseInt(r.param("limit", "12")));
        String size = r.param("thumbnails");
        JSONArray results = new JSONArray();
        for (int i = start; i < Math.min(all.size(), start + limit); i++) {
            JSONObject row = new JSONObject(all.get(i).toString());
            if (size != null && size.matches("\\d+")) {
                row.put("image_url", row.optString("image_url").replaceFirst("/\\d+x\\d+/", "/" + size + "x" + size + "/"));
            }
            results.put(row);
        }
        return new JSONObject().put("total_row", String.valueOf(all.size())).put("results", results);
    }

    private HomeApi() { }
}
