/*
 * Fetches the cashback rate from the server and keeps it in the "cashback_info" preferences:
 * getCashbackRate builds a signed URL and starts a task whose background thread does both the GET
 * and the preference write.
 */
package com.priletra.price.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.priletra.price.BaseApplication;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCashbackRate {
	/**
	 * Application context, captured when the class loads and used for the preference write.
	 */
	private static Context mContext = BaseApplication.getInstance()
			.getApplicationContext();

	public static void getCashbackRate() {
		GetCashbackRateTask getCashbackRateTask = new GetCashbackRateTask();
		getCashbackRateTask.execute(getCashbackUrl());
	}

	private static String getCashbackUrl() {
		StringBuffer cashbackUrl = new StringBuffer();
		cashbackUrl.append("http://api.pricehub.example/api/taobao_rate?");
		cashbackUrl.append(Utils.addLogInfo());
		String signCashbackUrl = Utils.createSignature(cashbackUrl.toString());
		return signCashbackUrl;
	}

	/**
	 * Only the first element of the "info" array is read; a null reply or one without "info"
	 * writes nothing, and a malformed one is printed while the old value stays.
	 */
	private static void setCashbackRate(JSONObject jObject) {
		if (jObject != null && jObject.has("info")) {
			try {
				String cashbackRateString = jObject.getJSONArray("info")
						.getJSONObject(0).getString("cashback_percentage");
				SharedPreferences settings = mContext.getSharedPreferences(
						"cashback_info", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("priletra_cashback_rate", cashbackRateString);
				editor.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private static class GetCashbackRateTask extends
			AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			JSONObject jsonObject = NetworkUtil.doGet(params[0]);
			GetCashbackRate.setCashbackRate(jsonObject);
			return null;
		}
	}
}
