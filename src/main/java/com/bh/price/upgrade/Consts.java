/*
 * Integer codes used as Message.what values between the downloader, the update check and the
 * caller's handler; they must stay distinct because handlers branch on them.
 */
package com.bh.price.upgrade;

public class Consts {
	// ---存在更新
	public final static int UPGRADE_NEEDED = 1;
	// ---无需更新
	public final static int UPGRADE_LATEST = 3;
	// ---同意升级
	public final static int UPGRADE_SURE = 4;
	// ---不同意升级
	public final static int UPGRADE_CANCEL = 2;
	// ---开始下载
	public final static int DOWNLOAD_START = 5;
	// ---下载失败
	public final static int DOWNLOAD_FAILED = 6;
	// ---下载成功
	public final static int DOWNLOAD_SUCCESS = 7;
	// ---正在下载
	public final static int DOWNLOAD_ING = 8;
}
