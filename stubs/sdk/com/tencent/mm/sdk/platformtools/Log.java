/*
 * Stand-in for the WeChat app's SDK logger (com.tencent.mm.sdk.platformtools.Log): hands on to android.util.Log.
 */
package com.tencent.mm.sdk.platformtools;

public class Log {
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
