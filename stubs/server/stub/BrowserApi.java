// Part of the stand-in for the app's servers: the shops' own pages (www.shop.example), which the shopping
// browser opens from an offer's url_order or a store's url: plain pages made from the catalogue; the click
// redirect (url3) that every buy link goes through on its way there; and what the browser asks of a page it
// shows: its store's cashback, whether it is a product page, whether a Taobao item or seller takes cashback.
package stub;

import java.util.Locale;
import org.json.JSONObject;

public final class BrowserApi {
    static void register() {
        PriceServer.route("www.shop.example/*", BrowserApi::shopPage);
        PriceServer.route("/url3", r -> r.param("tu") == null ? null : PriceServer.Response.redirect(r.param("tu")));
        PriceServer.route("/api/get_cashback", BrowserApi::cashback);
        PriceServer.route("/api/url_parse_simple", BrowserApi::urlParse);
        PriceServer.route("/api/taobaoke_rebate_authorize", BrowserApi::authorize);
    }

    /** The page's address without what the app appends after it (its extras and log fields). */
    static String page(Request r) {
        return r.param("url", "").replaceFirst("&.*", "");
    }

    /** get_cashback?url=: the page's store (by its address) with its cashback type ("cash" or "point") and top rate in percent. */
    static Object cashback(Request r) throws Exception {
        JSONObject info = new JSONObject().put("cashback_type", "").put("rate_max", "0");
        for (JSONObject store : Catalogue.stores) {
            if (page(r).startsWith(store.getString("url"))) {
                info.put("store_id", store.getString("store_id")).put("store_name", store.getString("store_name"))
                        .put("cashback_type", store.optString("cashback_type").equals("point") ? "point" : "cash")
                        .put("rate_max", String.format(Locale.ROOT, "%.1f", store.optDouble("rate", 0) * 100));
            }
        }
        return new JSONObject().put("info", info);
    }

    /** url_parse_simple?url=: the offer's sku when the page is a product page, else an empty sku. */
    static Object urlParse(Request r) throws Exception {
        JSONObject info = new JSONObject().put("sku", "");
        for (JSONObject offer : Catalogue.offers) {
            if (!offer.optString("url_order").isEmpty() && offer.getString("url_order").equals(page(r))) {
                info.put("sku", offer.getString("sku")).put("store_id", offer.getString("store_id"));
            }
        }
        return new JSONObject().put("info", info);
    }

    /** taobaoke_rebate_authorize?type=sku|shop&value=: "y" when that Taobao or Tmall item (or a seller's item) earns cashback, else "n". */
    static Object authorize(Request r) throws Exception {
        String value = r.param("value", ""), field = r.param("type", "").equals("shop") ? "seller" : "sku";
        boolean takes = false;
        for (JSONObject offer : Catalogue.offers) {
            takes |= SkuApi.taobao(offer.getString("store_id")) && offer.optString(field).equals(value) && offer.optInt("cashback") > 0;
        }
        return new JSONObject().put("info", takes ? "y" : "n");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * An offer's page (its url_order, with whatever the app appends after it): the product's name, picture
     * (a .jpg of at least 100x100, as the browser's script looks for) and price; a store's page: its offers.
     */
    static Object shopPage(Request r) throws Exception {
        String page = "http://www.shop.example" + r.path.replaceFirst("&.*", "");
        for (JSONObject offer : Catalogue.offers) {
            if (!offer.optString("url_order").equals(page)) continue;
            JSONObject product = Catalogue.product(offer.getString("gtin"));
            String name = escape(product.getString("name"));
            return PriceServer.Response.html("<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1>"
                    + "<img src=\"" + Catalogue.IMG + "250x250/" + product.getString("gtin") + ".jpg\" width=\"250\" height=\"250\">"
                    + "<p>" + escape(offer.getString("store_name")) + ": " + String.format("%.2f", offer.getInt("price") / 100.0)
                    + "</p></body></html>");
        }
        for (JSONObject store : Catalogue.stores) {
            if (!store.getString("url").equals(page)) continue;
            StringBuilder list = new StringBuilder();
            for (JSONObject offer : Catalogue.offers) {
                if (offer.getString("store_id").equals(store.getString("store_id"))) {
                    String name = escape(Catalogue.product(offer.getString("gtin")).getString("name"));
                    list.append("<li><a href=\"").append(offer.getString("url_order")).append("\">").append(name).append("</a></li>");
                }
            }
            String name = escape(store.getString("store_name"));
            return PriceServer.Response.html("<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1><ul>"
                    + list + "</ul></body></html>");
        }
        return null;
    }

    private BrowserApi() { }
}
