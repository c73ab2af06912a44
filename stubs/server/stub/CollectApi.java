// Part of the stand-in for the app's servers: each caller's collection of pages (shop pages, product
// and store pages), as the shopping browser, the shop browser, the product screen and the store screen ask it.
package stub;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public final class CollectApi {
    /** Page url -> its item id (the "value" the app sends back to delete it), the same for every caller. */
    private static final Map<String, String> ids = new ConcurrentHashMap<>();

    static void register() {
        PriceServer.route("/api/user/check_list_item", CollectApi::check);
        PriceServer.route("/api/user/add_list_item", CollectApi::add);
        PriceServer.route("/api/user/delete_list_item", CollectApi::delete);
    }

    /**
     * The page as the collection knows it: the url without the log fields the app appends to every
     * request (they change with each session), and with escapes still left after the request's own decoding undone.
     */
    static String key(String url) {
        String page = url.replaceAll("&(v|app|user_id|session_id|visitor_id|device_imei)=[^&]*", "");
        try {
            return URLDecoder.decode(page, "UTF-8");
        } catch (Exception e) {
            return page;
        }
    }

    /** "sku" for a product page, "store" for a store page, "url" for any other page. */
    static String resultType(String url) {
        return url.contains("/sku?") ? "sku" : url.contains("merchant_detail?") ? "store" : "url";
    }

    static JSONObject find(List<JSONObject> items, String field, String value) {
        synchronized (items) {
            for (JSONObject item : items) if (item.optString(field).equals(value)) return item;
        }
        return null;
    }

    static JSONObject answer(String status, String url) throws Exception {
        JSONObject info = new JSONObject().put("status", status);
        if (!url.isEmpty()) {
            info.put("value", ids.computeIfAbsent(url, u -> State.newId())).put("result_type", resultType(url));
        }
        return new JSONObject().put("info", info);
    }

    /** check_list_item?url=: "exist" when the caller has collected the page, else "not_exist"; with its value and result_type. */
    static Object check(Request r) throws Exception {
        String url = key(r.param("url", ""));
        if (url.isEmpty()) return answer("fail", url);
        boolean has = find(State.listOf(State.collections, r.who()), "url", url) != null;
        return answer(has ? "exist" : "not_exist", url);
    }

    /**
     * add_list_item?url=&url_title=&user_url_title=&url_image_url= (and a Taobao item's commission fields): "ok" when
     * added, "exist" when already there. With type=click the page is logged among the caller's clicks, not collected.
     */
    static Object add(Request r) throws Exception {
        String url = key(r.param("url", ""));
        if (url.isEmpty()) return answer("fail", url);
        boolean click = r.param("type", "").equals("click");
        List<JSONObject> items = State.listOf(click ? State.clicks : State.collections, r.who());
        synchronized (items) {
            if (!click && find(items, "url", url) != null) return answer("exist", url);
            JSONObject info = answer("ok", url).getJSONObject("info");
            JSONObject item = new JSONObject().put("url", url).put("value", info.getString("value"))
                    .put("result_type", info.getString("result_type")).put("created", BaseApi.now());
            for (String field : new String[] {"url_title", "user_url_title", "url_image_url", "volume", "commission",
                    "commission_rate", "seller_rating", "promotion_price", "url_order"}) item.put(field, r.param(field, ""));
            items.add(0, item);
        }
        return answer("ok", url);
    }

    /** delete_list_item?value=&result_type=: "deleted" when the caller's item went, "not_exist" when it had none such. */
    static Object delete(Request r) throws Exception {
        List<JSONObject> items = State.listOf(State.collections, r.who());
        JSONObject item = find(items, "value", r.param("value", ""));
        String type = r.param("result_type", "");
        if (item == null || !(type.isEmpty() || type.equals(item.optString("result_type")))) {
            return new JSONObject().put("info", new JSONObject().put("status", "not_exist"));
        }
        items.remove(item);
        return new JSONObject().put("info", new JSONObject().put("status", "deleted")
                .put("value", item.getString("value")).put("result_type", item.getString("result_type")));
    }

    private CollectApi() { }
}
