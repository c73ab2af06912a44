/*
 * Shows a store's page in an embedded WebView, with a bottom bar for back, forward, refresh, share
 * and collection, and a header showing the store's cashback text. onCreate reads store_id, title
 * and url from the Intent, starts a cashback lookup whose JSON comes back through
 * setBackgroundResult, and loads the url. Each finished page updates mCurrentUrl and the
 * navigation icons, runs an image-picking script and asks the server whether the page is
 * collected. That reply stores the value and result_type that a later delete request sends back.
 * Add and delete run as AsyncTasks that show a progress dialog by id and remove it when the reply
 * arrives.
 */
package com.bh.price.browser;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.libs.share.ShareInfo;
import com.priletra.price.BaseActivity;
import com.priletra.price.R;
import com.priletra.price.account.LoginActivity;
import com.bh.price.home.Constants;
import com.bh.price.util.CustomToast;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.UserStateUtil;
import com.bh.price.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopWebView extends BaseActivity implements View.OnClickListener {

	private WebView mWebView;
	/**
	 * Set from onReceivedTitle for each page and sent as both title fields of an add request;
	 * stays "" until a title arrives.
	 */
	private String mWebTitleString = "";
	private String mStoreName = "";
	private String mStoreIdString;
	/** 返现率 */
	private TextView mCashbackRateTextView;
	/**
	 * Filled by setShopCashbackRate and passed as the rate of a ShareInfo.
	 */
	private String mCashbackString = "";
	/** 活动标题 */
	private TextView mTitleTextView;
	/** 用于分享的参数 */
	private String mCurrentUrl = "";
	private ProgressDialog mLoadingDialog;

	/**
	 * Chooses whether a collection click sends a delete (true) or an add (false) request; changed
	 * by the check reply and by the add and delete tasks.
	 */
	private Boolean isCollected = false;
	/**
	 * Both come from the last check reply and are sent unchanged by deleteCollectionData, so a
	 * delete before any check reply sends empty values.
	 */
	private String mCollectionValue = "";
	private String mCollectionType = "";
	/**
	 * Dialog ids; onCreateDialog maps each to its progress message, and the tasks show and remove
	 * the dialog with the same id.
	 */
	private static final int ADD_URL_CONNECTION = 2;
	private static final int DEL_URL_CONNECTION = 3;

	/** 刷新旋转动画 */
	private Animation animation;

	// 底部菜单
	private ImageView mRefreshImageView;
	private ImageView mWebBackImageView;
	private ImageView mWebForwardImageView;
	private ImageView mWebCollectionImageView;
	/**
	 * Starts at 1 and rises on every link the page itself follows, so onPageFinished clears
	 * history only until the first such link.
	 */
	private int LOAD_COUNT = 1;

	/**
	 * Built in initView before anything can call getImageUrl; the injected script reports the
	 * chosen image through it.
	 */
	private WebAppInterface mWebAppInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shop_webview_layout);
		initView();
		mStoreIdString = getIntent().getStringExtra("store_id");
		getShopCashbackRate(mStoreIdString);
		mStoreName = getIntent().getStringExtra("title");
		mTitleTextView = (TextView) findViewById(R.id.title);
		mTitleTextView.setText(mStoreName);
		String url = getIntent().getStringExtra("url");
		// Null, empty and the literal text "null" all end the activity with an error toast. The
		// stored URL has no log-info suffix, so refresh and collection requests use the bare URL.
		if (null != url && !url.equals("") && !url.equals("null")) {
			mCurrentUrl = url;
			url = url + Utils.addLogInfo();
			mWebView.loadUrl(url);

		} else {
			CustomToast.showToast(Constants.StringConst.ERROR_URL);
			finish();
		}
		animation = AnimationUtils.loadAnimation(ShopWebView.this,
				R.anim.rotate);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		mWebAppInterface = new WebAppInterface(this);
		mWebView = (WebView) findViewById(R.id.browser_webview);
		// Cached copies are used even when expired, and the network is used only when nothing is
		// cached.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// Enable Javascript
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new webViewClient());
		mWebView.setDownloadListener(new MyWebViewDownLoadListener());
		mWebView.requestFocus();
		// The bridge named "Android" is added only on API 17 and up. On API 11 to 16 it is not
		// added, so the script's Android.setImageUrl call has no target and the image URL stays
		// "".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebView.addJavascriptInterface(mWebAppInterface, "Android");
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
			mWebView.removeJavascriptInterface("accessibility");
			mWebView.removeJavascriptInterface("accessibilityTraversal");
		}

		findViewById(R.id.web_back_layout).setOnClickListener(this);
		findViewById(R.id.web_forward_layout).setOnClickListener(this);
		findViewById(R.id.web_share_layout).setOnClickListener(this);
		findViewById(R.id.web_collection_layout).setOnClickListener(this);
		findViewById(R.id.web_refresh_layout).setOnClickListener(this);
		mWebBackImageView = (ImageView) findViewById(R.id.web_back_icon);
		mWebForwardImageView = (ImageView) findViewById(R.id.web_forward_icon);
		mWebCollectionImageView = (ImageView) findViewById(R.id.web_collection_icon);
		mCashbackRateTextView = (TextView) findViewById(R.id.cashback_rate);
		mRefreshImageView = (ImageView) findViewById(R.id.web_refresh_icon);

		findViewById(R.id.shop_info).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	private void getShopCashbackRate(String storeId) {
		// A null storeId is concatenated as the text "null" in the query.
		StringBuffer apiBuffer = new StringBuffer();
		apiBuffer.append("http://api.rebate-portal.example/api/merchant_detail?");
		apiBuffer.append("store_id=" + storeId);
		apiBuffer.append(Utils.addLogInfo());
		System.out.println("Get shop info api is -->> " + apiBuffer.toString());
		// 异步请求网络
		BackgroundTask backgroundTask = new BackgroundTask(ShopWebView.this);
		backgroundTask.execute(apiBuffer.toString());
	}

	@Override
	public void setBackgroundResult(JSONObject result) {
		// A null result is shown as a network failure, and the cashback text stays empty.
		if (result != null) {
			setShopCashbackRate(result);
		} else {
			CustomToast.showToast(Constants.StringConst.NETWORK_UNAVAILABLE);
		}

	}

	/**
	 * 设置店铺返现率信息
	 */
	private void setShopCashbackRate(JSONObject result) {
		try {
			JSONObject info = result.getJSONObject("info");
			// A missing, empty or "null" field counts as 0, so if both are absent the rates are
			// equal and the whole-store branch is taken.
			float rate_min = 0;
			if (info.has("rate_min")
					&& !(info.getString("rate_min").equals(""))
					&& !(info.getString("rate_min").equals("null"))) {
				rate_min = Float.parseFloat(info.getString("rate_min"));
			}
			float rate_max = 0;
			if (info.has("rate_max")
					&& !(info.getString("rate_max").equals(""))
					&& !(info.getString("rate_max").equals("null"))) {
				rate_max = Float.parseFloat(info.getString("rate_max"));
			}
			// Equal rates give whole-store text, unless store_id is the one listed. For cash the
			// rate is divided by 100: rate_max 250 gives "全场返2.5%". For points it is not divided:
			// 3 gives "全场返3.0倍积分".
			if (rate_min == rate_max && !info.getString("store_id").equals("7130")) {
				if (info.getString("cashback_type").equals("cash")) {
					mCashbackString = "全场返"+rate_max/100+"%";
					mCashbackRateTextView.setText("—"+mCashbackString);
				} else {
					mCashbackString = "全场返"+rate_max+"倍积分";
					mCashbackRateTextView.setText("—"+mCashbackString);
				}
			} else {
				// Here rate_max is read again as a string and divided by 100 for both cash and
				// points: "500" gives "最高返5.0%".
				if (info.getString("cashback_type").equals("cash")) {
					String max_rate = info.getString("rate_max");
					Float max = Float.parseFloat(max_rate);
					max_rate = String.valueOf(max/100);
					mCashbackString = "最高返"+max_rate+"%";
					mCashbackRateTextView.setText("—"+mCashbackString); 
				} else {
					String max_rate = info.getString("rate_max");
					Float max = Float.parseFloat(max_rate);
					max_rate = String.valueOf(max/100);
					mCashbackString = "最高返"+max_rate+"倍积分";
					mCashbackRateTextView.setText("—"+mCashbackString);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void checkCollectionStatus() {
		// When logged out, no request is made and only the icon is reset; isCollected keeps its
		// previous value.
		if (!UserStateUtil.isLogin()) {
			mWebCollectionImageView
					.setImageResource(R.drawable.web_collection_icon);
		} else {
			StringBuffer collectionData = getCollectionData();
			String executeUrl = Utils.createSignature(collectionData.toString());
			CheckCollectionStatusTask backgroundTask = new CheckCollectionStatusTask();
			backgroundTask.execute(executeUrl);
		}
	}

	/**
	 * 设置收藏状态
	 */
	public void checkCollectionResult(JSONObject result) {
		try {
			JSONObject infoJsonObject = result.getJSONObject("info");
			if (infoJsonObject.has("status")) {
				String status = infoJsonObject.getString("status");
				// Both "ok" and "exist" mean the page is in the user's list. A reply without
				// status leaves the icon and flag unchanged.
				if (status.equals("ok") || status.equals("exist")) {
					mWebCollectionImageView
							.setImageResource(R.drawable.web_collected_icon);
					isCollected = true;
				} else {
					mWebCollectionImageView
							.setImageResource(R.drawable.web_collection_icon);
					isCollected = false;
				}
			}
			if (infoJsonObject.has("value")) {
				mCollectionValue = infoJsonObject.getString("value");
			}
			if (infoJsonObject.has("result_type")) {
				mCollectionType = infoJsonObject.getString("result_type");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取收藏签名数据
	 */
	private StringBuffer getCollectionData() {
		StringBuffer collectionData = new StringBuffer();
		try {
			// The query begins "?&url=", and the page URL is fully percent-encoded with
			// URLEncoder, not passed through encodeDeal.
			collectionData.append("http://api.rebate-portal.example/api/user/check_list_item?");
			collectionData.append("&url="
					+ URLEncoder.encode(mCurrentUrl, "UTF-8"));
			collectionData.append(Utils.addLogInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return collectionData;
	}

	/**
	 * 设置收藏 & 取消收藏
	 */
	public void setCollectionStatus() {
		if (!UserStateUtil.isLogin()) {
			CustomToast.showToast(Constants.StringConst.LOGIN_FIRST);
			Intent toLogin = new Intent(this, LoginActivity.class);
			toLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(toLogin);
		} else {
			// Login is checked first, so logged-out users are sent to LoginActivity and no request
			// starts.
			StringBuffer collectionData = new StringBuffer();
			if (isCollected) {
				collectionData = deleteCollectionData();
				DelCollectTask dTask = new DelCollectTask();
				String executeApi = Utils.createSignature(collectionData
						.toString());
				dTask.execute(executeApi);
			} else {
				collectionData = addCollectionData();
				AddCollectTask aTask = new AddCollectTask();
				String executeString = Utils.createSignature(collectionData
						.toString());
				aTask.execute(executeString);
			}
		}
	}

	/**
	 * dialog设置
	 */
	protected Dialog onCreateDialog(int id) {
		// An unknown id still builds a dialog, with an empty message. Because the tasks call
		// removeDialog, each showDialog builds a fresh instance.
		StringBuffer showInfoBuffer = new StringBuffer();
		switch (id) {
		case ADD_URL_CONNECTION:
			showInfoBuffer.append(Constants.StringConst.ADDING_COLLECTION);
			break;
		case DEL_URL_CONNECTION:
			showInfoBuffer.append(Constants.StringConst.DELETING_COLLECTION);
			break;
		default:
			break;
		}
		mLoadingDialog = new ProgressDialog(this);
		mLoadingDialog.setMessage(showInfoBuffer.toString());
		mLoadingDialog.setCancelable(true);
		return mLoadingDialog;
	}

	private StringBuffer addCollectionData() {
		StringBuffer collectionData = new StringBuffer();
		try {
			collectionData.append("http://api.rebate-portal.example/api/user/add_list_item?");
			// The query starts "?&url=". The image URL is whatever the page script last reported,
			// or "" if it has reported nothing.
			collectionData.append("&url=" + encodeDeal(mCurrentUrl));
			collectionData.append("&url_title=" + encodeDeal(mWebTitleString));
			collectionData.append("&user_url_title="
					+ encodeDeal(mWebTitleString));
			collectionData.append("&url_image_url="
					+ encodeDeal(mWebAppInterface.getImageUrl()));
			collectionData.append(Utils.addLogInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return collectionData;
	}

	/**
	 * 获取取消收藏签名字段
	 */
	private StringBuffer deleteCollectionData() {
		StringBuffer collectionData = new StringBuffer();
		try {
			collectionData.append("http://api.rebate-portal.example/api/user/delete_list_item?");
			// Value and type are appended without encoding, exactly as the check reply gave them.
			collectionData.append("&value=" + mCollectionValue);
			collectionData.append("&result_type=" + mCollectionType);
			collectionData.append(Utils.addLogInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return collectionData;
	}

	/**
	 * 使用UTF-8编码并对+、*、%7E特殊字符进行处理
	 */
	private String encodeDeal(String unEncodeString) {
		// Worked example: "a b*~" becomes "a+b*%7E" from URLEncoder, then "a%20b%2A~". A literal %
		// in the input, which URLEncoder makes %25, is put back as %. If UTF-8 is unsupported, ""
		// is returned.
		String encodedString = "";
		try {
			encodedString = URLEncoder.encode(unEncodeString, "UTF-8");
			if (encodedString.contains("%7E")) {
				encodedString = encodedString.replaceAll("%7E", "~");
			}
			if (encodedString.contains("+")) {
				encodedString = encodedString.replaceAll("\\+", "%20");
			}
			if (encodedString.contains("*")) {
				encodedString = encodedString.replaceAll("\\*", "%2A");
			}
			if (encodedString.contains("%25")) {
				encodedString = encodedString.replaceAll("%25", "%");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedString;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.shop_info:
			Intent merchantIntent = new Intent(ShopWebView.this,MerchantDetailActivity.class);
			merchantIntent.putExtra("store_id",mStoreIdString);
			merchantIntent.putExtra("store_name",mStoreName);
			startActivity(merchantIntent);
			break;
		case R.id.web_back_layout:
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
			break;
		case R.id.web_forward_layout:
			if (mWebView.canGoForward()) {
				mWebView.goForward();
			}
			break;
		case R.id.web_collection_layout:
			setCollectionStatus();
			break;
		case R.id.web_share_layout:
			shareTo();
			break;
		case R.id.web_refresh_layout:
			// This reloads mCurrentUrl, which onPageFinished has stripped of its query, so a
			// refresh can load a different address than the one shown.
			mWebView.loadUrl(mCurrentUrl);
			break;
		}
	}

	private void shareTo() {
		// Only the logged-out case is handled, by redirecting to login; a logged-in user gets no
		// response from this method.
		if(!UserStateUtil.isLogin()){
    		CustomToast.showToast(Constants.StringConst.LOGIN_FIRST);
    		Intent toLogin = new Intent(ShopWebView.this, LoginActivity.class);
			startActivity(toLogin);
    	}
	}
	
	private ShareInfo copyMaptoShareInfo() {
		// The logo path is built from the store id. The click URL wraps the encoded current page
		// URL in "tu" and appends the log info.
		ShareInfo sinfo = new ShareInfo();
		sinfo.setStoreId(mStoreIdString);
		sinfo.setName(mWebTitleString);
		String imageUrl = "http://www.rebate-portal.example/img/rebate-portal.example/store_logo/"
				+ mStoreIdString + ".png";
		sinfo.setImageUrl(imageUrl);
		sinfo.setRate(mCashbackString);
		StringBuffer clickBuffer = new StringBuffer();
		clickBuffer
				.append("http://www.rebate-portal.example/url3?store_id=" + mStoreIdString);
		try {
			clickBuffer.append("&tu=" + URLEncoder.encode(mCurrentUrl, "UTF-8"));
			clickBuffer.append(Utils.addLogInfo());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String shareUrl = clickBuffer.toString();
		sinfo.setUrl(shareUrl);
		return sinfo;
	}

	private ShareInfo collectShareInfo() {
		ShareInfo info = new ShareInfo();
		// Unlike copyMaptoShareInfo, the page title goes into the rate field and a fixed logo is
		// used.
		info.setImageUrl("http://www.rebate-portal.example/img/rebate-portal.example/logo.png");
		info.setName(mStoreName);
		info.setRate(mWebTitleString);
		StringBuffer clickBuffer = new StringBuffer();
		clickBuffer
				.append("http://www.rebate-portal.example/url3?store_id=" + mStoreIdString);
		try {
			clickBuffer.append("&tu=" + URLEncoder.encode(mCurrentUrl, "UTF-8"));
			clickBuffer.append(Utils.addLogInfo());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String shareUrl = clickBuffer.toString();
		info.setUrl(shareUrl);
		return info;
	}

	private Boolean jundgeTaobaoExiste() {
		PackageInfo packageInfo = null;
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which leaves
			// packageInfo null and returns false.
			packageInfo = getPackageManager().getPackageInfo(
					"com.taobao.taobao", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	private void setWebStatus() {
		// Each icon is chosen from the WebView's current history, so this must run after a page
		// finishes to match what the user can do.
		if (mWebView.canGoBack()) {
			mWebBackImageView.setImageResource(R.drawable.web_can_back);
		} else {
			mWebBackImageView.setImageResource(R.drawable.web_back_icon);
		}
		if (mWebView.canGoForward()) {
			mWebForwardImageView.setImageResource(R.drawable.web_can_forward);
		} else {
			mWebForwardImageView.setImageResource(R.drawable.web_forward_icon);
		}
	}

	/**
	 * Posts a signed add request. On "ok" or "exist" it marks the page collected; on any other
	 * status only a failure toast is shown.
	 */
	class AddCollectTask extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {
			// onCreateDialog picks the "adding" message for ADD_URL_CONNECTION.
			showDialog(ADD_URL_CONNECTION);
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObject = NetworkUtil.doPost(params[0]);
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			try {
				// The dialog is removed after the try block, so a reply without info or status
				// still clears the progress dialog.
				JSONObject infoJsonObject = jsonObject.getJSONObject("info");
				String status = infoJsonObject.getString("status");
				if (status.equals("ok")) {
					CustomToast.showToast(Constants.StringConst.COLLECTED_SUCCESS);
					mWebCollectionImageView
							.setImageResource(R.drawable.web_collected_icon);
					isCollected = true;
				} else if (status.equals("exist")) {
					CustomToast.showToast(Constants.StringConst.COLLECTED);
					mWebCollectionImageView
							.setImageResource(R.drawable.web_collected_icon);
					isCollected = true;
				} else {
					CustomToast.showToast(Constants.StringConst.COLLECTED_FAIL);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			removeDialog(ADD_URL_CONNECTION);
			super.onPostExecute(jsonObject);
		}
	}

	/**
	 * Posts a signed delete request built from the value and type of the last check reply.
	 */
	class DelCollectTask extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {
			// onCreateDialog picks the "deleting" message for DEL_URL_CONNECTION.
			showDialog(DEL_URL_CONNECTION);
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObject = NetworkUtil.doPost(params[0]);
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			try {
				JSONObject infoJsonObject = jsonObject.getJSONObject("info");
				String status = infoJsonObject.getString("status");
				// "ok" or "exist" shows DELETE_COLLECTION_FAILED and leaves the page marked
				// collected. Any other status shows ALREADY_DELETE_COLLECTION and clears
				// isCollected and the icon.
				if (status.equals("ok") || status.equals("exist")) {
					CustomToast
							.showToast(Constants.StringConst.DELETE_COLLECTION_FAILED);
				} else {
					CustomToast
							.showToast(Constants.StringConst.ALREADY_DELETE_COLLECTION);
					isCollected = false;
					mWebCollectionImageView
							.setImageResource(R.drawable.web_collection_icon);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			removeDialog(DEL_URL_CONNECTION);
			super.onPostExecute(jsonObject);
		}
	}

	/**
	 * Runs the signed check as a GET, with no dialog. A null reply changes nothing.
	 */
	class CheckCollectionStatusTask extends
			AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = NetworkUtil.doGet(params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				checkCollectionResult(result);
			}
			super.onPostExecute(result);
		}
	}

	// 判断浏览器下载事件，跳转到浏览器下载
	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The download URL goes to whatever app handles ACTION_VIEW for it, and nothing is
			// downloaded inside the WebView.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

	}

	public class WebChromeClient extends android.webkit.WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// Runs on each title change, so the stored title always belongs to the most recently
			// titled page.
			mWebTitleString = title;
			super.onReceivedTitle(view, title);
		}
	}

	/**
	 * 自定义WebViewClient
	 * 
	 */
	private class webViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Swaps to the loading icon and spins it until onPageFinished clears the animation.
			mRefreshImageView.setImageResource(R.drawable.web_loading_icon);
			mRefreshImageView.startAnimation(animation);
			super.onPageStarted(view, url, favicon);
		};

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Counting here, not in onPageFinished, means the first load from onCreate, which does
			// not pass through this method, leaves the count at 1.
			LOAD_COUNT++;
			// Returning true means the WebView never navigates by itself. Ordinary links are
			// reloaded in the same view. URLs with the listed scheme go to an external app only if
			// its package is installed, and are silently dropped otherwise.
			if (url.contains("taobao://")) {
				if (jundgeTaobaoExiste()) {
					Intent taobaoIntent = new Intent(
							"android.intent.action.VIEW");
					taobaoIntent.setData(Uri.parse(url));
					taobaoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(taobaoIntent);
				}
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The query is cut off: ".../item?id=5" becomes ".../item". A '?' at index 0 or no '?'
			// keeps the whole URL.
			int end = url.indexOf("?");
			if (end > 0) {
				mCurrentUrl = url.substring(0, end);
			} else {
				mCurrentUrl = url;
			}
			// Clearing history while the count is still 1 keeps the back button from returning to
			// pages before the first real navigation.
			if (LOAD_COUNT == 1) {
				mWebView.clearHistory();
			}
			setWebStatus();
			mRefreshImageView.clearAnimation();
			mRefreshImageView.setImageResource(R.drawable.web_refresh_icon);
			// The image script and the collection check run after mCurrentUrl is updated, so both
			// apply to the page that just finished.
			mWebView.loadUrl(js);
			checkCollectionStatus();
			super.onPageFinished(view, url);
		};
	}
	/**
	 * Keeps only images whose src contains ".jpg" and that are at least 100 by 100 pixels, and
	 * passes the first one's src to Android.setImageUrl. It also calls page-side jQuery and fImgs,
	 * which exist only on pages that define them.
	 */
	final String js="javascript:(" + "function getImages() {" + "var doc_images = new Array();for("
		    + "var n=0; n<document.images.length; n++"
		    + ") {var w = document.images[n].width;var h = document.images[n].height;if ( document.images[n].src.indexOf('.jpg') != -1 && w >= 100 && h >= 100 ) {doc_images.push(document.images[n]);}"
		    + "}Android.setImageUrl(doc_images[0].src);"
		    + "if ( doc_images.length > 1 ) {$('.pic-left a').show();$('.pic-right a').show();}"
		    + "if ( doc_images.length > 0 ) {$('.info-pic img').attr('src', doc_images[0].src);}for(var a=0; a<3; a++) {fImgs.push(doc_images[a].src);}"+ "}"+ ")();";
	@SuppressLint("JavascriptInterface")
	public class WebAppInterface {
	    Context mContext;
	    private String mImageUrl = "";
	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context c) {
	        mContext = c;
	    }
	    /**
	     * Read by addCollectionData when the user adds the page to the collection.
	     */
	    public String getImageUrl() {
			return mImageUrl;
		}

		@JavascriptInterface
		public void setImageUrl(String imageUrl) {
			mImageUrl = imageUrl;
		}
	}
}
