/*
 * Singleton microblog platform whose share and reshare run the AShare versions unchanged.
 * ShareHelper uses it for all three microblog share types.
 */
package com.priletra.libs.share;

public class ShareToWeibo extends AShare
{
	private static ShareToWeibo	mWeiboShare	= null;

	private ShareToWeibo()
	{
	}

	public static synchronized ShareToWeibo getInstance()
	{
		if (mWeiboShare == null)
		{
			mWeiboShare = new ShareToWeibo();
		}
		return mWeiboShare;
	}

	/**
	 * 分享到sina微博
	 * 
	 * */
	@Override
	public void share()
	{
		super.share();
	}

	@Override
	public void reshare()
	{
		super.reshare();
	}
}
