/*
 * Shared string constants. TAOBAO_NET is read from resources during static initialization, so this
 * class must not load before BaseApplication.onCreate has set the instance.
 */
package com.priletra.price;

import android.content.Context;
import android.content.res.Resources;

public class StringConstants {
	private static Context mContext = BaseApplication.getInstance();
	private static Resources mRes = mContext.getResources();
	public static final String TAOBAO_NET = mRes.getString(R.string.taobao_net);
	public static final String PACKAGE_NAME = "com.priletra.price";
	public static final String SCAN_PACKAGE_NAME = "com.google.zxing.client.android.SCAN";
	public static final String logUrl = "http://rc.rebate.example/api/log?";
}
