// Part of the stand-in for the app's servers: barcode lookup, the price comparison (register, progress, product info,
// offers) and scan points.
package stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A comparison is a search (qcs) over one product's offers: each progress request moves it on by PROGRESS_STEP, and
 * prod_results lists the offers found so far (that share of the catalogue's offers, in file order), one row per
 * store with the store's other offers in group_results. Money goes out in yuan ("39.80"), reference_price in cents.
 */
public final class CompareApi {
    public static final double PROGRESS_STEP = 0.5;
    /** Scans that earn points per user and day; more answer DAILY_LIMIT. */
    public static final int DAILY_SCANS = 5;
    /** qcs -> {gtin, progress}. */
    static final Map<String, JSONObject> searches = new ConcurrentHashMap<>();
    /** user id -> scans that earned points: {gtin, date, points}. */
    static final Map<String, List<JSONObject>> scans = new ConcurrentHashMap<>();

    static void register() {
        PriceServer.route("/api/ean_load", CompareApi::eanLoad);
        PriceServer.route("/api/prod_register", CompareApi::prodRegister);
        PriceServer.route("/api/prod_search_progress", CompareApi::progress);
        PriceServer.route("rc.shop.example/api/prod_info", CompareApi::prodInfo);
        PriceServer.route("rc.shop.example/api/prod_results", CompareApi::prodResults);
        PriceServer.route("/api/add_point", CompareApi::addPoint);
    }

    static String yuan(long cents) { return String.format(Locale.ROOT, "%.2f", cents / 100.0); }

    static JSONObject info(Object... kv) throws Exception {
        JSONObject info = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) info.put((String) kv[i], kv[i + 1]);
        return new JSONObject().put("info", info);
    }

    /** query: a UPC-A or EAN-13 code with a right check digit, of a product in the catalogue. */
    static Object eanLoad(Request r) throws Exception {
        String code = r.param("query", "").trim();
        JSONObject p = code.matches("\\d{12,13}") && Catalogue.validGtin(code) ? Catalogue.product(code) : null;
        if (p == null) return info("msg", "bad_ean");
        return info("msg", "ok", "gtin", p.getString("gtin"), "title", p.getString("name"));
    }

    /** Starts a comparison for the gtin and records the product at the front of the caller's compare history. */
    static Object prodRegister(Request r) throws Exception {
        JSONObject p = Catalogue.product(r.param("gtin"));
        if (p == null) return info("msg", "bad_ean");
        String gtin = p.getString("gtin"), qcs = "q" + State.newId();
        searches.put(qcs, new JSONObject().put("gtin", gtin).put("progress", 0.0));
        List<JSONObject> history = State.listOf(State.history, r.who());
        synchronized (history) {
            history.removeIf(h -> h.optString("gtin").equals(gtin));
            history.add(0, new JSONObject().put("gtin", gtin).put("name", p.getString("name"))
                    .put("image_url", p.getString("image_url")).put("save_time", BaseApi.now()));
        }
        return info("qcs", qcs, "gtin", gtin);
    }

    static Object progress(Request r) throws Exception {
        JSONObject s = searches.get(r.param("qcs", ""));
        if (s == null) return info("msg", "bad_qcs");
        synchronized (s) {
            s.put("progress", Math.min(1.0, s.getDouble("progress") + PROGRESS_STEP));
            return info("progress", String.valueOf(s.getDouble("progress")));
        }
    }

    /** The product's header, detail and price history (top-level price_history, as the app reads it). */
    static Object prodInfo(Request r) throws Exception {
        JSONObject p = Catalogue.product(r.param("gtin"));
        if (p == null) return info("msg", "bad_ean");
        String size = r.param("thumbnails", "250");
        JSONObject out = info("gtin", p.getString("gtin"), "title", p.getString("name"),
                "image_url", Catalogue.IMG + size + "x" + size + "/" + p.getString("gtin") + ".png",
                "reference_price", String.valueOf(p.getLong("reference_price")),
                "root_browse_id", p.getString("browse_id"), "category", p.getString("category"),
                "dt_created", p.getString("released") + " 00:00:00", "description", p.getString("description"));
        JSONObject info = out.getJSONObject("info");
        if (p.has("creator")) info.put("creator", p.getString("creator"));
        if (p.has("brand")) info.put("brand", p.getString("brand"));
        JSONArray h = p.optJSONArray("history");
        if (h == null || h.length() == 0) return out.put("price_history", "[]");
        JSONArray points = new JSONArray();
        long max = Long.MIN_VALUE, min = Long.MAX_VALUE;
        List<Long> prices = new ArrayList<>();
        for (int i = 0; i < h.length(); i++) {
            long price = h.getJSONArray(i).getLong(1);
            prices.add(price);
            max = Math.max(max, price);
            min = Math.min(min, price);
            points.put(new JSONObject().put("event_date", h.getJSONArray(i).getString(0)).put("price", yuan(price)));
        }
        long today = prices.get(prices.size() - 1);
        JSONObject trend = new JSONObject().put("today_price", yuan(today)).put("max_price", yuan(max))
                .put("min_price", yuan(min)).put("status", String.valueOf(status(prices)))
                .put("simple_price_history", points);
        return out.put("price_history", new JSONObject().put("buy|fixed|all|physical|all", trend));
    }

    /**
     * 0 no trend (one point), 3 steady (no change), 1 at its lowest, 5 at its highest, 6 keeps changing (turned
     * more than once), else the last move: 2 going down, 4 going up.
     */
    static int status(List<Long> prices) {
        if (prices.size() < 2) return 0;
        long today = prices.get(prices.size() - 1);
        long max = prices.stream().max(Long::compare).get(), min = prices.stream().min(Long::compare).get();
        if (max == min) return 3;
        if (today == min) return 1;
        if (today == max) return 5;
        int turns = 0, last = 0;
        for (int i = 1; i < prices.size(); i++) {
            int move = Long.compare(prices.get(i), prices.get(i - 1));
            if (move == 0) continue;
            if (last != 0 && move != last) turns++;
            last = move;
        }
        return turns >= 2 ? 6 : last < 0 ? 2 : 4;
    }

    static Object prodResults(Request r) throws Exception {
        JSONObject s = searches.get(r.param("qcs", ""));
        if (s == null) return new JSONObject().put("results", "").put("msg", "bad_qcs");
        String gtin = s.getString("gtin"), qcs = r.param("qcs");
        JSONObject p = Catalogue.product(gtin);
        List<JSONObject> all = Catalogue.offers(gtin);
        List<JSONObject> found = new ArrayList<>(all.subList(0, (int) Math.ceil(s.getDouble("progress") * all.size())));
        String sort = r.param("sort", "");
        if (sort.startsWith("localized_price")) {
            Comparator<JSONObject> byPrice = Comparator.comparingLong(o -> o.optLong("price"));
            found.sort(sort.endsWith(":desc") ? byPrice.reversed() : byPrice);
        }
        Map<String, List<JSONObject>> byStore = new LinkedHashMap<>();
        for (JSONObject o : found) byStore.computeIfAbsent(o.getString("store_id"), k -> new ArrayList<>()).add(o);
        JSONArray results = new JSONArray();
        JSONObject groups = new JSONObject();
        for (Map.Entry<String, List<JSONObject>> e : byStore.entrySet()) {
            List<JSONObject> offers = e.getValue();
            results.put(row(p, offers.get(0), qcs));
            if (offers.size() > 1) {
                JSONArray more = new JSONArray();
                for (JSONObject o : offers.subList(1, offers.size())) more.put(row(p, o, qcs));
                groups.put(e.getKey(), new JSONObject().put("results", more));
            }
        }
        JSONObject out = new JSONObject().put("results", results).put("result_count", String.valueOf(found.size()))
                .put("group_results", groups);
        if (!found.isEmpty()) {
            long lowest = found.stream().mapToLong(o -> o.optLong("price")).min().getAsLong();
            out.put("stats", new JSONObject().put("lowest_price", yuan(lowest)).put("store_count", String.valueOf(byStore.size())));
        }
        return out;
    }

    /** One offer as a result row; the group key is the store. */
    static JSONObject row(JSONObject product, JSONObject o, String qcs) throws Exception {
        JSONObject store = Catalogue.store(o.getString("store_id"));
        JSONObject row = new JSONObject().put("name", product.getString("name")).put("store_name", store.getString("store_name"))
                .put("seller_name", o.getString("seller")).put("price", yuan(o.getLong("price")))
                .put("localized_price", yuan(o.getLong("price"))).put("spid", o.getString("spid"))
                .put("sku", o.getString("sku")).put("store_id", o.getString("store_id")).put("qcs", qcs)
                .put("image_url", product.getString("image_url"))
                .put("rate", String.format(Locale.ROOT, "%.1f", store.getDouble("rate") * 100))
                .put("url_order", o.getString("url_order")).put("classification", o.getString("classification"))
                .put("price_type", o.getString("price_type")).put("shipping_policy", o.getString("shipping"))
                .put("cashback_type", store.getString("cashback_type")).put("group_key", o.getString("store_id"));
        if (store.getString("cashback_type").equals("point")) row.put("localized_point", String.valueOf(o.getLong("cashback")));
        else row.put("localized_cashback", yuan(o.getLong("cashback")));
        return row;
    }

    /** Points for a logged-in user's scan: one point per 10 yuan of reference price, once per product and day. */
    static Object addPoint(Request r) throws Exception {
        String user = r.param("user_id", "0");
        if (user.isEmpty() || user.equals("0") || user.equals("null")) return info("add_point_msg", "NOT_LOGIN");
        JSONObject p = Catalogue.product(r.param("gtin"));
        if (p == null) return info("add_point_msg", "BAD_EAN");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        List<JSONObject> mine = State.listOf(scans, user);
        synchronized (mine) {
            int count = 0;
            for (JSONObject s : mine) {
                if (!s.getString("date").equals(today)) continue;
                if (s.getString("gtin").equals(p.getString("gtin"))) return info("add_point_msg", "ALREADY_SCANNED");
                count++;
            }
            if (count >= DAILY_SCANS) return info("add_point_msg", "DAILY_LIMIT");
            long points = Math.max(1, p.getLong("reference_price") / 1000);
            mine.add(new JSONObject().put("gtin", p.getString("gtin")).put("date", today).put("points", points));
            return info("add_point_msg", "OK", "add_point_count", String.valueOf(points));
        }
    }

    private CompareApi() { }
}
