/*
 * Singleton platform that opens a mail composer through an ACTION_SENDTO mailto Intent. The Intent
 * carries a fixed subject and a body made of the decoded content plus the short URL.
 */
package com.priletra.libs.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ShareToMail extends AShare
{
	private final static String	Tag			= "ShareToMail";
	private static ShareToMail	mInstance	= null;
	private Share				mShare		= null;
	private Activity			mContext	= null;

	private ShareToMail()
	{
	}

	public static synchronized ShareToMail getInstance()
	{
		if (mInstance == null)
			mInstance = new ShareToMail();

		return mInstance;
	}

	@Override
	public void setShare(Share share)
	{
		mShare = share;
	}

	/**
	 * 授权
	 * 
	 */
	@Override
	public boolean authorize()
	{
		return true;
	}

	/**
	 * 分享
	 * 
	 */
	@Override
	public void share()
	{
		BBBaolog.d(Tag, "share by mail");
		if (authorize())
		{
			prepare();
		}
	}

	/**
	 * 准备数据
	 * 
	 */
	@Override
	public void prepare()
	{
		String content = getMailContent();
		Intent data = new Intent(Intent.ACTION_SENDTO);
		data.setData(Uri.parse("mailto:support@cashback.example"));
		data.putExtra(Intent.EXTRA_SUBJECT, "分享一个精品团购"); // 标题

		data.putExtra(Intent.EXTRA_TEXT, content); // 内容

		// Started for result with SEND_MAIL_REQUEST_CODE, so the context activity's
		// onActivityResult sees the return. Unlike the contacts and WX platforms, the context is
		// not finished here.
		mContext.startActivityForResult(data, ShareConstant.SEND_MAIL_REQUEST_CODE);
	}

	private String getMailContent()
	{
		StringBuffer sb = new StringBuffer();
		// The link follows the content with no separator.
		sb.append(Uri.decode(mShare.getContent()));
		sb.append(mShare.getShareShortUrl());
		return sb.toString();
	}

	@Override
	public void setContext(Activity context)
	{
		mContext = context;
	}
}
