/*
 * Routes a share request to a platform object from ShareFactory, handing it the share data, the
 * handler and the activity before calling its share method. The last platform built stays in
 * mAShare for reshare to reuse. WX types first check that the WX app is installed, and if it is
 * not they only show a toast.
 */
package com.priletra.libs.share;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.priletra.libs.utils.Utils;

public class ShareHelper {
	private Activity	activity	= null;
	private final static String Tag = "ShareHelper";
	private AShare		mAShare		= null;
	private Handler		mainHandler	= null;

	public ShareHelper(Activity act)
	{
		activity = act;
	}

	public void setHandler(Handler handler)
	{
		mainHandler = handler;
	}

	public void shareTo(int type, Share share)
	{
		Log.d(Tag, "分享到......");
		switch (type)
		{
		case ShareConstant.SHARE_TO_WEIBO:
		case ShareConstant.SHARE_TO_TENCENT_WEIBO:
		case ShareConstant.SHARE_TO_RENREN:
		{
			// All three microblog types build the same Weibo platform, so the requested type is
			// kept only in the static ShareConstant.CURRENT_SHARE_TYPE.
			ShareConstant.CURRENT_SHARE_TYPE = type;
			mAShare = ShareFactory.createSharePlatform(ShareConstant.SHARE_TO_WEIBO);
			mAShare.setShare(share);
			mAShare.setHandler(mainHandler);
			mAShare.setContext(activity);
			((ShareToWeibo) mAShare).share();
			break;
		}
		case ShareConstant.SHARE_TO_WX:
		{
			// Plain SHARE_TO_WX maps to the zone variant, and SHARE_TO_WX_FRIENDS below maps to
			// friends.
			shareToWX(ShareToWX.TYPE.SHARE_TO_WX_ZONE, share);
			break;
		}
		case ShareConstant.SHARE_TO_CONTACT:
		{
			mAShare = ShareFactory.createSharePlatform(ShareConstant.SHARE_TO_CONTACT);
			mAShare.setShare(share);
			mAShare.setContext(activity);
			mAShare.setHandler(mainHandler);
			((ShareToContacts) mAShare).share();
			break;
		}
		case ShareConstant.SHARE_TO_MAIL:
		{
			ShareConstant.CURRENT_SHARE_TYPE = ShareConstant.SHARE_TO_MAIL;
			mAShare = ShareFactory.createSharePlatform(ShareConstant.SHARE_TO_MAIL);
			mAShare.setShare(share);
			mAShare.setHandler(mainHandler);
			mAShare.setContext(activity);
			((ShareToMail) mAShare).share();
			break;
		}
		case ShareConstant.SHARE_TO_WX_FRIENDS:
		{
			shareToWX(ShareToWX.TYPE.SHARE_TO_WX_FRIENDS, share);
			break;
		}
		// Unknown types do nothing and leave mAShare as it was.
		default:
			break;
		}
	}

	private void shareToWX(ShareToWX.TYPE type, Share share)
	{
		// 微信
		if (!Utils.isAvilible(activity, "com.tencent.mm"))
		{
			Toast.makeText(activity, "尚未安装微信应用", Toast.LENGTH_SHORT).show();
		}
		else
		{
			mAShare = ShareFactory.createSharePlatform(ShareConstant.SHARE_TO_WX);
			mAShare.setShare(share);
			mAShare.setHandler(mainHandler);
			mAShare.setContext(activity);
			((ShareToWX) mAShare).setType(type);
			((ShareToWX) mAShare).share();
		}
	}

	/**
	 * Casts the platform from the last shareTo, so it throws if that share was not a microblog
	 * type or if no platform was ever created.
	 */
	public void reshare()
	{
		((ShareToWeibo) mAShare).reshare();
	}
}
