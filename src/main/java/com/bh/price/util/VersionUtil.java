/*
 * Reads the app's version name and code through the application Context captured at class load.
 */
package com.bh.price.util;

import android.content.Context;

import com.bh.price.upgrade.UpgradeUtils;
import com.priletra.price.BaseApplication;

/**
 * The app's version, from its package info.
 */
public final class VersionUtil {
	private static Context mContext = BaseApplication.getInstance().getApplicationContext();

	public static String getVersionName() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			// A missing package info yields an empty name rather than an exception.
			return "";
		}
	}

	public static int getVersionCode() {
		return UpgradeUtils.getVersionCode(mContext);
	}
}
