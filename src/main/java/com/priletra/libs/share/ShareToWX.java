/*
 * Singleton platform that starts the WX share activity through an Intent, then finishes the
 * launching activity. The Intent carries the Share object and an iszone flag derived from mType.
 * Because the instance is shared, mType keeps its last value, so callers set it before each share,
 * as ShareHelper does. report posts the share data through ShareTask, using the separate WX
 * handler and activity.
 */
package com.priletra.libs.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

public class ShareToWX extends AShare {
	private final static String Tag = "ShareToWX";
	private static ShareToWX mToWX = null;
	private Share mShare = null;
	private Activity mContext = null;
	private Activity mWxActivity = null;
	private Handler wxHandler = null;
	private TYPE mType = TYPE.SHARE_TO_WX_ZONE;

	private ShareToWX() {
	}

	public void setType(TYPE type) {
		mType = type;
	}

	/**
	 * Codes 1 and 2 are only compared with each other in prepare.
	 */
	public enum TYPE {
		SHARE_TO_WX_FRIENDS(1), SHARE_TO_WX_ZONE(2);
		private int nCode;

		private TYPE(int _nCode) {
			nCode = _nCode;
		}

		public int getValue() {
			return nCode;
		}
	}

	public static synchronized ShareToWX getIntance() {
		if (mToWX == null)
			mToWX = new ShareToWX();

		return mToWX;
	}

	/**
	 * 授权
	 * 
	 */
	@Override
	public boolean authorize() {
		return true;
	}

	/**
	 * 分享
	 * 
	 */
	@Override
	public void share() {
		BBBaolog.d(Tag, "weixin share");
		if (authorize()) {
			prepare();
		}
	}

	/**
	 * 准备数据
	 * 
	 */
	@Override
	public void prepare() {
		BBBaolog.d(Tag, "weixin share");
		Intent intent = new Intent();
		intent.setAction(ShareConstant.ACTION_START_WX_SHARE);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// ShareWXActivity reads this back with getSerializableExtra, so it expects a Serializable
		// Share.
		intent.putExtra("share", mShare);
		// Only the friends type sends iszone false; any other type counts as the zone.
		if(mType.getValue() == TYPE.SHARE_TO_WX_FRIENDS.getValue())
			intent.putExtra("iszone", false);
		else
			intent.putExtra("iszone", true);
		mContext.startActivity(intent);
		mContext.finish();
	}

	@Override
	public void setContext(Activity context) {
		mContext = context;
	}

	@Override
	public void setHandler(Handler handler) {
		// Unlike the other setters here, this keeps the handler in AShare rather than in a field
		// of this class.
		super.setHandler(handler);
	}

	@Override
	public void setShare(Share share) {
		mShare = share;
	}

	public void report() {
		StringBuffer shareApi = new StringBuffer();
		shareApi.append("http://rc.cashback.example/api/weibo_share?");
		shareApi.append("content=");
		shareApi.append(mShare.getContent());
		shareApi.append("&url=");
		shareApi.append(mShare.getUrl());
		shareApi.append("&image_url=");
		shareApi.append(mShare.getImageUrl());
		shareApi.append("&template_style=");
		shareApi.append(mShare.getTemplateStyle());
		shareApi.append("&share_type=" + mShare.getShareType());
		shareApi.append("&title=");
		shareApi.append(mShare.getTitle());
		shareApi.append("&share_source=" + mShare.getShareSource());
		shareApi.append(Util.addLogInfo(mContext));
		String share_api = Util.createSignature(shareApi.toString());
		// Uses wxHandler and mWxActivity rather than mContext, so setWxHandler and setWxContext
		// need to run first.
		ShareTask shareTask = new ShareTask(wxHandler, mWxActivity);
		shareTask.execute(share_api);
	}

	public void setWxHandler(Handler mHandler) {
		wxHandler = mHandler;
	}

	public void setWxContext(Activity act) {
		mWxActivity = act;
	}
}
