package com.bh.price.util;

import android.net.Uri;

/**
 * Requests to the Taobao Open Platform's taobaoke convert calls, which turn an item id or a shop's
 * nick into a click url.
 */
public final class TaobaoApi {
	private static final String ROUTER = "http://gw.api.taobao.com/router/rest?format=json&v=2.0";

	public static String getItemConvert(String numIid) {
		// The id is percent-encoded; the fixed field list is not.
		return ROUTER + "&method=taobao.taobaoke.mobile.items.convert&fields=click_url,num_iid,commission,commission_rate,seller_credit_score,volume,promotion_price,nick&num_iids=" + Uri.encode(numIid);
	}

	public static String getShopConvert(String fields, String nick) {
		// An empty fields string selects click_url, user_id and commission_rate. A null fields
		// string throws.
		return ROUTER + "&method=taobao.taobaoke.mobile.shops.convert&fields=" + Uri.encode(fields.equals("") ? "click_url,user_id,commission_rate" : fields)
				+ "&seller_nicks=" + Uri.encode(nick);
	}
}
