/*
 * Stand-in for the JPush push service SDK (cn.jpush.android.api.JPushInterface), which can't be had here.
 * It delivers no pushes; each call records what it was given so that the app's push set-up can be seen.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_UNREGISTER = "cn.jpush.android.intent.UNREGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static boolean initialized;
	public static String alias;
	public static Set<String> tags;
	public static Set<Integer> pushDays;
	public static int pushStartHour = -1;
	public static int pushEndHour = -1;
	public static final Map<Integer, BasicPushNotificationBuilder> builders = new HashMap<Integer, BasicPushNotificationBuilder>();

	/**
	 * The JPush SDK starts its push service and registers the device here; this stub only sets
	 * initialized.
	 */
	public static void init(Context context) {
		initialized = true;
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		JPushInterface.alias = alias;
		JPushInterface.tags = tags;
	}

	public static void setPushNotificationBuilder(Integer id, BasicPushNotificationBuilder builder) {
		builders.put(id, builder);
	}

	public static void setPushTime(Context context, Set<Integer> days, int startHour, int endHour) {
		pushDays = days;
		pushStartHour = startHour;
		pushEndHour = endHour;
	}
}
