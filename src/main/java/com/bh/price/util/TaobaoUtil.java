package com.bh.price.util;

import org.json.JSONObject;

/**
 * Runs a TaobaoApi request; the answer's JSON text, "{}" when the call fails.
 */
public final class TaobaoUtil {
	public static String getResult(String request) {
		JSONObject result = NetworkUtil.doGet(request);
		// A null answer becomes "{}", so callers always get parsable JSON.
		return result == null ? "{}" : result.toString();
	}
}
