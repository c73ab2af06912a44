/*
 * Network helpers sharing one application Context taken from BaseApplication when the class loads.
 * GETs are delegated to UpgradeUtils; POSTs build a fresh Apache HttpClient per call, send any
 * form fields as UTF-8 and parse the whole response body as one JSON object. Any exception,
 * including a body that is not JSON, is logged and turns into a null result.
 */
package com.bh.price.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.bh.price.upgrade.UpgradeUtils;
import com.priletra.price.BaseApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Network state and the app's JSON requests. Each request answers the parsed JSON, or null on any
 * failure.
 */
public final class NetworkUtil {
	/**
	 * Resolved during static initialisation, so BaseApplication must already have an instance
	 * before any method here is first used.
	 */
	private static Context mContext = BaseApplication.getInstance().getApplicationContext();

	public static boolean isNetworkAvailable() {
		return UpgradeUtils.isNetworkAvailable(mContext);
	}

	/**
	 * The Wi-Fi network's state, for the "images on Wi-Fi only" setting.
	 */
	public static NetworkInfo.State getDeviceNetworkInfo() {
		ConnectivityManager connectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo returns null when the device does not support Wi-Fi, which is reported as
		// disconnected.
		return wifi == null ? NetworkInfo.State.DISCONNECTED : wifi.getState();
	}

	public static JSONObject doGet(String url) {
		return UpgradeUtils.doGet(url);
	}

	public static JSONObject doPost(String url) {
		return doPost(url, null);
	}

	public static JSONObject doPost(String url, Map<String, String> data) {
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Socket read timeout of 30 s and connect timeout of 60 s, both in milliseconds.
			httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 30000);
			httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 60000);
			HttpPost request = new HttpPost(url);
			request.setHeader("User-Agent", "priletra/shop/client/android/" + VersionUtil.getVersionName() + "/" + Build.VERSION.RELEASE);
			if (data != null) {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> entry : data.entrySet()) {
					pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
				request.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			}
			HttpResponse httpResponse = httpClient.execute(request);
			// The status code is not checked; an error response is parsed like any other body and
			// fails only if it is not JSON.
			return new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
