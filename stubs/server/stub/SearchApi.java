// Part of the stand-in for the app's servers: keyword search (/api/load, /api/search, /api/tsearch, /api/search10)
// and photo search (/api/image_search).
package stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * /api/load tells the app which search serves a query (by the category of the products it finds);
 * /api/search lists products (b2c), /api/search10 and /api/tsearch list offers (all stores, and the
 * Taobao/Tmall stores only). Each search filters, counts facets, sorts and pages the catalogue.
 */
public final class SearchApi {
    static final String API = "http://api.priletra.example";
    static final List<String> TAOBAO_STORES = Arrays.asList("7116", "9072");
    /** Each request the endpoints were asked, newest last: its parameters plus "path". */
    public static final List<JSONObject> asked = Collections.synchronizedList(new ArrayList<>());

    static void register() {
        PriceServer.route("/api/load", SearchApi::load);
        PriceServer.route("/api/search", r -> search(r, "book"));
        PriceServer.route("/api/tsearch", r -> search(r, "taobao"));
        PriceServer.route("/api/search10", r -> search(r, "new"));
        PriceServer.route("/api/image_search", SearchApi::imageSearch);
    }

    /** Books and music go to the b2c search, electronics to search10, the other categories to Taobao. */
    static String searchType(String category) {
        switch (category) {
            case "Books": case "Music": return "book";
            case "Electronics": return "new";
            default: return "taobao";
        }
    }

    /** A query naming a category asks for all of it; any other query goes to Catalogue.search. */
    static List<JSONObject> matches(String query) {
        String q = query == null ? "" : query.trim();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : Catalogue.products) if (p.optString("category").equalsIgnoreCase(q)) out.add(p);
        return out.isEmpty() ? Catalogue.search(q) : out;
    }

    /** info.search_type from the category most of the found products are in; browse_id when the query names it, else guess_browse_id. */
    static Object load(Request r) throws Exception {
        asked.add(new JSONObject(r.params()).put("path", r.path));
        String q = r.param("query", "").trim();
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, JSONObject> first = new LinkedHashMap<>();
        for (JSONObject p : matches(q)) {
            counts.merge(p.getString("category"), 1, Integer::sum);
            first.putIfAbsent(p.getString("category"), p);
        }
        JSONObject info = new JSONObject();
        String top = null;
        for (Map.Entry<String, Integer> e : counts.entrySet()) if (top == null || e.getValue() > counts.get(top)) top = e.getKey();
        if (top != null) {
            info.put("search_type", searchType(top));
            info.put(top.equalsIgnoreCase(q) ? "browse_id" : "guess_browse_id", first.get(top).getString("browse_id"));
        }
        return new JSONObject().put("info", info);
    }

    /** One search result: a product (b2c) or one of its offers. */
    static final class Hit {
        final JSONObject product, offer;
        Hit(JSONObject product, JSONObject offer) { this.product = product; this.offer = offer; }
        List<JSONObject> offers() { return offer != null ? Arrays.asList(offer) : Catalogue.offers(product.optString("gtin")); }
        JSONObject cheapest() { return offers().stream().min(Comparator.comparingLong(o -> o.optLong("price"))).get(); }
        long price() { return cheapest().optLong("price"); }
        double rate() { return Catalogue.store(cheapest().optString("store_id")).optDouble("rate"); }
    }

    static String slug(String s) { return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    static String yuan(long cents) { return String.format(Locale.ROOT, "%.2f", cents / 100.0); }

    /** The property filters (props=pid:vid,...) and facets: an offer's condition and its kind of seller. */
    static final String[] PIDS = {"condition", "seller"};
    static final String[] PID_NAMES = {"Condition", "Seller"};

    static String prop(JSONObject offer, String pid) {
        return offer.optString(pid.equals("condition") ? "classification" : "price_type");
    }

    static String propName(String pid, String vid) {
        if (vid.equals("self")) return "Shop's own";
        return vid.substring(0, 1).toUpperCase(Locale.ROOT) + vid.substring(1);
    }

    static boolean anyOffer(Hit h, java.util.function.Predicate<JSONObject> test) {
        for (JSONObject o : h.offers()) if (test.test(o)) return true;
        return false;
    }

    static Object search(Request r, String type) throws Exception {
        asked.add(new JSONObject(r.params()).put("path", r.path));
        String category = r.param(type.equals("taobao") ? "tbrowse_id" : "browse_id", "");
        List<JSONObject> found = matches(r.param("query"));
        List<Hit> all = new ArrayList<>(), base = new ArrayList<>();
        for (JSONObject p : found) {
            if (type.equals("book")) all.add(new Hit(p, null));
            else for (JSONObject o : Catalogue.offers(p.getString("gtin")))
                if (type.equals("new") || TAOBAO_STORES.contains(o.getString("store_id"))) all.add(new Hit(p, o));
        }
        for (Hit h : all) if (category.isEmpty() || h.product.getString("browse_id").equals(category)) base.add(h);

        // Facets: categories over the query's hits, the rest over the hits of this category.
        JSONObject facet = new JSONObject();
        Map<String, JSONObject> browse = new LinkedHashMap<>(), brands = new LinkedHashMap<>(), stores = new LinkedHashMap<>();
        for (Hit h : all) browse.putIfAbsent(h.product.getString("browse_id"),
                new JSONObject().put("name", h.product.getString("category")).put("browse_id", h.product.getString("browse_id")));
        List<Map<String, JSONObject>> props = new ArrayList<>();
        for (String pid : PIDS) props.add(new LinkedHashMap<>());
        for (Hit h : base) {
            if (h.product.has("brand")) brands.putIfAbsent(slug(h.product.getString("brand")),
                    new JSONObject().put("name", h.product.getString("brand")).put("value", slug(h.product.getString("brand"))));
            for (JSONObject o : h.offers()) {
                stores.putIfAbsent(o.getString("store_id"), new JSONObject().put("name", o.getString("store_name")).put("value", o.getString("store_id")));
                for (int i = 0; i < PIDS.length; i++) {
                    String vid = prop(o, PIDS[i]);
                    props.get(i).putIfAbsent(vid, new JSONObject().put("name", propName(PIDS[i], vid)).put("vid", vid));
                }
            }
        }
        JSONArray sortedPids = new JSONArray();
        if (!browse.isEmpty()) facet.put("browse", new JSONArray(browse.values()));
        if (!brands.isEmpty()) facet.put("brand", new JSONArray(brands.values()));
        if (!stores.isEmpty()) facet.put("store", new JSONArray(stores.values()));
        for (int i = 0; i < PIDS.length; i++) {
            if (props.get(i).isEmpty()) continue;
            facet.put(PIDS[i], new JSONObject().put("name", PID_NAMES[i]).put("results", new JSONArray(props.get(i).values())));
            sortedPids.put(PIDS[i]);
        }

        // Filters chosen on the filter screen.
        String brand = r.param("brand_id", ""), store = r.param("store_id", "");
        List<Hit> hits = new ArrayList<>();
        next:
        for (Hit h : base) {
            if (!brand.isEmpty() && !slug(h.product.optString("brand")).equals(brand)) continue;
            if (!store.isEmpty() && !anyOffer(h, o -> o.optString("store_id").equals(store))) continue;
            for (String pair : r.param("props", "").split(",")) {
                String[] pv = pair.split(":");
                if (pv.length == 2 && !anyOffer(h, o -> prop(o, pv[0]).equals(pv[1]))) continue next;
            }
            hits.add(h);
        }

        String sort = r.param("sort", "relevancerank");
        String[] words = r.param("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        Comparator<Hit> order;
        if (sort.equals("price") || sort.equals("price_asc")) order = Comparator.comparingLong(Hit::price);
        else if (sort.equals("-price") || sort.equals("price_desc")) order = Comparator.comparingLong(Hit::price).reversed();
        else if (sort.equals("salesrank") || sort.equals("commissionNum_desc")) order = Comparator.comparingLong((Hit h) -> h.product.optLong("sales")).reversed();
        else if (sort.equals("credit_desc")) order = Comparator.comparingDouble((Hit h) -> h.product.optDouble("credit")).reversed();
        else if (sort.equals("commissionRate_desc")) order = Comparator.comparingDouble(Hit::rate).reversed();
        else order = Comparator.comparingInt((Hit h) -> { // relevance: more of the words in the name first
            int n = 0;
            for (String w : words) if (!w.isEmpty() && h.product.optString("name").toLowerCase(Locale.ROOT).contains(w)) n++;
            return -n;
        });
        hits.sort(order);

        int start = Math.max(0, Integer.parseInt(r.param("start", "0"))), limit = Integer.parseInt(r.param("limit", "10"));
        String size = r.param("thumbnails", "250");
        JSONArray results = new JSONArray();
        for (Hit h : hits.subList(Math.min(start, hits.size()), Math.min(start + limit, hits.size()))) {
            results.put(item(h, type, size));
        }
        return new JSONObject()
                .put("info", new JSONObject().put("style", type.equals("taobao") ? "waterfall" : "list"))
                .put("result_count", hits.size())
                .put("results", results)
                .put("facet", facet)
                .put("sorted_pids", sortedPids);
    }

    /** A result in the fields GetSearchResult reads for the zone. */
    static JSONObject item(Hit h, String type, String size) throws Exception {
        JSONObject p = h.product, o = h.cheapest(), store = Catalogue.store(o.getString("store_id"));
        JSONObject j = new JSONObject()
                .put("name", p.getString("name"))
                .put("image_url", Catalogue.IMG + size + "x" + size + "/" + p.getString("gtin") + ".png")
                .put("price", yuan(o.getLong("price")));
        String sku = "http://www.pricewatch.example/api/sku?spid=" + o.getString("spid"); // the product page (SkuApi)
        if (type.equals("book")) {
            j.put("api_url", API + "/api/prod_register?gtin=" + p.getString("gtin"))
                    .put("script", "prod").put("gtin", p.getString("gtin")).put("cat_id", p.getString("browse_id"))
                    .put("store_name", o.getString("store_name"))
                    .put("localized_cashback", yuan(o.optLong("cashback")))
                    .put("cashback_type", store.optString("cashback_type"))
                    .put("group_docs", new JSONObject().put("num", String.valueOf(h.offers().size())))
                    .put("volume", String.valueOf(p.optLong("sales")));
            if (p.has("creator")) j.put("creator", p.getString("creator"));
            j.put("brand", p.optString("brand")); // "" for books and music
        } else if (type.equals("new")) {
            JSONArray props = new JSONArray();
            if (p.has("brand")) props.put(new JSONObject().put("k", "Brand").put("v", p.getString("brand")));
            for (int i = 0; i < PIDS.length; i++) props.put(new JSONObject().put("k", PID_NAMES[i]).put("v", propName(PIDS[i], prop(o, PIDS[i]))));
            j.put("api_url", sku).put("script", "sku").put("gtin", p.getString("gtin"))
                    .put("spid", o.getString("spid")).put("store_id", o.getString("store_id"))
                    .put("store_name", o.getString("store_name")).put("props_name", props);
        } else {
            j.put("api_url", sku)
                    .put("rate", String.format(Locale.ROOT, "%.2f", store.optDouble("rate") * 100))
                    .put("localized_cashback", yuan(o.optLong("cashback")))
                    .put("seller_name", o.getString("seller"))
                    .put("seller_rating", store.optString("rating"))
                    .put("volume", String.valueOf(p.optLong("sales")));
            // Items of Taobao itself carry no store_name (the app names them after its taobao_net text).
            if (!o.getString("store_id").equals("7116")) j.put("store_name", o.getString("store_name"));
        }
        return j;
    }

    /**
     * Photo search: image_data is a Base64 JPEG. Each cell of a 6 x 6 grid over it is matched to the
     * product whose picture colour is nearest (within a distance of 48); info.gtin lists the products
     * that fill at least two cells, the largest first.
     */
    static Object imageSearch(Request r) throws Exception {
        asked.add(new JSONObject().put("path", r.path));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(r.param("image_data", ""))));
        Map<String, Integer> cells = new LinkedHashMap<>();
        int n = 6, w = image.getWidth() / n, h = image.getHeight() / n;
        for (int cx = 0; cx < n; cx++) {
            for (int cy = 0; cy < n; cy++) {
                long red = 0, green = 0, blue = 0;
                for (int x = cx * w; x < cx * w + w; x++) {
                    for (int y = cy * h; y < cy * h + h; y++) {
                        int rgb = image.getRGB(x, y);
                        red += (rgb >> 16) & 0xff; green += (rgb >> 8) & 0xff; blue += rgb & 0xff;
                    }
                }
                String best = null;
                double bestDistance = 48;
                for (JSONObject p : Catalogue.products) {
                    int c = Integer.parseInt(p.getString("colour").substring(1), 16);
                    double d = Math.sqrt(Math.pow(red / (w * h) - (c >> 16 & 0xff), 2)
                            + Math.pow(green / (w * h) - (c >> 8 & 0xff), 2) + Math.pow(blue / (w * h) - (c & 0xff), 2));
                    if (d < bestDistance) { bestDistance = d; best = p.getString("gtin"); }
                }
                if (best != null) cells.merge(best, 1, Integer::sum);
            }
        }
        JSONArray gtins = new JSONArray();
        cells.entrySet().stream().filter(e -> e.getValue() >= 2).sorted((a, b) -> b.getValue() - a.getValue())
                .forEach(e -> gtins.put(e.getKey()));
        return new JSONObject().put("info", new JSONObject().put("gtin", gtins));
    }

    private SearchApi() { }
}
