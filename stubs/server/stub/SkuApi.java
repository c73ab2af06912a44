// Part of the stand-in for the app's servers: the product (sku) page, its offers in other stores, the Taobao Open
// Platform's taobaoke convert calls (gw.api.taobao.com), the click log and the store (merchant) details.
package stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SkuApi {
    /** The lines the app logged (rc.pricewatch.example/api/log), each with the parameters it was sent with. */
    public static final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<>());

    static void register() {
        PriceServer.route("www.pricewatch.example/api/sku", SkuApi::sku);
        PriceServer.route("api.pricewatch.example/api/sku_related", SkuApi::related);
        PriceServer.route("api.pricewatch.example/api/same_paragraph", SkuApi::sameParagraph);
        PriceServer.route("gw.api.taobao.com/router/rest", SkuApi::taobao);
        PriceServer.route("rc.pricewatch.example/api/log", SkuApi::log);
        PriceServer.route("/api/merchant_detail", SkuApi::merchant);
    }

    /** The stand-in's address of a product page, as search results hand it out in api_url. */
    public static String apiUrl(String spid) { return "http://www.pricewatch.example/api/sku?spid=" + spid; }

    static String money(int cents) { return String.format(Locale.ROOT, "%.2f", cents / 100.0); }

    static boolean taobao(String storeId) { return storeId.equals("7116") || storeId.equals("9072"); }

    /** The offer named by spid, or by sku (and store_id when given, as a pushed link has it). */
    static JSONObject offer(Request r) {
        JSONObject o = Catalogue.offer(r.param("spid", r.param("sku", "")));
        String store = r.param("store_id", "");
        if (o != null && r.param("spid") == null && !store.isEmpty() && !o.optString("store_id").equals(store)) return null;
        return o;
    }

    /** The other offers of the same product. */
    static List<JSONObject> others(JSONObject offer) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : Catalogue.offers(offer.optString("gtin"))) if (!o.optString("spid").equals(offer.optString("spid"))) out.add(o);
        return out;
    }

    /** info (the offer), price_history (the product's, against this price) and store_info. */
    static Object sku(Request r) throws Exception {
        JSONObject offer = offer(r);
        if (offer == null) return null;
        JSONObject product = Catalogue.product(offer.getString("gtin")), store = Catalogue.store(offer.getString("store_id"));
        String spid = offer.getString("spid"), storeId = offer.getString("store_id");
        int price = offer.getInt("price");
        JSONArray points = product.optJSONArray("history") == null ? new JSONArray() : product.getJSONArray("history");
        JSONArray history = new JSONArray();
        int low = Integer.MAX_VALUE, high = 0, last = price;
        for (int i = 0; i < points.length(); i++) {
            last = points.getJSONArray(i).getInt(1);
            low = Math.min(low, last);
            high = Math.max(high, last);
            history.put(new JSONObject().put("event_date", points.getJSONArray(i).getString(0)).put("price", money(last)));
        }
        String status = history.length() == 0 ? "0" : price <= low ? "1" : price >= high ? "5" : price < last ? "2" : price > last ? "4" : "3";
        int collects = 0;
        for (List<JSONObject> list : State.collections.values()) {
            synchronized (list) {
                for (JSONObject item : list) if (item.optString("url").endsWith("/sku?&spid=" + spid)) collects++;
            }
        }
        JSONObject info = new JSONObject()
                .put("spid", spid).put("sku", offer.getString("sku")).put("store_id", storeId)
                .put("name", product.getString("name")).put("image_url", product.getString("image_url"))
                .put("price", money(price)).put("volume", String.valueOf(product.optInt("sales")))
                .put("collect_count", String.valueOf(collects))
                .put("url", offer.optString("url_order"))
                .put("rate", String.valueOf(store.optDouble("rate", 0)))
                .put("cashback_type", store.optString("cashback_type").equals("point") ? "point" : "cash")
                .put("localized_cashback", money(offer.optInt("cashback")))
                .put("store_name", store.getString("store_name")).put("seller_name", offer.optString("seller"))
                .put("address", store.optString("address"))
                .put("comm_rate", String.format(Locale.ROOT, "%.1f%%", store.optDouble("item_score") * 20));
        if (!offer.optString("url_order").isEmpty()) info.put("url_order", offer.getString("url_order"));
        if (product.optInt("reference_price") > price) info.put("list_price", money(product.getInt("reference_price")));
        if (status.equals("1")) info.put("is_lowest", "y");
        JSONObject trend = new JSONObject()
                .put("record_date", history.length() > 0 ? history.getJSONObject(0).getString("event_date") : product.optString("released"))
                .put("status", status).put("history", history)
                .put("max_price", money(Math.max(high, price))).put("min_price", money(Math.min(low, price)));
        JSONObject storeInfo = new JSONObject()
                .put(taobao(storeId) ? "seller_credit" : "store_rating", store.optString("rating"))
                .put("item_score", store.optString("item_score")).put("service_score", store.optString("service_score"))
                .put("delivery_score", store.optString("delivery_score"));
        return new JSONObject().put("info", info).put("price_history", trend).put("store_info", storeInfo);
    }

    /** How many other offers the product has, and where to list them (same_paragraph). */
    static Object related(Request r) throws Exception {
        JSONObject offer = offer(r);
        if (offer == null) return new JSONObject().put("result_count", 0).put("info", new JSONObject());
        int count = others(offer).size();
        JSONObject info = new JSONObject();
        if (count > 0) {
            info.put("same_paragraph", new JSONObject().put("url", "http://api.pricewatch.example/api/same_paragraph?spid=" + offer.getString("spid")));
        }
        return new JSONObject().put("result_count", count).put("info", info);
    }

    /** The product's other offers. */
    static Object sameParagraph(Request r) throws Exception {
        JSONObject offer = offer(r);
        JSONArray results = new JSONArray();
        for (JSONObject o : offer == null ? new ArrayList<JSONObject>() : others(offer)) {
            JSONObject store = Catalogue.store(o.getString("store_id"));
            results.put(new JSONObject().put("sku", o.getString("sku")).put("spid", o.getString("spid"))
                    .put("image_url", Catalogue.product(o.getString("gtin")).getString("image_url"))
                    .put("url_order", o.optString("url_order")).put("price", money(o.getInt("price")))
                    .put("volume", String.valueOf(Catalogue.product(o.getString("gtin")).optInt("sales")))
                    .put("rate", String.valueOf(store.optDouble("rate", 0)))
                    .put("cashback_type", store.optString("cashback_type").equals("point") ? "point" : "cash")
                    .put("seller_rating", store.optString("rating")));
        }
        return new JSONObject().put("result_count", results.length()).put("results", results);
    }

    /**
     * taobao.taobaoke.mobile.items.convert (num_iids) and .shops.convert (seller_nicks), for the Taobao and Tmall offers:
     * an item's commission_rate is in hundredths of a percent of its price, a shop's in percent (its store's rate).
     */
    static Object taobao(Request r) throws Exception {
        // Only method is read here, so app_key, timestamp, sign and the other system parameters
        // are never checked, whereas the Taobao Open Platform rejects a call whose app key or
        // signature is missing or wrong.
        String method = r.param("method", "");
        JSONArray found = new JSONArray();
        if (method.equals("taobao.taobaoke.mobile.items.convert")) {
            for (String id : r.param("num_iids", "").split(",")) {
                JSONObject o = Catalogue.offer(id.trim());
                if (o != null && taobao(o.getString("store_id")) && o.getString("sku").equals(id.trim())) {
                    int price = o.getInt("price"), cashback = o.optInt("cashback");
                    found.put(new JSONObject().put("num_iid", id.trim())
                            .put("click_url", o.getString("url_order") + "?ali_trackid=2:mm_pricewatch:" + id.trim())
                            .put("commission", money(cashback)).put("commission_rate", String.valueOf(Math.round(cashback * 10000.0 / price)))
                            .put("seller_credit_score", Catalogue.store(o.getString("store_id")).optString("rating"))
                            .put("volume", String.valueOf(Catalogue.product(o.getString("gtin")).optInt("sales")))
                            .put("promotion_price", money(price)).put("nick", o.optString("seller")));
                }
            }
            JSONObject res = new JSONObject().put("total_results", found.length());
            if (found.length() > 0) res.put("tbk_items", new JSONObject().put("tbk_item", found));
            return new JSONObject().put("tbk_mobile_items_convert_response", res);
        }
        if (method.equals("taobao.taobaoke.mobile.shops.convert")) {
            for (String nick : r.param("seller_nicks", "").split(",")) {
                for (JSONObject o : Catalogue.offers) {
                    if (taobao(o.getString("store_id")) && o.optString("seller").equals(nick.trim())) {
                        JSONObject store = Catalogue.store(o.getString("store_id"));
                        found.put(new JSONObject().put("seller_nick", nick.trim())
                                .put("click_url", store.getString("url") + "shop/" + nick.trim() + ".htm?ali_trackid=2:mm_pricewatch:shop")
                                .put("commission_rate", String.format(Locale.ROOT, "%.2f", store.optDouble("rate", 0) * 100)));
                        break;
                    }
                }
            }
            JSONObject res = new JSONObject().put("total_results", found.length());
            if (found.length() > 0) res.put("tbk_shops", new JSONObject().put("tbk_shop", found));
            return new JSONObject().put("tbk_mobile_shops_convert_response", res);
        }
        return new JSONObject().put("error_response", new JSONObject().put("code", 22).put("msg", "Invalid method"));
    }

    static Object log(Request r) throws Exception {
        logs.add(new JSONObject(r.params()).put("received", BaseApi.now()));
        return new JSONObject().put("status", "ok");
    }

    /** A store's cashback rates (in hundredths of a percent), the app's clicks to it this month and its texts. */
    static Object merchant(Request r) throws Exception {
        JSONObject store = Catalogue.store(r.param("store_id", ""));
        if (store == null) return null;
        String id = store.getString("store_id"), month = BaseApi.now().substring(0, 7);
        int clicks = 0;
        synchronized (logs) {
            for (JSONObject l : logs) {
                if (l.optString("type").equals("buy") && l.optString("store_id").equals(id) && l.optString("received").startsWith(month)) clicks++;
            }
        }
        boolean point = store.optString("cashback_type").equals("point");
        long rate = Math.round(store.optDouble("rate", 0) * 10000);
        String shown = String.format(Locale.ROOT, "%.1f", rate / 100.0) + (point ? " times the points" : "%");
        return new JSONObject().put("info", new JSONObject()
                .put("store_id", id).put("store_name", store.getString("store_name"))
                .put("avg_rating", store.optString("item_score")).put("click_count_monthly", String.valueOf(clicks))
                .put("rate_min", String.valueOf(rate)).put("rate_max", String.valueOf(rate)).put("rate_avg", String.valueOf(rate))
                .put("cashback_type", point ? "point" : "cash")
                .put("detail", "<table><tr><th>Items</th><th>Cashback</th></tr><tr><td>All items</td><td>" + shown + "</td></tr></table>")
                .put("warning", "<ol><li>Cashback is paid once " + store.getString("store_name")
                        + " confirms the order.</li><li>Orders paid with coupons may earn less.</li></ol>")
                .put("description", store.getString("store_name") + ", " + store.optString("address") + "."));
    }

    private SkuApi() { }
}
