/*
 * Runs the web login that produces a share code, showing it in a full-screen web view. onCreate
 * picks a start URL from the type extra and fetches it in the background. setResult then handles
 * each JSON reply: it loads an authorize_url page, or stores a returned code and requests the
 * signed binding URL, or reads msg as the final outcome. Code callback URLs caught by the web
 * client or the download listener are fetched the same way, and binding URLs are never loaded in
 * the page. Each msg reply, any exception in setResult, and the back key return a BindingState to
 * the caller and close the activity.
 */
package com.priletra.libs.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * @Description：微博授权Activity
 * 
 * @Class：AuthActivity
 * 
 */

public class AuthActivity extends Activity {
	private static final String Tag = "AuthActivity";

	/**
	 * Taken from the launching intent. The default 0 matches no case in getAuthApi, which makes
	 * the activity finish at once.
	 */
	private int type = 0;

	private ProgressDialog mLoadingDialog;

	/**
	 * Dialog id shown in onPreExecute and removed in onPostExecute of every AuthenticateTask;
	 * onCreateDialog builds the same dialog for any id.
	 */
	private static final int AUTH_TASK = 1;

	private ProgressWebView mWebView = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 传入的参数
		type = getIntent().getIntExtra("type", 0);

		String auth = getAuthApi(type);

		// An empty URL means the type has no login endpoint, so the activity closes before any
		// view is created.
		if (auth.equals("")) {
			finish();
		} else {
			// 进度条实现
			mWebView = new ProgressWebView(this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mWebView.setLayoutParams(params);
			setContentView(mWebView);

			// Pages come from the cache whenever a cached copy exists, even an expired one, and
			// only otherwise from the network.
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			// 支持脚本
			mWebView.getSettings().setJavaScriptEnabled(true);
			// 支持DomStorage
			mWebView.getSettings().setDomStorageEnabled(true);

			mWebView.setWebViewClient(new MywebViewClient());
			mWebView.setDownloadListener(new MyWebViewDownLoadListener());

			// The first URL is fetched as JSON outside the web view, so its reply drives setResult
			// and never appears as a page.
			AuthenticateTask task = new AuthenticateTask();
			task.execute(auth);
		}
	}

	/**
	 * Routes URLs exactly as MywebViewClient does, so a code callback that arrives as a download
	 * is still fetched and handled.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Log.d(Tag, "onDownloadStart");
			// Matching uses contains, so these prefixes may appear anywhere in the URL. Binding
			// URLs are skipped because setResult requests the binding itself after it stores the
			// code.
			if (url.contains("http://rc.shop.example/auto/tsina_code?")
					|| url.contains("http://rc.shop.example/auto/qq_code?")
					|| url.contains("http://rc.shop.example/auto/renren_code?")) {
				AuthenticateTask task = new AuthenticateTask();
				task.execute(url);
			} else if (url
					.contains("http://rc.shop.example/api/auto/bind_tsina_mobile?")
					|| url.contains("http://rc.shop.example/api/auto/bind_qq_mobile?")
					|| url.contains("http://rc.shop.example/api/auto/bind_renren_mobile?")) {
				// 绑定地址不加载
			} else {
				mWebView.loadUrl(url);
			}
		}
	}

	class MywebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			BBBaolog.log("AuthActivity", "shouldOverrideUrlLoading");
			Log.d(Tag, "--url--" + url);
			if (url.contains("http://rc.shop.example/auto/tsina_code?")
					|| url.contains("http://rc.shop.example/auto/qq_code?")
					|| url.contains("http://rc.shop.example/auto/renren_code?")) {
				AuthenticateTask task = new AuthenticateTask();
				task.execute(url);
			} else if (url
					.contains("http://rc.shop.example/api/auto/bind_tsina_mobile?")
					|| url.contains("http://rc.shop.example/api/auto/bind_qq_mobile?")
					|| url.contains("http://rc.shop.example/api/auto/bind_renren_mobile?")) {
				// 绑定地址不加载
			} else {
				view.loadUrl(url);
			}
			// Returning true stops the web view from loading on its own, so pages load only
			// through the loadUrl call above.
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			BBBaolog.log("AuthActivity", "onReceivedSslError");
			// The default WebViewClient handling cancels the load, so a page with a certificate
			// error does not open.
			super.onReceivedSslError(view, handler, error);
		}
	}

	/**
	 * 获取授权api
	 */
	private String getAuthApi(int type) {
		// An unsupported type yields an empty string, which onCreate uses to close the activity.
		StringBuffer sb = new StringBuffer();
		switch (type) {

		// 新浪
		case ShareConstant.SHARE_TO_WEIBO:
			sb.append("http://rc.shop.example/api/auto/auto_login_tsina?v=a");
			break;
		// 腾讯微博
		case ShareConstant.SHARE_TO_TENCENT_WEIBO:
			sb.append("http://rc.shop.example/api/auto/auto_login_qq?v=a");
			break;
		case ShareConstant.SHARE_TO_RENREN:
			sb.append("http://rc.shop.example/api/auto/auto_login_rr?v=a");
			break;
		default:
			break;
		}
		return sb.toString();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		mLoadingDialog = new ProgressDialog(this);
		mLoadingDialog.setMessage("正在验证...");
		// Cancelable lets back dismiss the dialog only; the request keeps running and its result
		// is still handled.
		mLoadingDialog.setCancelable(true);
		return mLoadingDialog;
	}

	/**
	 * 授权验证返回的结果
	 * 
	 * @param json
	 */
	private void setResult(JSONObject json) {
		try {
			StringBuffer apiUrl = new StringBuffer();
			// A reply with info is an intermediate step; a reply without it carries the final msg.
			if (json.has("info")) {
				JSONObject info = json.getJSONObject("info");
				if (info.has("status")
						&& (info.getString("status")
								.equals("need_authorize"))) {
					// Loads the provider's login page, whose code callback later returns through
					// shouldOverrideUrlLoading.
					String auth = info.getString("authorize_url");
					BBBaolog.log(Tag, "auth:" + auth);
					mWebView.requestFocus();
					mWebView.loadUrl(auth);
				} else if (info.has("code")
						&& (!info.getString("code").equals(""))) {
					String code = info.getString("code");
					// The code is stored under this activity's type, while the final outcomes
					// below write under ShareConstant.CURRENT_SHARE_TYPE.
					ShareTools.setCode(AuthActivity.this, type, code);
					// For SHARE_TO_WEIBO this builds
					// ".../bind_tsina_mobile?code=<code>&v=a&user_id=<id>", which is signed and
					// fetched. An empty prefix from an unknown type still gets the query parts.
					apiUrl.append(getBindingApi(type));
					apiUrl.append("code=" + code);
					apiUrl.append("&v=a");
					apiUrl.append("&user_id="+Util.getUserId(this));
					String sign_api = Util.createSignature(apiUrl.toString());
					BBBaolog.log(Tag, sign_api);
					AuthenticateTask task = new AuthenticateTask();
					task.execute(sign_api);
				}
			} else {
				// getString throws when msg is missing, and the catch below turns that into
				// BINDING_FAILED.
				String msg = json.getString("msg");
				if (msg.equals("qq_user_error")) {
					Toast.makeText(AuthActivity.this, "用户登录失败，稍后重试",
							Toast.LENGTH_SHORT).show();
					backShare(ShareConstant.BindingState.BINDING_FAILED);
				} else if (msg.equals("failed")) {
					Toast.makeText(AuthActivity.this, "授权失败，稍后重试",
							Toast.LENGTH_SHORT).show();
					backShare(ShareConstant.BindingState.BINDING_FAILED);
				} else if (msg.equals("set_outside_user_ok")) {
					Toast.makeText(AuthActivity.this, "授权成功",
							Toast.LENGTH_SHORT).show();
					// Stores NEED_AUTHORIZE as "1", which AShare.validLocal accepts because it is
					// neither "" nor "0".
					ShareTools.setCode(AuthActivity.this,
							ShareConstant.CURRENT_SHARE_TYPE,
							ShareConstant.BindingState.NEED_AUTHORIZE + "");
					backShare(ShareConstant.BindingState.BINDING_SUCCESS);
				} else if (msg.equals("refresh_success")) {
					Toast.makeText(AuthActivity.this, "重新授权成功",
							Toast.LENGTH_SHORT).show();
					ShareTools.setCode(AuthActivity.this,
							ShareConstant.CURRENT_SHARE_TYPE,
							ShareConstant.BindingState.NEED_AUTHORIZE + "");
					backShare(ShareConstant.BindingState.BINDING_SUCCESS);
				} else if (msg.equals("ok")) {
					Toast.makeText(AuthActivity.this, "授权成功",
							Toast.LENGTH_SHORT).show();
					ShareTools.setCode(AuthActivity.this,
							ShareConstant.CURRENT_SHARE_TYPE,
							ShareConstant.BindingState.NEED_AUTHORIZE + "");
					backShare(ShareConstant.BindingState.BINDING_SUCCESS);
				} else {
					Toast.makeText(AuthActivity.this, "授权失败，稍后重试",
							Toast.LENGTH_SHORT).show();
					// Stores "0", so the next share sends the user through authorization again.
					ShareTools.setCode(AuthActivity.this,
							ShareConstant.CURRENT_SHARE_TYPE,
							ShareConstant.BindingState.BINDING_DEFAULT + "");
					backShare(ShareConstant.BindingState.BINDING_FAILED);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			BBBaolog.log("text", e.toString());
			Toast.makeText(AuthActivity.this, "授权过程中出现异常",
					Toast.LENGTH_SHORT).show();
			backShare(ShareConstant.BindingState.BINDING_FAILED);
		}
	}

	/**
	 * 返回状态
	 * 
	 * @param state
	 */
	private void backShare(int state) {
		Intent shareIntent = new Intent(ShareConstant.ACTION_SHARE);
		shareIntent.putExtra(ShareConstant.AUTH_STATE_NAME, state);
		// The caller gets AUTH_RESPONSE_CODE as the result code, not RESULT_OK, with the state
		// under AUTH_STATE_NAME.
		setResult(ShareConstant.AUTH_RESPONSE_CODE, shareIntent);
		finish();
	}

	/**
	 * 获取绑定api
	 * 
	 * @param type
	 */
	private String getBindingApi(int type) {
		StringBuffer sb = new StringBuffer();
		switch (type) {

		// 新浪
		case ShareConstant.SHARE_TO_WEIBO:
			sb.append("http://rc.shop.example/api/auto/bind_tsina_mobile?");
			break;
		// 腾讯微博
		case ShareConstant.SHARE_TO_TENCENT_WEIBO:
			sb.append("http://rc.shop.example/api/auto/bind_qq_mobile?");
			break;
		case ShareConstant.SHARE_TO_RENREN:
			sb.append("http://rc.shop.example/api/auto/bind_renren_mobile?");
			break;
		default:
			break;
		}
		return sb.toString();
	}

	/**
	 * Each fetch runs in a new task. A null reply skips setResult, which leaves the activity open
	 * with the dialog gone.
	 */
	class AuthenticateTask extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObject = Util.doGet(params[0]);
			return jsonObject;
		}

		protected void onPostExecute(JSONObject result) {
			Log.d(Tag, "-results: " + result);
			if (result != null)
				setResult(result);
			// Runs after setResult, which may already have called finish.
			removeDialog(AUTH_TASK);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			showDialog(AUTH_TASK);
			super.onPreExecute();
		}

	}

	@Override
	public void onBackPressed() {
		// Back always ends the activity as a failed binding; it does not step back through the web
		// view's pages.
		backShare(ShareConstant.BindingState.BINDING_FAILED);
	}
}
