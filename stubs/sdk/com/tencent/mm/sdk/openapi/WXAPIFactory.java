/*
 * Stand-in for the WeChat app's SDK (com.tencent.mm.sdk.openapi.WXAPIFactory), which can't be had here.
 * The API it makes asks the package manager whether the WeChat app (com.tencent.mm) is installed and
 * takes its version code as the supported API level; sendReq records the request in sentRequests
 * instead of handing it to the app.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
	public static final List<SendMessageToWX.Req> sentRequests = new ArrayList<SendMessageToWX.Req>();

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			// Always true and the id is ignored; the real SDK registers the id with WeChat.
			public boolean registerApp(String id) {
				return true;
			}

			private PackageInfo wechat() {
				try {
					return context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
				} catch (Exception e) {
					return null;
				}
			}

			public boolean isWXAppInstalled() {
				return wechat() != null;
			}

			public int getWXAppSupportAPI() {
				PackageInfo info = wechat();
				return info == null ? 0 : info.versionCode;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				if (!isWXAppInstalled() || req == null || req.message == null) {
					return false;
				}
				sentRequests.add(req);
				return true;
			}
		};
	}
}
