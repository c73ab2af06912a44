/*
 * Singleton platform that passes the share text to a contacts activity through an Intent and then
 * closes the launching activity. The text is the decoded content followed by the short URL. report
 * sends the share data to a server endpoint through ShareTask. It uses a handler and activity that
 * are set apart from the share context, so setContactsHandler and setContactsActivity need to run
 * before report.
 */
package com.priletra.libs.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

public class ShareToContacts extends AShare
{
	public final static String	Tag				= "ShareToContacts";
	/**
	 * Created lazily by getInstance, so every field set below carries over from one share to the
	 * next.
	 */
	private static ShareToContacts	mInstance		= null;
	private Activity				mContext		= null;
	private Activity				mContactActivity	= null;
	private Share					mShare			= null;
	private Handler					contactsHandler	= null;

	private ShareToContacts()
	{
	}

	public static synchronized ShareToContacts getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new ShareToContacts();
		}
		return mInstance;
	}

	@Override
	public void setShare(Share share)
	{
		mShare = share;
	}

	@Override
	public boolean authorize()
	{
		return true;
	}

	@Override
	public void share()
	{
		// authorize always returns true, so share always goes straight to prepare.
		if (authorize())
		{
			prepare();
		}
	}

	@Override
	public void prepare()
	{
		Intent contactIntent = new Intent(ShareConstant.ACTION_CONTACTS);
		contactIntent.putExtra("share_content", getMessageContent());
		contactIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// mContext comes from setContext and has to be set first. It is finished right after the
		// contacts screen starts, so the user does not come back to it.
		mContext.startActivity(contactIntent);
		mContext.finish();
	}

	private String getMessageContent()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Uri.decode(mShare.getContent()));
		// Appended with no separator, so any space between the text and the link must already be
		// in the content.
		sb.append(mShare.getShareShortUrl());
		return sb.toString();
	}

	@Override
	public void setContext(Activity context)
	{
		mContext = context;
	}

	public void setContactsActivity(Activity activity)
	{
		mContactActivity = activity;
	}

	public void setContactsHandler(Handler handler)
	{
		contactsHandler = handler;
	}

	/**
	 * Values are appended raw, unencoded, before signing; the task reports back to the handler and
	 * activity set through setContactsHandler and setContactsActivity, not the share context.
	 */
	public void report()
	{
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
		ShareTask shareTask = new ShareTask(contactsHandler, mContactActivity);
		shareTask.execute(share_api);
	}
}
