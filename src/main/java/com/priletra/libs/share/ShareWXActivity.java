/*
 * Sends a Share to WX as a web page message from a screen that shows only a progress spinner.
 * onCreate registers the app ID and reads the Share and the iszone flag from the starting Intent.
 * It then runs the send on an AsyncTask, because the send downloads the thumbnail over the
 * network. The activity finishes itself only after the WX API accepts the request; if the app is
 * missing or the send fails, it stays open on the spinner.
 */
package com.priletra.libs.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Log;

import java.io.InputStream;
import java.net.URL;

public class ShareWXActivity extends Activity {
	private final static String Tag = "ShareWXActivity";
	private IWXAPI api;
	/**
	 * The smallest getWXAppSupportAPI value for which isTimeline allows the timeline scene.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	/**
	 * sendToWX builds this and send reads it, so send must run only after it is built.
	 */
	SendMessageToWX.Req req = null;
	private Share mShare = null;
	private boolean isZone = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 通过WXAPIFactory工厂，获得IWXAPI的实例
		Log.d(Tag, "注册微信appid");
		api = WXAPIFactory
				.createWXAPI(ShareWXActivity.this, ShareConstant.SHARE_WX_APPID);
		// 将应用的appId注册到微信
		api.registerApp(ShareConstant.SHARE_WX_APPID);
		// Called before setContentView, as requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mShare = (Share) getIntent().getSerializableExtra("share");
		// A missing flag defaults to the zone.
		isZone = getIntent().getBooleanExtra("iszone", true);
		View contentView = createContentView();
		setContentView(contentView);
		
		Log.d(Tag, "发送微信分享内容");
		// SendTask ignores the argument.
		new SendTask().execute("");
	}

	private View createContentView() {
		LinearLayout contentLayout = new LinearLayout(ShareWXActivity.this);
		LayoutParams contentLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentLayout.setLayoutParams(contentLayoutParams);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.CENTER);

		ProgressBar progressBar = new ProgressBar(ShareWXActivity.this);
		progressBar.setLayoutParams(contentLayoutParams);
		contentLayout.addView(progressBar);

		TextView textView = new TextView(ShareWXActivity.this);
		textView.setLayoutParams(contentLayoutParams);
		textView.setText("正在验证微信，请等待");
		contentLayout.addView(textView);
		return contentLayout;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private boolean sendToWX() {
		boolean rt = false;
		if (!api.isWXAppInstalled()) {// 微信客户端是否已安装
			Log.d(Tag, "未安装微信");
		} else {
			BBBaolog.log(Tag, "send to wx");
			// Content, URL and image URL all pass through Uri.decode before use.
			String content = Uri.decode(mShare.getContent());

			WXWebpageObject webPageObj = new WXWebpageObject();
			String url = Uri.decode(mShare.getUrl());
			webPageObj.webpageUrl = url;
			WXMediaMessage msg = new WXMediaMessage(webPageObj);
			msg.description = content;
			msg.title = ShareConstant.SHARE_WX_TITLE;
			// 下载分享图片作为缩略图
			try {
				String img_url;
				img_url = Uri.decode(mShare.getImageUrl());
				InputStream in = new URL(img_url).openStream();
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				msg.thumbData = Util.getBitmapBytes(bmp, false);
			} catch (Exception e) {
				e.printStackTrace();
				BBBaolog.log(Tag, e.toString());
			}

			req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("priletra");
			req.message = msg;
			// Zone requests fall back to the chat session scene when isTimeline returns false.
			req.scene = isTimeline() ? SendMessageToWX.Req.WXSceneTimeline
					: SendMessageToWX.Req.WXSceneSession;
			Log.d(Tag, "发送scene:"+req.scene);
			rt = send();
		}
		return rt;
	}

	private boolean send() {
		boolean rt = false;
		if (api.sendReq(req)) {
			Log.d(Tag, "发送成功");
			finish();
			rt = true;
		} else {
			Log.d(Tag, "发送失败");
		}
		return rt;
	}

	/**
	 * The timestamp suffix makes each transaction id unique, for example "priletra1700000000000".
	 */
	private String buildTransaction(final String type) {
		// A null type gives the bare timestamp.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private boolean isTimeline() {
		int wxSdkVersion = api.getWXAppSupportAPI();
		boolean rt = false;
		// Friends requests skip the version check and always get false.
		if (isZone) {
			if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION) {
				Log.d(Tag, "微信版本支持");
				rt = true;
			} else
				Log.d(Tag, "微信版本不支持");
		}
		return rt;
	}

	class SendTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... arg0) {
			// Runs off the main thread, where the blocking URL download in sendToWX is allowed.
			sendToWX();
			return null;
		}
	}
}
