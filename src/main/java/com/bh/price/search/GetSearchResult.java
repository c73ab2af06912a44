/*
 * Turns a JSON array of search results into a list of string maps, one per item, using a parser
 * chosen by the zone string. Each parser tags every map with searchType and copies selected fields
 * under fixed keys. Rate, cashback or price values are formatted to two decimals. When one item
 * raises a JSONException, it is logged and left out while the other items are still parsed. A zone
 * that matches no branch yields an empty list.
 */
package com.bh.price.search;

import com.priletra.price.StringConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSearchResult {
	/**
	 * 对返回的JSONArray进行解析，并返回List数据
	 * 
	 * @param searchList
	 *            搜索结果，以JSONArray传进来
	 * @param searchZone
	 *            搜索源，以String传进来
	 * @throws JSONException
	 * @return List<Map<String, String>>
	 * */
	public static List<Map<String, String>> getSearchResultInfo(
			JSONArray searchList, String searchZone) throws JSONException {
		List<Map<String, String>> listMapData = new ArrayList<Map<String, String>>();
		// searchZone must be non-null because equals is called on it. Matching is case-sensitive,
		// and the first branch that matches decides the parser.
		if (searchZone.equals("taobao_search")) {
			listMapData = getTaobaoListData(searchList, searchZone);
		}
		else if (searchZone.equals("b2c_search")) {
			listMapData = getB2CListData(searchList, searchZone);
		}
		else if (searchZone.equals("search10")) {

			listMapData = getSearch10ListData(searchList, searchZone);
		}
		return listMapData;
	}

	/** 解析淘宝搜索源 **/
	private static List<Map<String, String>> getTaobaoListData(
			JSONArray searchList, String searchZone) {
		List<Map<String, String>> listMapData = new ArrayList<Map<String, String>>();
		JSONObject json;
		for (int i = 0; i < searchList.length(); ++i) {
			try {
				// getJSONObject throws when element i is not an object, and the catch below then
				// skips only that element.
				json = searchList.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("searchType", searchZone);
				// For a JSON null, getString returns "null", so this test skips both JSON null and
				// the literal text. name and image_url are read with toString, so non-string
				// values such as numbers are kept as text.
				if (json.has("name") && !json.getString("name").equals("null")) {
					map.put("name", json.get("name").toString());
				}
				if (json.has("image_url")
						&& !json.getString("image_url").equals("null")) {
					map.put("image_url", json.get("image_url").toString());
				}
				if (json.has("price") && !json.getString("price").equals("null")) {
					map.put("price", json.getString("price"));
				}
				if (json.has("rate") && !json.getString("rate").equals("null")) {
					float rate = Float.parseFloat(json.getString("rate"));
					// Rounds using the default locale. For example, rate "4.8" becomes "4.80" and
					// "3.456" becomes "3.46". A non-numeric rate raises NumberFormatException,
					// which the JSONException catch does not handle.
					String rateString = String.format("%.2f", rate);
					map.put("rate", rateString);
				}
	
				if (json.has("localized_cashback")
						&& !json.getString("localized_cashback").equals("null")) {
					float cashbackNum = Float.parseFloat(json
							.getString("localized_cashback"));
					String cashbackString = String.format("%.2f", cashbackNum);
					map.put("cashback", cashbackString);
				}
	
				// seller_name is pre-set to an empty string so the key is always present, and it
				// is overwritten only when a usable value exists.
				map.put("seller_name", "");
				if (json.has("seller_name")
						&& !json.getString("seller_name").equals("null")) {
					map.put("seller_name", json.getString("seller_name"));
				}
	
				if (json.has("seller_rating")
						&& !json.getString("seller_rating").equals("null")) {
					map.put("seller_rating", json.getString("seller_rating"));
				}
	
				if (json.has("volume") && !json.getString("volume").equals("null")) {
					map.put("volume", json.getString("volume"));
				}
				if (json.has("api_url") && !json.getString("api_url").equals("null")) {
				    map.put("api_url", json.getString("api_url"));
				}
				if(json.has("store_name")){
					map.put("store_name", json.getString("store_name"));
				}else{
					// Without store_name, the item is Taobao's own and is named TAOBAO_NET.
					map.put("store_name", StringConstants.TAOBAO_NET);
				}
				listMapData.add(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return listMapData;
	}

	/** 解析B2C搜索源 **/
	private static List<Map<String, String>> getB2CListData(
			JSONArray searchList, String searchZone) {
		List<Map<String, String>> listMapData = new ArrayList<Map<String, String>>();
		JSONObject json;
		for (int i = 0; i < searchList.length(); ++i) {
			try {
				json = searchList.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("searchType", searchZone);
				// name and image_url are required here: if either is missing, get throws and the
				// whole item is dropped.
				map.put("name", json.get("name").toString());
				map.put("image_url", json.get("image_url").toString());
				if(json.has("api_url")){
					map.put("api_url", json.getString("api_url"));
				}
				if (json.has("script")) {
					map.put("script", json.getString("script"));
				}
				if (json.has("cat_id")) {
					map.put("cat_id", json.getString("cat_id"));
				}
				// author is always set, and it is an empty string when creator is absent or empty.
				if (json.has("creator")
						&& !json.getString("creator").equals("")) {
					map.put("author", json.getString("creator"));
				} else {
					map.put("author", "");
				}
				if (json.has("brand")) {
					// The brand value is stored under the key book_mfr.
					map.put("book_mfr", json.getString("brand"));
				}
				if (json.has("version")) {
					map.put("version", json.getString("version"));
				}
				if (json.has("dt_released")) {
					map.put("dt_released", json.getString("dt_released"));
				}
				if (json.has("gtin")) {
					map.put("gtin", json.getString("gtin"));
				}

				// cashback_type defaults to "cashback" and is replaced only when the item carries
				// its own value.
				map.put("cashback_type", "cashback");
				if (json.has("cashback_type")) {

					map.put("cashback_type", json.getString("cashback_type"));
				}

				if (json.has("store_name")) {
					map.put("store_name", json.getString("store_name"));
				}

				if (json.has("price")) {
					map.put("price", json.getString("price"));
				}

				// rate is parsed only when it is neither empty nor "null". For example, "12"
				// becomes "12.00".
				if (json.has("rate")
						&& !json.getString("rate").equals("")
						&& !json.getString("rate").equals("null")) {
					float rate = Float.parseFloat(json.getString("rate"));
					String rateString = String.format("%.2f", rate);
					map.put("rate", rateString);
				}

				if (json.has("localized_point")) {
					map.put("point", json.getString("localized_point"));
				}

				if (json.has("localized_cashback")
						&& !json.getString("localized_cashback").equals("")
						&& !json.getString("localized_cashback").equals("null")) {
					float cashbackNum = Float.parseFloat(json
							.getString("localized_cashback"));
					String cashbackString = String.format("%.2f", cashbackNum);
					map.put("cashback", cashbackString);
				}

				// Only the nested num field is read. If group_docs is not an object or has no num,
				// the item is dropped.
				if (json.has("group_docs")) {
					String seller_num = json.getJSONObject("group_docs")
							.getString("num");
					map.put("seller_num", seller_num);
				}

				if (json.has("volume")) {
					map.put("volume", json.getString("volume"));
				}

				listMapData.add(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return listMapData;
	}

	/** 解析Search10搜索源 **/
	private static List<Map<String, String>> getSearch10ListData(
			JSONArray searchList, String searchZone) {
		List<Map<String, String>> listMapData = new ArrayList<Map<String, String>>();
		JSONObject json;
		for (int i = 0; i < searchList.length(); ++i) {
			try {
				json = searchList.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("searchType", searchZone);
				// name and image_url, and later spid and store_id, must be present, or the item is
				// dropped.
				map.put("name", json.get("name").toString());
				map.put("image_url", json.get("image_url").toString());
				if (json.has("api_url")) {
					map.put("api_url", json.getString("api_url"));
				}
				if (json.has("script")) {
					map.put("script", json.getString("script"));
				}
				// price is always present in the map. A numeric price such as 12.5 becomes
				// "12.50", and a missing or null price becomes an empty string.
				if (json.has("price") && !json.getString("price").equals("null")) {
					float priceNum = Float
							.parseFloat(json.get("price").toString());
					String price = String.format("%.2f", priceNum);
					map.put("price", price);
				} else {
					map.put("price", "");
				}
				if (json.has("gtin")) {
					map.put("gtin", json.get("gtin").toString());
				}
				map.put("spid", json.get("spid").toString());
				map.put("store_id", json.get("store_id").toString());
				if (json.has("props_name")) {
					// Only the first two entries become key1/value1 and key2/value2, and any
					// further entries are ignored. An empty props_name array makes
					// getJSONObject(0) throw, which drops the item. json is reused here only after
					// every top-level field has already been read.
					JSONArray jsonArray = json.getJSONArray("props_name");
					json = jsonArray.getJSONObject(0);
					map.put("key1", json.getString("k"));
					map.put("value1", json.getString("v"));
					if (jsonArray.length() > 1) {
						json = jsonArray.getJSONObject(1);
						map.put("key2", json.getString("k"));
						map.put("value2", json.getString("v"));
					}
				}
				listMapData.add(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return listMapData;
	}
}
