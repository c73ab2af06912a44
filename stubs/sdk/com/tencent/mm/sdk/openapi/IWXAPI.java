/*
 * Stand-in for the WeChat app's SDK (com.tencent.mm.sdk.openapi), which can't be had here.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	int getWXAppSupportAPI();

	boolean sendReq(SendMessageToWX.Req req);
}
