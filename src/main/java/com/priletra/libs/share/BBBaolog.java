/*
 * Wraps Log.d behind a constant switch; the one-argument form logs under the tag PRILETRA, and the
 * others under the tag given.
 */
package com.priletra.libs.share;

import android.util.Log;

public class BBBaolog {
	private static final boolean flag = true;
	 private static final String TAG = "PRILETRA";

	 public static void log(String TAG, String msg) {
	  if (flag)
	   Log.d(TAG, msg);
	 }

	 public static void log(String msg) {
	  if (flag)
	   Log.d(TAG, msg);
	 }

	 public static void d(String Tag, String msg) {
	  if (flag)
	   Log.d(Tag, msg);
	 }
}
