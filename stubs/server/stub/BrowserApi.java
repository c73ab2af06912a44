// Part of the stand-in for the app's servers: the shops' own pages (www.shop.example), which the shopping
// browser opens from an offer's url_order or a store's url: plain pages made from the catalogue.
package stub;

import org.json.JSONObject;

public final class BrowserApi {
    static void register() {
        PriceServer.route("www.shop.example/*", BrowserApi::shopPage);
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
