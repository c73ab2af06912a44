/*
 * Static logging wrappers that write to the Android log only while the public LogFlag is true, so
 * setting it to false silences every call. One-argument forms use the fixed "PriceOz" tag; in the
 * two-argument forms the Tag parameter shadows the class field, so the caller's tag is used.
 */
package com.bh.price.log;

import android.util.Log;

public final class DebugLog {
	private static final String Tag = "PriceOz";
	public static boolean LogFlag = true;

	public static void d(String msg) {
		if (LogFlag) {
			Log.d(Tag, msg);
		}
	}

	public static void d(String Tag, String msg) {
		if (LogFlag) {
			Log.d(Tag, msg);
		}
	}

	public static void i(String msg) {
		if (LogFlag) {
			Log.d(Tag, msg);
		}
	}
	
	public static void i(String Tag, String msg) {
		if (LogFlag) {
			Log.d(Tag, msg);
		}
	}

	public static void e(String msg) {
		if (LogFlag) {
			Log.d(Tag, msg);
		}
	}

	public static void e(String Tag, String msg) {
		if (LogFlag) {
			Log.d(Tag, msg);
		}
	}

	public static void w(String msg) {
		if (LogFlag) {
			Log.w(Tag, msg);
		}
	}

	public static void w(String Tag, String msg) {
		if (LogFlag) {
			Log.w(Tag, msg);
		}
	}
}
