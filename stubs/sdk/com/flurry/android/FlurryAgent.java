/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which can't be had here.
 * It keeps the events it is given in memory and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {
	public static final List<String> events = new ArrayList<String>();

	public static void setReportLocation(boolean report) {
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String event) {
		events.add(event);
	}

	public static void onPageView() {
		events.add("pageView");
	}
}
