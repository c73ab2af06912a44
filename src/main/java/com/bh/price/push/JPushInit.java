/*
 * Configures the JPush client for this app: push hours, tag and alias registration, and the
 * notification style. init must be called first, because it stores the static context that every
 * preference read and JPush call here uses; setJpush then applies the push hours, resolves the
 * tags and registers the notification builder, in that order. Tags come from a server profile when
 * the user is logged in, fetched on an AsyncTask whose background step also registers them; when
 * the user is not logged in, the single tag "t1" is used.
 */
package com.bh.price.push;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.priletra.price.R;
import com.bh.price.home.Constants;
import com.bh.price.util.CustomToast;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.UserStateUtil;
import com.bh.price.util.Utils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JPushInit {
	private static JPushInit mInstance = null;
	private static Context mContext = null;

	private JPushInit() {

	}

	/**
	 * Lazily creates the single instance; all state lives in static fields, so the instance itself
	 * carries none.
	 */
	public static JPushInit create() {
		if (mInstance == null) {
			mInstance = new JPushInit();
		}
		return mInstance;
	}

	public static void init(Context context) {
		mContext = context;

		JPushInterface.init(context);
	}

	public void setJpush() {
		setPushTime();
		getNotificationCustomize();
		setStyleBasic(mContext);
	}

	/**
	 * For a logged-in user this returns at once and the tags are set later on the task's worker
	 * thread; otherwise they are set synchronously here.
	 */
	private void getNotificationCustomize() {
		if (UserStateUtil.isLogin()) {
			StringBuffer getUrlBuffer = new StringBuffer();
			getUrlBuffer
					.append("http://api.priletra.com/api/user/push_profile_deal?");
			getUrlBuffer.append(Utils.addLogInfo());
			String executeUrl = Utils.createSignature(getUrlBuffer.toString());
			GetNotificationCustomizeTask getTask = new GetNotificationCustomizeTask();
			getTask.execute(new String[] { executeUrl });
		} else {
			// SET first user tags
			StringBuffer tagStringBuffer = new StringBuffer();
			tagStringBuffer.append("t1");
			setTagAndAlias(tagStringBuffer.toString());
		}
	}

	class GetNotificationCustomizeTask extends
			AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			// Parsing and tag registration run here on the worker thread, before onPostExecute; a
			// null result registers nothing and only shows the toast.
			JSONObject result = NetworkUtil.doGet(params[0]);
			if (null != result) {
				getCustomizeSetting(result);
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (null == result) {
				CustomToast
						.showBottomToast(Constants.StringConst.NETWORK_UNAVAILABLE);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Collects enabled entries from two lists into one comma-separated string: "b"+name from
	 * push_deal.browse.set and "t"+name from push_deal.tag.set, each only when stat is "1". For
	 * example, browse [{name:"3",stat:"1"},{name:"5",stat:"0"}] and tag [{name:"2",stat:"1"}] give
	 * "b3,t2,". The two try blocks are separate, so a missing browse section still lets tag
	 * entries through, and entries appended before a failure are kept.
	 */
	private void getCustomizeSetting(JSONObject result) {

		StringBuffer tagStringBuffer = new StringBuffer();
		try {
			JSONArray notificationItemArray = result.getJSONObject("info")
					.getJSONObject("push_deal").getJSONObject("browse")
					.getJSONArray("set");
			int length = notificationItemArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject notificationItem = notificationItemArray
						.getJSONObject(i);
				if (notificationItem.has("stat")
						&& notificationItem.getString("stat").equals("1")) {
					tagStringBuffer.append("b"
							+ notificationItem.getString("name") + ",");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			JSONArray notificationTypeArray = result.getJSONObject("info")
					.getJSONObject("push_deal").getJSONObject("tag")
					.getJSONArray("set");
			int length = notificationTypeArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject notificationType = notificationTypeArray
						.getJSONObject(i);
				if (notificationType.has("stat")
						&& notificationType.getString("stat").equals("1")) {
					tagStringBuffer.append("t"
							+ notificationType.getString("name") + ",");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setTagAndAlias(tagStringBuffer.toString());
	}
	
	private void setTagAndAlias(String tag) {
		// split drops the trailing empty piece, so "b3,t2," becomes two tags, while an empty
		// string yields one empty tag; the LinkedHashSet keeps their order and removes duplicates.
		String[] tagItems = tag.split(",");
		Set<String> tagSet = new LinkedHashSet<String>();
		for (String tagItem : tagItems) {
			tagSet.add(tagItem);
		}
		String alias = UserStateUtil.getUserId();
		JPushInterface.setAliasAndTags(mContext, alias, tagSet);
	}

	/**
	 * Sound and vibrate both count as on when unset; with both off, notificationDefaults keeps the
	 * builder's own value. The builder is registered under id 1.
	 */
	private void setStyleBasic(Context context) {
		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(
				context);
		builder.statusBarDrawable = R.drawable.logo;
		builder.notificationFlags = Notification.FLAG_AUTO_CANCEL; // 设置为自动消失
		if (getSharePreferences("SETTINGS_SOUND_ENABLED")) {
			// Set sound
			builder.notificationDefaults = Notification.DEFAULT_SOUND;
			if (getSharePreferences("SETTINGS_VIBRATE_ENABLED")) {
				// Set sound and vibrate
				builder.notificationDefaults |= Notification.DEFAULT_VIBRATE;
			}
		} else if (getSharePreferences("SETTINGS_VIBRATE_ENABLED")) {
			// Set vibrate
			builder.notificationDefaults = Notification.DEFAULT_VIBRATE;
		}
		JPushInterface.setPushNotificationBuilder(1, builder);
	}

	/**
	 * Reads from the private "notification_customize" file; a key never written counts as true.
	 */
	private Boolean getSharePreferences(String key) {
		SharedPreferences preferences = mContext.getSharedPreferences(
				JpushRes.NOTIFICATION_CUSTOMIZE, 0);
		return preferences.getBoolean(key, true);
	}

	private String getSharePreferences(String key, String defaultTime) {
		SharedPreferences preferences = mContext.getSharedPreferences(
				JpushRes.NOTIFICATION_CUSTOMIZE, 0);
		String timeSet = preferences.getString(key, defaultTime);
		return timeSet;
	}

	/**
	 * With notifications off, an empty day set is passed; with them on, all seven days 0 to 6 are
	 * used, and the "time" flag (true when unset) chooses the stored hours, defaulting to 6 and
	 * 23, over the full 0 to 23 range. A stored hour that is not an integer makes parseInt throw.
	 */
	public void setPushTime() {
		System.out.println("---------------------->> "
				+ getSharePreferences("SETTINGS_NOTIFICATION_ENABLED"));
		if (!getSharePreferences("SETTINGS_NOTIFICATION_ENABLED")) {
			Set<Integer> days = new HashSet<Integer>();
			JPushInterface.setPushTime(mContext, days, 0, 23);
		} else {
			Set<Integer> days = new HashSet<Integer>();
			days.add(0);
			days.add(1);
			days.add(2);
			days.add(3);
			days.add(4);
			days.add(5);
			days.add(6);
			if (getSharePreferences("time")) {
				String startTime = getSharePreferences("startTime", "6");
				String endTime = getSharePreferences("endTime", "23");
				JPushInterface.setPushTime(mContext, days,
						Integer.parseInt(startTime), Integer.parseInt(endTime));
			} else {
				JPushInterface.setPushTime(mContext, days, 0, 23);
			}
		}
	}
}
