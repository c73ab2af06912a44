/*
 * Maps a ShareConstant type code to the matching platform's singleton. Types 1, 5, 6 and 7 are
 * supported, and any other code returns null.
 */
package com.priletra.libs.share;

/**
 * @Description：分享建造工厂
 * 
 * @Class：ShareFactory
 * 
 */

public class ShareFactory {
	
	private static final String Tag = "ShareManager";

	/**
	 * Overwritten on every call, with null for unknown types.
	 */
	private static AShare mAShare = null;

	public static AShare createSharePlatform(int type) {
		
		BBBaolog.d(Tag, "createSharePlatform");
		
		switch (type) {
		case ShareConstant.SHARE_TO_WEIBO:
			mAShare = ShareToWeibo.getInstance();
			break;
		case ShareConstant.SHARE_TO_CONTACT:
			mAShare = ShareToContacts.getInstance();
			break;
		case ShareConstant.SHARE_TO_WX:
			mAShare = ShareToWX.getIntance();
			break;
		case ShareConstant.SHARE_TO_MAIL:
			mAShare = ShareToMail.getInstance();
			break;
		default:
			mAShare = null;
			break;
		}
		return mAShare;
	}
}
