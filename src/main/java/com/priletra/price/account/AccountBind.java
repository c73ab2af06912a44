/*
 * Runs account binding inside a dialog that hosts a WebView. init() keeps one shared instance and
 * replaces the stored Context on every call. startBind(type) builds a fresh dialog, loads the page
 * for that type and shows it, and endBind() dismisses it. When the page redirects to one of the
 * three backend OAuth callback URLs, MyWebClient hands that URL to AccountAuth, whose result
 * reaches the Handler from setHandler as a BindState code. BIND_CURRENT records the provider last
 * started, so the result handler knows which binding succeeded or failed.
 */
package com.priletra.price.account;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.priletra.price.R;

/**
 * 账号绑定逻辑类，该类包含账号绑定的对外统一接口
 * 
 */
public class AccountBind {
	private static final String TAG = "AccountBinder";

	public static final int BIND_TAOBAO = 1;
	public static final int BIND_SINA = 2;
	public static final int BIND_QQ = 3;
	public static final int BIND_AGREEMENT = 4;
	public static final int BIND_RESET_PWD = 5;

	/**
	 * Static, and set only for the three OAuth types. The agreement and reset-password pages leave
	 * the previous value in place.
	 */
	public static int BIND_CURRENT = 0;

	private static AccountBind mBinder = null;
	private static Context mContext = null;
	private Handler mHandler = null;
	private AccountAuth mAccountAuth = null;
	private LayoutInflater mInflater = null;
	private WebView mWebView = null;
	private TextView mLoadIncrease = null;
	private View mLoadingLayout = null;
	private Dialog mDialog = null;

	/**
	 * 账号绑定状态
	 * 
	 */
	public static class BindState {
		/**
		 * AccountAuth sends these codes as Message.what values.
		 */
		public static final int SUCCESS = 17;
		public static final int FAILED = 18;
		public static final int ERROR = 19;
	}

	/**
	 * Reads the static mContext, so init() must assign it first. The inflater is created once,
	 * from the Context passed to the first init(), and is kept for later dialogs even after
	 * mContext changes.
	 */
	private AccountBind() {
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public synchronized static AccountBind init(Context context) {
		mContext = context;
		if (mBinder == null) {
			mBinder = new AccountBind();
		}
		return mBinder;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void startBind(int type) {
		// Each call builds a new dialog and replaces mWebView and the progress views before
		// setContentData uses them.
		mDialog = createBindDialog();
		setContentData(type);
		mDialog.show();
	}

	/**
	 * Must follow startBind(), which creates mDialog.
	 */
	public void endBind() {
		mDialog.dismiss();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private Dialog createBindDialog() {
		int layoutId = R.layout.bind_dialog_layout;
		int theme = R.style.bindDialogTheme;
		int webViewId = R.id.account_bind_webview;
		int loadIncres = R.id.account_bind_load_increase;

		Dialog dialog = new Dialog(mContext, theme);
		View view = mInflater.inflate(layoutId, null);
		dialog.setContentView(view);

		mWebView = (WebView) view.findViewById(webViewId);
		mLoadIncrease = (TextView) view.findViewById(loadIncres);
		mLoadingLayout = view
				.findViewById(R.id.account_loading_info_layout);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new MyWebClient());
		mWebView.setWebChromeClient(new MyWebChromClient());

		return dialog;
	}

	private void setContentData(int type) {
		StringBuffer dataBuff = new StringBuffer();

		if (type == BIND_TAOBAO) {
			BIND_CURRENT = BIND_TAOBAO;
			// The redirect_uri set here is the prefix that MyWebClient watches for to catch the
			// returned code.
			dataBuff.append("https://oauth.taobao.com/authorize?view=wap&");
			dataBuff.append("response_type=code&state=a&client_id=");
			dataBuff.append("YOUR_TAOBAO_APP_KEY");
			dataBuff.append("&redirect_uri=http://api.rebate.example/api/auto/taobao_oauth2");
		} else if (type == BIND_AGREEMENT) {
			dataBuff.append("file:///android_asset/registration_agreement.html");
		} else if (type == BIND_QQ) {
			BIND_CURRENT = BIND_QQ;
		   dataBuff.append("https://graph.qq.com/oauth2.0/authorize?");
		   dataBuff.append("client_id=YOUR_QQ_APP_ID&");
		   // The redirect_uri is URL-encoded here. MyWebClient matches its decoded form followed
		   // by ?code=.
		   dataBuff.append("redirect_uri=http%3A%2F%2Fapi.rebate.example%2Fauto%2Fqq_code&");
		   dataBuff.append("response_type=code&");
		   dataBuff.append("scope=get_user_info,add_topic,add_one_blog,add_album,upload_pic,list_album,add_share,check_page_fans,do_like,get_tenpay_address,get_info,get_other_info,get_fanslist,get_idolist,add_idol&");
		   dataBuff.append("state=rebate&display=mobile");
		} else if (type == BIND_SINA) {
			BIND_CURRENT = BIND_SINA;
		   dataBuff.append("https://api.t.sina.com.cn/oauth2/authorize?");
		   dataBuff.append("client_id=YOUR_SINA_APP_KEY&");
		   dataBuff.append("redirect_uri=http%3A%2F%2Fapi.rebate.example%2Fauto%2Ftsina_code&");
		   dataBuff.append("response_type=code&");
		   dataBuff.append("display=mobile");
		} else if (type == BIND_RESET_PWD) {
			dataBuff.append("http://m.rebate.example/forgot?v=t");
		}

		// An unknown type leaves the buffer empty, so an empty URL is loaded.
		Log.d(TAG, "outh:" + dataBuff.toString());

		mWebView.loadUrl(dataBuff.toString());
	}

	class MyWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "current_url:" + url);
			// The Taobao callback is matched by prefix and the other two by substring. A matching
			// URL is not loaded in the WebView; it is passed to AccountAuth, which requests it
			// itself.
			if (url.startsWith("http://api.rebate.example/api/auto/taobao_oauth2?code=") 
					|| url.contains("http://api.rebate.example/auto/qq_code?code=") 
					|| url.contains("http://api.rebate.example/auto/tsina_code?code=")) {
				mAccountAuth = new AccountAuth(mContext, mHandler, url);
				mAccountAuth.auth();
			}else{
				// Every other URL loads in this same WebView. Returning true stops the default URL
				// handling from taking over.
				view.loadUrl(url);
			}

			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

	}

	class MyWebChromClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			mLoadIncrease.setText(new StringBuilder()
					.append(newProgress).append("%").toString());
			// Hides the loading overlay once progress passes 98, that is at 99 or 100.
			if (newProgress > 98) {
				mLoadingLayout.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, newProgress);
		}
	}
}
