/*
 * Checks how push setup turns stored state into the settings JPush receives: tags and alias from
 * the signed-in user's push profile, the allowed days and hours, and the notification style.
 * JPushInterface exposes the last values it was given as static fields. The tests read those
 * fields after restarting the application or calling JPushInit.create().setJpush(). Signed out,
 * the alias is "0" and the only tag is "t1".
 */
package com.bh.price.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.SharedPreferences;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.bh.price.util.UserStateUtil;
import com.priletra.price.AppRun;
import com.priletra.price.BaseApplication;
import com.priletra.price.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.State;

public class JPushInitTest extends AppRun {

	/**
	 * Stores a signed-in user. The user id is what the alias and profile lookup use.
	 */
	private static void signIn(String userId) throws Exception {
		UserStateUtil.setLoginPreference(new JSONObject().put("user_id", userId).put("user_name", "Ann").put("email", "ann@example.com"));
	}

	/**
	 * Builds {"set": [{name, stat}, ...]} from "name=stat" strings, so "10=1" gives name "10" and
	 * stat "1".
	 */
	private static JSONObject set(String... nameStat) throws Exception {
		JSONArray set = new JSONArray();
		for (String s : nameStat) {
			set.put(new JSONObject().put("name", s.split("=")[0]).put("stat", s.split("=")[1]));
		}
		return new JSONObject().put("set", set);
	}

	private static List<String> tagsAfterStart() {
		// Reset first so the wait sees tags written by this start, not a leftover from an earlier
		// one.
		JPushInterface.tags = null;
		RuntimeEnvironment.getApplication().onCreate();
		waitFor(() -> JPushInterface.tags != null);
		// Copied so a later start cannot change the list being compared.
		return new ArrayList<String>(JPushInterface.tags);
	}

	@Test
	public void setUpAtStart() {
		assertEquals(Arrays.asList("t1"), tagsAfterStart());
		assertTrue(JPushInterface.initialized);
		assertEquals("0", JPushInterface.alias);
		// Defaults: days 0 to 6, hours 6 to 23, and builder 1 with auto-cancel, sound and
		// vibration.
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6), new ArrayList<Integer>(JPushInterface.pushDays));
		assertEquals(6, JPushInterface.pushStartHour);
		assertEquals(23, JPushInterface.pushEndHour);
		BasicPushNotificationBuilder builder = JPushInterface.builders.get(1);
		assertEquals(R.drawable.logo, builder.statusBarDrawable);
		assertEquals(Notification.FLAG_AUTO_CANCEL, builder.notificationFlags);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, builder.notificationDefaults);
	}

	@Test
	public void signedInTagsComeFromThePushProfile() throws Exception {
		signIn("100300");
		try {
			State.pushProfiles.put("100300", new JSONObject().put("browse", set("10=1", "31=0", "42=1")).put("tag", set("1=0", "2=1")));
			// Only stat 1 entries become tags, browse names prefixed "b" and tag names "t". Here
			// 10 and 42 come from browse and 2 from tag, giving b10, b42, t2.
			assertEquals(Arrays.asList("b10", "b42", "t2"), tagsAfterStart());
			assertEquals("100300", JPushInterface.alias);
			// Each part counts on its own: a profile without push kinds still gives its categories.
			State.pushProfiles.put("100300", new JSONObject().put("browse", set("10=0", "55=1")));
			assertEquals(Arrays.asList("b55"), tagsAfterStart());
		} finally {
			signIn("0"); // the next test's application starts before AppRun hands the utilities to it
		}
	}

	@Test
	public void pushHoursAndStyleFollowTheNotificationSettings() {
		SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences(JpushRes.NOTIFICATION_CUSTOMIZE, 0);
		// Hours 8 to 20 are used as set, and with sound off only vibration stays in the defaults.
		prefs.edit().putString(JpushRes.NOTIFICATION_START_TIME, "8").putString(JpushRes.NOTIFICATION_END_TIME, "20")
				.putBoolean(JpushRes.SETTINGS_SOUND_ENABLED, false).commit();
		JPushInit.create().setJpush();
		assertEquals(8, JPushInterface.pushStartHour);
		assertEquals(20, JPushInterface.pushEndHour);
		assertEquals(Notification.DEFAULT_VIBRATE, JPushInterface.builders.get(1).notificationDefaults);

		// Turning the time limit off keeps all seven days and widens the hours to 0 to 23.
		prefs.edit().putBoolean(JpushRes.NOTIFICATION_TIME, false).commit();
		JPushInit.create().setJpush();
		assertEquals(7, JPushInterface.pushDays.size());
		assertEquals(0, JPushInterface.pushStartHour);
		assertEquals(23, JPushInterface.pushEndHour);

		// Notifications off empties the days, and with vibration also off the defaults drop to 0.
		prefs.edit().putBoolean(JpushRes.SETTINGS_NOTIFICATION_ENABLED, false).putBoolean(JpushRes.SETTINGS_VIBRATE_ENABLED, false).commit();
		JPushInit.create().setJpush();
		assertTrue(JPushInterface.pushDays.isEmpty());
		assertEquals(0, JPushInterface.builders.get(1).notificationDefaults);
	}
}
