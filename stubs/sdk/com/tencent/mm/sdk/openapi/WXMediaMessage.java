/*
 * Stand-in for the WeChat app's SDK (com.tencent.mm.sdk.openapi.WXMediaMessage): the message bean.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public WXWebpageObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
