/*
 * Application singleton that, at process start, stores itself for global lookup, sets up JPush and
 * records device and app version info. When a network is present it also starts a two-step
 * handshake with the backend. If the stored visitor id is "0", GetVisitorIdTask fetches one first
 * and its reply chains into getSessionIdWhenStart; otherwise the session request goes out
 * directly. Both requests run NetworkUtil.doGet in AsyncTasks and write results through
 * UserStateUtil back on the main thread.
 */
package com.priletra.price;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Build;

import com.bh.price.log.DebugLog;
import com.bh.price.push.JPushInit;
import com.bh.price.util.ApiUtils;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.UserStateUtil;
import com.bh.price.util.Utils;
import com.bh.price.util.VersionUtil;

import org.json.JSONObject;

public class BaseApplication extends Application {
	private static BaseApplication mInstance = null;

	public static BaseApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so getInstance() is non-null for everything that runs afterwards, including
		// static initializers such as StringConstants that read it when the class loads.
		mInstance = this;
		// jpush
		JPushInit.init(mInstance);
		JPushInit.create().setJpush();

		init();
	}

	private void init() {
		String appVersion = String.valueOf(VersionUtil.getVersionName());
		UserStateUtil.setDeviceInfo(Build.MODEL, Build.VERSION.RELEASE,
				appVersion);

		// 若存在网络则执行初始动作
		if (NetworkUtil.isNetworkAvailable()) {
			// 获得visitor_id和sessionid
			getVisitorIdWhenStart();
		}
	}

	protected void getVisitorIdWhenStart() {
		// A stored "0" means there is no visitor yet. The session request carries visitor_id, so
		// it waits until GetVisitorIdTask finishes.
		if (UserStateUtil.getVisitorId().equals("0")) {
			StringBuffer visitorApi = new StringBuffer();
			visitorApi.append(ApiUtils.getVisitorId());
			visitorApi.append("user_id=" + UserStateUtil.getUserId());
			visitorApi.append(Utils.addAnalyInfo());
			DebugLog.d("visitor_api: " + visitorApi);
			GetVisitorIdTask getVisitorIdTask = new GetVisitorIdTask();
			getVisitorIdTask.execute(visitorApi.toString());
		} else {
			getSessionIdWhenStart();
		}
	}

	protected void getSessionIdWhenStart() {
		StringBuffer sessionApi = new StringBuffer();
		sessionApi.append(ApiUtils.getSettionId());
		sessionApi.append("user_id=" + UserStateUtil.getUserId());
		sessionApi.append(Utils.addAnalyInfo());
		// Parameters after user_id start with '&'. Example: user 5 and visitor 42 give user_id=5,
		// then the analytics suffix, then &visitor_id=42&v=a, then the device-info suffix.
		sessionApi.append("&visitor_id=" + UserStateUtil.getVisitorId());
		sessionApi.append("&v=a");
		sessionApi.append(UserStateUtil.getDeviceInfo());
		DebugLog.d("session_api: " + sessionApi);
		GetSessionIdTask getSessionIdTask = new GetSessionIdTask();
		getSessionIdTask.execute(sessionApi.toString());
	}

	class GetVisitorIdTask extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... api) {
			JSONObject jsonObject = NetworkUtil.doGet(api[0]);
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);
			try {
				if (jsonObject != null) {
					if (jsonObject.has("visitor_id")) {
						String visitor_id = jsonObject.getString("visitor_id");
						DebugLog.d("gain a visitor_id = " + visitor_id);
						UserStateUtil.setVisitorId(visitor_id);
					} else {
						// A reply without visitor_id stores "0" again, so the next launch retries.
						// The session request still goes out, with visitor_id=0.
						UserStateUtil.setVisitorId("0");
					}
					// This runs only for a non-null reply. A null reply, such as one from a failed
					// request, ends the chain with no session request.
					getSessionIdWhenStart();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class GetSessionIdTask extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... api) {
			JSONObject jsonObject = NetworkUtil.doGet(api[0]);
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			try {
				if (jsonObject != null) {
					if (jsonObject.has("session_id")) {
						String session_id = jsonObject.getString("session_id");
						UserStateUtil.setSessionId(session_id);
					}
					if (jsonObject.has("session_date")) {
						String session_date = jsonObject
								.getString("session_date");
						UserStateUtil.setSessionDate(session_date);
					}
				} else {
					// Only a null reply resets both values to "0". A reply that lacks either key
					// leaves the previously stored value in place.
					UserStateUtil.setSessionId("0");
					UserStateUtil.setSessionDate("0");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(jsonObject);
		}
	}
}
