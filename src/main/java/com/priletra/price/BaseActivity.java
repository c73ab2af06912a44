/*
 * Base class for the app's activities. Each instance joins a shared static list in onCreate and
 * leaves it in onDestroy, so finishAll and exit can close every registered screen at once. The
 * network flag is refreshed on create and resume, and a Flurry analytics session runs from onStart
 * to onStop. setBackgroundResult is an empty hook for subclasses that receive JSON replies.
 */
package com.priletra.price;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bh.price.util.NetworkUtil;
import com.flurry.android.FlurryAgent;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONObject;

public class BaseActivity extends Activity {
	private static final String FlurryKey = "YOUR_FLURRY_API_KEY";
	public static LinkedList<Activity> sAllActivitys = new LinkedList<Activity>();
	public boolean isNetworkAvaliable = true;
	private BaseApplication mApp = null;
	private static final String Tag = "BaseActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mApp = BaseApplication.getInstance();
		super.onCreate(savedInstanceState);
		sAllActivitys.add(this);

		isNetworkAvaliable = NetworkUtil.isNetworkAvailable();
	}

	@Override
	protected void onDestroy() {
		sAllActivitys.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isNetworkAvaliable = NetworkUtil.isNetworkAvailable();
	}

	@Override
	protected void onStart() {
		// 设置true时，将在调用onStartSession时获取用户位置
		FlurryAgent.setReportLocation(true);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.onStartSession(this, FlurryKey);
		super.onStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		// Back finishes the activity and reports the key as handled. Every other key returns false
		// without calling super, so Activity's default key handling does not run for it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			isHandled = true;
		}
		return isHandled;
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	public void setBackgroundResult(JSONObject results) {
	}

	public static void finishAll() {
		Iterator<Activity> iter = sAllActivitys.iterator();
		while (iter.hasNext())
			iter.next().finish();
		sAllActivitys.clear();
	}

	public static void exit() {
		finishAll();
		System.exit(0);
	}
}
