// Part of the stand-in for the app's servers: the catalogue (stubs/catalogue.json) and lookups over it.
package stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Products, offers and stores as the file gives them (money in cents), plus on load: each product's
 * image_url, each store's logo_url, and each offer's gtin and store_name.
 */
public final class Catalogue {
    public static final String IMG = "http://www.pricewatch.example/img/";
    public static final List<JSONObject> products = new ArrayList<>(), stores = new ArrayList<>(), offers = new ArrayList<>();
    private static final Map<String, JSONObject> byGtin = new LinkedHashMap<>(), byStore = new LinkedHashMap<>();

    static synchronized void load(Path file) {
        if (!products.isEmpty()) return;
        try {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            JSONArray s = all.getJSONArray("stores"), p = all.getJSONArray("products");
            for (int i = 0; i < s.length(); i++) {
                JSONObject store = s.getJSONObject(i);
                String id = store.getString("store_id");
                store.put("logo_url", IMG + "pricewatch.example/store_logo/" + id + ".png");
                stores.add(store);
                byStore.put(id, store);
            }
            for (int i = 0; i < p.length(); i++) {
                JSONObject product = p.getJSONObject(i);
                String gtin = product.getString("gtin");
                product.put("image_url", IMG + "250x250/" + gtin + ".png");
                products.add(product);
                byGtin.put(key(gtin), product);
                JSONArray o = product.getJSONArray("offers");
                for (int j = 0; j < o.length(); j++) {
                    JSONObject offer = o.getJSONObject(j);
                    offer.put("gtin", gtin).put("store_name", store(offer.getString("store_id")).getString("store_name"));
                    offers.add(offer);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in catalogue " + file.toAbsolutePath() + ": " + e, e);
        }
    }

    private static String key(String gtin) { return gtin == null ? "" : gtin.trim().replaceFirst("^0+", ""); }

    /** The product with this gtin (leading zeros ignored, so a 14-digit padded code matches), or null. */
    public static JSONObject product(String gtin) { return byGtin.get(key(gtin)); }

    public static JSONObject store(String storeId) { return byStore.get(storeId); }

    /** The product's offers, in file order (empty for an unknown gtin). */
    public static List<JSONObject> offers(String gtin) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : offers) if (key(o.optString("gtin")).equals(key(gtin))) out.add(o);
        return out;
    }

    /** The offer with this spid or sku, or null. */
    public static JSONObject offer(String spidOrSku) {
        for (JSONObject o : offers) if (o.optString("spid").equals(spidOrSku) || o.optString("sku").equals(spidOrSku)) return o;
        return null;
    }

    /** Products whose name, brand or creator hold every word (case-insensitive); all for blank text. */
    public static List<JSONObject> search(String text) {
        String[] words = text == null ? new String[0] : text.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JSONObject> out = new ArrayList<>();
        next:
        for (JSONObject p : products) {
            String hay = (p.optString("name") + " " + p.optString("brand") + " " + p.optString("creator")).toLowerCase(Locale.ROOT);
            for (String w : words) if (!hay.contains(w)) continue next;
            out.add(p);
        }
        return out;
    }

    /** The colour (#rrggbb) of the picture named by a gtin or a store id; grey when neither. */
    public static String colour(String name) {
        JSONObject o = product(name) != null ? product(name) : store(name);
        return o == null ? "#c8c8c8" : o.optString("colour", "#c8c8c8");
    }

    /** True for an all-digit GTIN-8/12/13/14 whose last digit is the right check digit. */
    public static boolean validGtin(String code) {
        if (code == null || !code.matches("\\d{8}|\\d{12,14}")) return false;
        int sum = 0, n = code.length();
        for (int i = n - 2, w = 3; i >= 0; i--, w = 4 - w) sum += (code.charAt(i) - '0') * w;
        return (10 - sum % 10) % 10 == code.charAt(n - 1) - '0';
    }

    private Catalogue() { }
}
