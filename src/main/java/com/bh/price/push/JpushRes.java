/*
 * Shared names for the notification settings preference file and its keys, plus the notification
 * icon. The String fields are compile-time constants and are inlined where used, so reading them
 * does not initialise this class; any other first use runs the static initialisers, which need
 * BaseApplication.getInstance() to already return the application.
 */
package com.bh.price.push;

import android.app.Application;
import android.content.res.Resources;

import com.priletra.price.BaseApplication;
import com.priletra.price.R;

public class JpushRes {
	public static final int NOTIFICATION_DRAWABLE_ICON = R.drawable.logo;
	private static Application mApplication = BaseApplication.getInstance();
	private static Resources res = mApplication.getResources();
	
	public static final String NOTIFICATION_CUSTOMIZE = "notification_customize";
	public static final String SETTINGS_VIBRATE_ENABLED = "SETTINGS_VIBRATE_ENABLED";
	public static final String SETTINGS_SOUND_ENABLED = "SETTINGS_SOUND_ENABLED";
	public static final String SETTINGS_TOAST_ENABLED = "SETTINGS_TOAST_ENABLED";
	public static final String SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";
	public static final String NOTIFICATION_START_TIME = "startTime";
	public static final String NOTIFICATION_END_TIME = "endTime";
	public static final String NOTIFICATION_TIME = "time"; 

}
