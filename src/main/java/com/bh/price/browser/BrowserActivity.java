/*
 * Runs an in-app web view for product and shop pages, preloading the start URL, then reporting
 * cashback rates and managing the user's saved-items list for each page the view finishes loading.
 * onCreate builds the start URL from Intent extras, and DownloadTask requests it once in the
 * background before loading it into the WebView. Whenever a load reaches 100% on a URL different
 * from the previous one, the collection status and the cashback info are fetched again by
 * AsyncTasks that update the shared fields and the header views. Marketplace URLs take a separate
 * conversion-and-authorization path through TaobaoApi, and other URLs are queried against the
 * price service. The collection icon toggles between add and delete requests, driven by
 * isCollected and by the value and result_type last returned by the status check.
 */
package com.bh.price.browser;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;
import com.bh.price.home.Constants;
import com.bh.price.log.DebugLog;
import com.bh.price.util.CustomToast;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.TaobaoApi;
import com.bh.price.util.TaobaoUtil;
import com.bh.price.util.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserActivity extends BaseActivity implements View.OnClickListener {
	protected static final String TAG = "BrowserActivity";
	private ProgressWebview webView;
	private static final int ADD_URL_CONNECTION = 2;
	private static final int DIALOG_TASKING = 1;
	private static final int DEL_URL_CONNECTION = 3;
	/**
	 * Current saved state of the page; setCollectionStatus reads it to choose between delete and
	 * add, and CheckCollectingStatus, AddCollectTask and DelCollectTask write it.
	 */
	private Boolean isCollected = false;
	private ImageView mCollectionImageView;
	/**
	 * Set only when a load reaches 100%. The service URLs for status, cashback, URL type and
	 * history are all built from it.
	 */
	private String mCurrentUrl = "";
	/**
	 * Last URL whose status and cashback were fetched; comparing it with mCurrentUrl keeps
	 * repeated 100% callbacks for one page from refetching.
	 */
	private String mPreviouslyUrl = "";
	private TextView mCashBackProprotionTextView;
	private WebAppInterface mWebAppInterface;
	private String mCurrentUrlTitle;
	private ProgressDialog mLoadingDialog;

	/**
	 * Copied from the check_list_item response. These two values are the only page data that
	 * deleteCollectionData sends, so a delete depends on a prior status check.
	 */
	private String mCollectionValue = "";
	private String mCollectionType = "";

	private String mPriletraCashbackRate = "";
	private String mCommissionString;
	private String mCommissionRateString;
	private String mSellerCreditScoreString;
	private String mVolumeString;

	/**
	 * Written only by getSkuCashbackInfo and read by the shop branch of getCashBackInfo, so a shop
	 * lookup uses the seller nick of the last item page processed.
	 */
	private String mSellerNick;
	private String mClickUrlString;
	/**
	 * Holds "B2C_Commodity" or "B2C_Shop" from GetUrlTypeTask, or one of two marketplace values
	 * from getCashBackInfo. Only the marketplace commodity value adds the extra item fields in
	 * addCollectionData and addHistoryUrl.
	 */
	private String mUrlType = "";
	private String mCashbackMode = "";
	private String mCashbackMoney = "";
	private String mNoCashback = "";
	private String mAddCommoditySuccess = "";
	private String mCommodityAlreadyCollected = "";
	private String mHighestMoney = "";
	private String mHighestPoint = "";
	private String mPromotionPrice;

	/**
	 * Injected after each page finishes. It keeps .jpg images at least 100x100 pixels and passes
	 * the first one's src to the "Android" interface, which stores it for the url_image_url
	 * parameter. It also calls page-side jQuery and an fImgs array.
	 */
	final String js = "javascript:" + "(function getImages() {"
			+ "var doc_images = new Array();" 
			+ "for(var n=0; n<document.images.length; n++) {" 
			+ "var w = document.images[n].width;"
			+ "var h = document.images[n].height;"
			+ "if ( document.images[n].src.indexOf('.jpg') != -1" 
			+ " && w >= 100 && h >= 100 ) {" 
			+ "doc_images.push(document.images[n]);" 
			+ "}" 
			+ "}"
			+ "Android.setImageUrl(doc_images[0].src);" 
			+ "if ( doc_images.length > 1 ) {"
			+ "$('.pic-left a').show();" 
			+ "$('.pic-right a').show();" 
			+ "}"
			+ "if ( doc_images.length > 0 ) {" 
			+ "$('.info-pic img').attr('src', doc_images[0].src);" 
			+ "}"
			+ "for(var a=0; a<3; a++) {"
			+ "fImgs.push(doc_images[a].src);"
			+ "}" 
			+ "})();";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so these two
		// calls keep this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.browser_view_layout);
	
		// 获取string资源文件
		getString();
		mPriletraCashbackRate = Utils.getCashbackRate();

		mWebAppInterface = new WebAppInterface(this);
		webView = (ProgressWebview) findViewById(R.id.browser_webview);
		// With LOAD_CACHE_ELSE_NETWORK, a cached copy is used whenever one exists, even if it has
		// expired, and the network is used only on a cache miss.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new webViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		webView.requestFocus();
		// The name "Android" must match the object the js script calls, or setImageUrl is never
		// reached and the image URL stays empty.
		webView.addJavascriptInterface(mWebAppInterface, "Android");
		
		findViewById(R.id.back).setOnClickListener(this);
		mCollectionImageView = (ImageView) findViewById(R.id.browser_collection);
		mCollectionImageView.setOnClickListener(this);
		mCashBackProprotionTextView = (TextView) findViewById(R.id.cash_back_proprotion);
		// mCashbackMode was loaded by getString above; it is the default header text, and a
		// non-empty "title" extra replaces it.
		mCashBackProprotionTextView.setText(mCashbackMode);
		String title = getIntent().getStringExtra("title");
		if (title != null && !title.equals("")) {
			mCashBackProprotionTextView.setText(title);
		}

		// 没赋值成功，就终止程序
		if ((!getIntent().hasExtra("url"))
				|| getIntent().getStringExtra("url").equals("")
				|| getIntent().getStringExtra("url").equals("null")) {
			// Reached when the url extra is absent, empty or the literal text "null". finish()
			// does not return from onCreate, so the else branch is what keeps the load from
			// starting.
			CustomToast.showToast(Constants.StringConst.ERROR_URL);
			finish();
		} else {
			// 获取拼接参数后的url加载
			String loadUrl = getUrl();
			DebugLog.d(TAG, loadUrl);
			
			// The preload runs off the UI thread; the WebView load happens afterwards in
			// onPostExecute.
			DownloadTask dTask = new DownloadTask();
			dTask.execute(new String[] { loadUrl });
		}
	}

	/**
	 * Caches the header and toast texts in fields so the tasks' callbacks can use them without
	 * resource lookups.
	 */
	private void getString() {
		mCashbackMode = getResources().getString(
				R.string.browser_activity_cashback_mode);
		mCashbackMoney = getResources().getString(
				R.string.browser_activity_cashback_money);
		mNoCashback = getResources().getString(
				R.string.browser_activity_no_cashback);
		mAddCommoditySuccess = getResources().getString(
				R.string.add_commodity_success);
		mCommodityAlreadyCollected = getResources().getString(
				R.string.commodity_already_collected);
		mHighestMoney = getResources().getString(
				R.string.browser_activity_highest_money);
		mHighestPoint = getResources().getString(
				R.string.browser_activity_highest_point);
	}

	/**
	 * 获取修改后url
	 * @return
	 */
	private String getUrl() {
		// Rebuilt from the Intent on every call, so onCreate and longTimeMethod produce the same
		// base URL.
		String url = getIntent().getStringExtra("url");
		DebugLog.d(TAG, "url=" + url);
		// 添加一些参数
		StringBuffer urlStringBuffer = new StringBuffer();
		String urlType = getIntent().getStringExtra("type");
		if (urlType != null && urlType.equals("shop")) {
			urlStringBuffer.append(url);
			urlStringBuffer.append(Utils.addLogInfo());
		} else if (urlType != null && urlType.equals("url")) {
			urlStringBuffer.append(url);
		} else if (urlType != null && urlType.equals("sku")) {
			urlStringBuffer.append(url);
			urlStringBuffer.append(Utils.addLogInfo());
		}else {
			urlStringBuffer.append(url);
			urlStringBuffer.append("&sku=" + getIntent().getStringExtra("sku"));
			urlStringBuffer.append("&estimated_cashback_basis_point="
					+ getIntent().getStringExtra("rate"));
			urlStringBuffer.append(Utils.addLogInfo());
		}
		return urlStringBuffer.toString();
	}

	/**
	 * Maps the three dialog ids to their messages; an unknown id gets a dialog with an empty
	 * message.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		StringBuffer showInfoBuffer = new StringBuffer();

		switch (id) {
		case DIALOG_TASKING:
			showInfoBuffer.append(Constants.StringConst.LOADING);
			break;
		case ADD_URL_CONNECTION:
			showInfoBuffer.append(Constants.StringConst.ADDING_COLLECT);
			break;
		case DEL_URL_CONNECTION:
			showInfoBuffer.append(Constants.StringConst.DELETING_COLLECT);
			break;
		default:
			break;
		}

		// Each task calls removeDialog when it finishes, which discards the cached dialog, so the
		// next showDialog calls this method again and builds a fresh dialog. mLoadingDialog always
		// refers to the latest one.
		mLoadingDialog = new ProgressDialog(this);
		mLoadingDialog.setMessage(showInfoBuffer.toString());
		mLoadingDialog.setCancelable(true);

		return mLoadingDialog;
	}

	/**
	 * Shows the loading dialog, performs the preload request, then loads the URL and dismisses the
	 * dialog.
	 */
	class DownloadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				longTimeMethod();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The URL is returned whether or not the preload threw, so the page still loads when
			// that request fails; the response text is discarded.
			return params[0];
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, which is where WebView calls must be made.
			webView.loadUrl(result);
			removeDialog(DIALOG_TASKING);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_TASKING);
			super.onPreExecute();
		}

	}

	// 正常的客户端
	public class WebChromeClient extends android.webkit.WebChromeClient {
		@Override
		// 表示网页的加载情况的变化，如网页的加载进度、网页的标题、网页图标URL等。通过这个得到实时的网页加载过程
		public void onProgressChanged(WebView view, int newProgress) {
			// Refreshes the page state only when loading is complete.
			if (newProgress == 100) {
				// 网页加载完毕
				mCurrentUrl = view.getUrl();
				// 当两个url不同时，才去检验收藏状态
				if (!mPreviouslyUrl.equals(mCurrentUrl)) {
					mPreviouslyUrl = mCurrentUrl;
					// url一变，有可能同时会修改收藏的状态，所以要重新从服务器上获取这条url的收藏状态
					checkCollectionStatus();
					getCashBackInfo();
				}
				// Shown at every completed load; shouldOverrideUrlLoading hides it again when a
				// new in-view navigation starts.
				mCollectionImageView.setVisibility(View.VISIBLE);
			}
			// Passes the progress value to ProgressWebview, including the final 100.
			webView.updateProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}

		// 表示通过WebView加载的网页的标题改变
		public void onReceivedTitle(WebView view, String title) {
			// Stored for addCollectionData, which sends it as both url_title and user_url_title.
			mCurrentUrlTitle = title;
			super.onReceivedTitle(view, title);
		}

		/**
		 * 网页Alert消息框会调用该函数
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

	}

	
	/**
	 * 下载listener，交给系统打开下载链接
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		/**
		 * Hands any download link to the system as an ACTION_VIEW intent instead of downloading
		 * inside the WebView.
		 */
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
	
	
	/**
	 * Exposed to page scripts as "Android". The page writes mImageUrl through setImageUrl, and
	 * addCollectionData reads it through getImageUrl.
	 */
	public class WebAppInterface {
		Context mContext;
		private String mImageUrl = "";

		WebAppInterface(Context c) {
			mContext = c;
		}

		public String getImageUrl() {
			return mImageUrl;
		}

		/**
		 * On Android 4.2 and later, only methods with this annotation can be called from
		 * JavaScript; getImageUrl has none, so pages can write the value but not read it.
		 */
		@JavascriptInterface
		public void setImageUrl(String imageUrl) {
			mImageUrl = imageUrl;
		}

	}

	/**
	 * 预先请求一次要加载的url
	 */
	private String longTimeMethod() throws MalformedURLException, IOException {
		// Requests the same URL that DownloadTask will load and gathers the response into one
		// string, reading until end of stream. Any IO failure propagates to DownloadTask, which
		// catches it.
		String URI = getUrl();
		HttpURLConnection httpconn = (HttpURLConnection) new URL(URI)
				.openConnection();
		httpconn.setDoInput(true);// 允许从URL连接中读取数据；
		httpconn.setDoOutput(true);// 允许将数据发送至URL连接中；
		httpconn.setRequestMethod("GET");// 设置请求方式，get或post
		httpconn.setUseCaches(false);// post方式不能使用缓存
		httpconn.setInstanceFollowRedirects(true);
		httpconn.setRequestProperty("Content-type",
				"Application/x-www-form-urlencoded");// 配置本次连接的Content-type
		// connect() is called explicitly, but getOutputStream would also open the connection.
		httpconn.connect();
		DataOutputStream out = new DataOutputStream(
				httpconn.getOutputStream());// 此处getOutputStream会隐含的进行connect(即：如同调用上面的connect()方法，所以在开发中不调用connect()也可以)。
		// The body is a single form field, encoded with URLEncoder and written as bytes.
		String content = "NAME=" + URLEncoder.encode("sample_user", "utf8");
		out.writeBytes(content);// 数据写入到此输出流中
		out.flush();// 更新
		out.close();// 关闭输出流
		// 返回HTTP 回应
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				httpconn.getInputStream()));
		// 获取服务器返回的一个字符串,responseStr
		String responseStr = "";
		String line;
		// readLine removes line breaks, so the lines are joined with no separators.
		while ((line = reader.readLine()) != null) {
			responseStr += line;
		}
		return responseStr;
	}

	/**
	 * Queries url_parse_simple for the current page. A non-empty info.sku marks a commodity and
	 * also posts a click-history record built by addHistoryUrl; an info object without a sku marks
	 * a shop.
	 */
	class GetUrlTypeTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			JSONObject resultInfo = NetworkUtil.doPost(params[0]);
			if (resultInfo != null) {
				try {
					// 网络正常
					if (resultInfo.has("info")) {
						JSONObject infoObject = resultInfo
								.getJSONObject("info");
						if (infoObject.has("sku")
								&& !infoObject.getString("sku").equals("")) {
							// 商品
							mUrlType = "B2C_Commodity";
							StringBuffer historyData = new StringBuffer();
							historyData = addHistoryUrl();
							String executeUrl = Utils
									.createSignature(historyData.toString());
							NetworkAsyncTask addSkuHistoryTask = new NetworkAsyncTask();
							addSkuHistoryTask
									.execute(new String[] { executeUrl });
						} else {
							// 店铺
							mUrlType = "B2C_Shop";

						}

					}
				} catch (JSONException e) {
					// 数据解析失败
					e.printStackTrace();
				}
			}
			// The result is not used, and no onPostExecute is defined; the task's effects are
			// mUrlType and the history request.
			return null;
		}
	}

	/**
	 * result[0] is the shop conversion JSON and result[1] is the authorization JSON, both from
	 * TaobaoShopConvertTask.
	 */
	private void getShopCashbackInfo(String[] result) {
		float cashback_count = 0;
		try {
			// Only the first entry of the tbk_shop array is read; a missing key or an empty array
			// throws JSONException, and the header text is then left as it was.
			JSONObject cashbackInfo = new JSONObject(result[0])
					.getJSONObject("tbk_mobile_shops_convert_response")
					.getJSONObject("tbk_shops")
					.getJSONArray("tbk_shop").getJSONObject(0);
			String commission_rate = cashbackInfo.getString("commission_rate");
			if (!commission_rate.equals("")&&!commission_rate.equals("null")) {

				float rateFloat = Float.parseFloat(commission_rate);
				// Truncates to two decimals: "12.5" becomes 1250, then 12.5. Extra digits are cut
				// off, not rounded.
				int temp = (int)(rateFloat * 100)  ;
				cashback_count = (float) temp/100;
			}
			// 获取是否授权过本商品
			// 需要授权
			String authorizeTag = new JSONObject(result[1])
					.getString("info");
			// A rate is shown only when it is positive and the authorization info is exactly "y";
			// every other case shows the no-cashback text.
			if (cashback_count > 0 && authorizeTag.equals("y")) {
				mCashBackProprotionTextView.setText(mCashbackMoney
						+ cashback_count + "%");
			} else {
				mCashBackProprotionTextView.setText(mNoCashback);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 获取淘宝SKU返利信息
	 * @param result
	 */
	private void getSkuCashbackInfo(String[] result) {
		// Same input layout as getShopCashbackInfo, but from the item conversion. The item fields
		// stored here are reused by addCollectionData and addHistoryUrl.
		float cashback_count = 0;
		try {
			JSONObject cashbackInfo = new JSONObject(result[0])
					.getJSONObject("tbk_mobile_items_convert_response")
					.getJSONObject("tbk_items")
					.getJSONArray("tbk_item").getJSONObject(0);
			mCommissionString = cashbackInfo.getString("commission");// 佣金
			mCommissionRateString = cashbackInfo.getString("commission_rate");// 佣金比率
			mClickUrlString = cashbackInfo.getString("click_url");// 商品URL
			mSellerCreditScoreString = cashbackInfo.getString("seller_credit_score");// 信誉等级
			mVolumeString = cashbackInfo.getString("volume");// 成交量
			mPromotionPrice = cashbackInfo.getString("promotion_price");//促销价格
			mSellerNick = cashbackInfo.getString("nick");//卖家昵称
			if (!mCommissionRateString.equals("")&&!mCommissionRateString.equals("null")) {
				// The displayed rate is platform rate × commission rate, both taken as percentages
				// and truncated to two decimals. For example, "50" and "50" give 0.5 × 0.5 × 100 =
				// 25, so cashback_count is 0.25.
				float cashback_rate = Float.parseFloat(mPriletraCashbackRate)/100 ; //平台返点比率
				float rateFloat = (Float.parseFloat(mCommissionRateString)/100);//淘宝联盟返点比率
				int temp = (int)( rateFloat * cashback_rate * 100)  ;
				cashback_count = (float) temp/100;
				// The history record is posted only when a commission rate exists. Because the
				// item fields were just stored, it carries volume, commission and click URL.
				StringBuffer historyData = new StringBuffer();
				historyData = addHistoryUrl();
				String executeUrl = Utils.createSignature(historyData.toString());
				NetworkAsyncTask addSkuHistoryTask = new NetworkAsyncTask();
				addSkuHistoryTask.execute(new String[] { executeUrl });
			}
			// 获取是否授权过本商品
			// 需要授权
			String authorizeTag = new JSONObject(result[1])
					.getString("info");
			if (cashback_count > 0 && authorizeTag.equals("y")) {
				mCashBackProprotionTextView.setText(mCashbackMoney
						+ cashback_count + "%");
			} else {
				mCashBackProprotionTextView.setText(mNoCashback);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds the get_cashback query for the current page. An encoding failure is caught and still
	 * returns the partly built URL.
	 */
	private StringBuffer getB2cCashBackData() {
		StringBuffer cashBackData = new StringBuffer();
		try {
			cashBackData.append("http://api.price-service.example/api/get_cashback?");
			cashBackData.append("&url=" + URLEncoder.encode(mCurrentUrl, "UTF-8"));
			cashBackData.append(Utils.addLogInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cashBackData;
	}

	/**
	 * Posts the cashback query and hands its info object to setCashbackInfo; a null response
	 * becomes "", which fails to parse and changes nothing.
	 */
	class GetB2CCashBackTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			JSONObject jsonObject = NetworkUtil.doPost(params[0]);
			if (jsonObject != null) {
				return jsonObject.toString();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// 获取信息成功
				JSONObject infoJsonObject = new JSONObject(result).getJSONObject("info");
				setCashbackInfo(infoJsonObject);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}

		
	}

	/**
	 * 获取最高返点几点和比率
	 */
	private void setCashbackInfo(JSONObject info) {
		// info must hold both cashback_type and rate_max. If either is missing, JSONException
		// leaves the header untouched.
		try {
			String cashbackType = info.getString("cashback_type");
			String cashbackRate = info.getString("rate_max");
			// An empty type, the text "null" or a rate of "0" keeps the current header text. Any
			// type other than cash or point is also ignored.
			if (cashbackType.equals("")||cashbackType.equals("null")||cashbackRate.equals("0")) {
				//不显示返点信息
			} else if (cashbackType.equals("cash")) {
				mCashBackProprotionTextView.setText(mHighestMoney + cashbackRate + "%");
			} else if (cashbackType.equals("point")) {
				mCashBackProprotionTextView.setText(mHighestPoint + cashbackRate +
						Constants.StringConst.DOUBLE_RATING);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	/**
	 * 从服务器获取当前url的收藏状态
	 */
	public void checkCollectionStatus() {
		// Called from onProgressChanged when the URL changes; it sends the URL-encoded current
		// page to check_list_item.
		StringBuffer collectionData = new StringBuffer();
		collectionData = getCollectionData();
		String executeUrl = Utils.createSignature(collectionData.toString());
		CheckCollectingStatus aTask = new CheckCollectingStatus();
		aTask.execute(new String[] { executeUrl });
	}


	/**
	 * Applies the server's view of whether the page is saved, and records the identifiers a later
	 * delete needs.
	 */
	class CheckCollectingStatus extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			JSONObject jsonObject = NetworkUtil.doPost(params[0]);
			if (jsonObject != null) {
				return jsonObject.toString();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// 获取信息成功
					JSONObject infoJsonObject = new JSONObject(result)
							.getJSONObject("info");
					
					if (infoJsonObject
							.has("status")) {
						String status = infoJsonObject
								.getString("status");

						// Both "ok" and "exist" count as saved; any other status shows the unsaved
						// icon. When status is absent, isCollected keeps its previous value.
						if (status.equals("ok")
								|| status.equals("exist")) {
							mCollectionImageView
									.setBackgroundResource(R.drawable.store_collected);
							isCollected = true;
						} else {
							mCollectionImageView
									.setBackgroundResource(R.drawable.store_collection);
							isCollected = false;
						}
					}
					// Kept for deleteCollectionData. Each key is copied only when present, so a
					// missing key keeps the value from an earlier page.
					if (infoJsonObject.has("value")) {
						mCollectionValue = infoJsonObject
								.getString("value");
					}
					if (infoJsonObject
							.has("result_type")) {
						mCollectionType = infoJsonObject
								.getString("result_type");
					}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Same pattern as getB2cCashBackData, aimed at check_list_item.
	 */
	private StringBuffer getCollectionData() {
		StringBuffer collectionData = new StringBuffer();
		try {
			collectionData.append("http://api.price-service.example/api/user/check_list_item?");
			collectionData.append("&url=" + URLEncoder.encode(mCurrentUrl, "UTF-8"));
			collectionData.append(Utils.addLogInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return collectionData;
	}

	/**
	 * 收藏和取消收藏时做不一样的操作
	 */
	public void setCollectionStatus() {
		StringBuffer collectionData;
		// A click deletes when the page is saved and adds when it is not. Each request then
		// updates isCollected and the icon from its own response.
		if (isCollected) {
			collectionData = deleteCollectionData();
			DelCollectTask dTask = new DelCollectTask();
			dTask.execute(new String[] { Utils.createSignature(collectionData
					.toString()) });
		} else {
			collectionData = addCollectionData();
			AddCollectTask aTask = new AddCollectTask();
			String executeString =Utils.createSignature(collectionData.toString());
			aTask.execute(new String[] { executeString });
		}

	}

	/**
	 * 对波浪号，空格，星号等进行编码处理
	 * 
	 * @param unEncodeString
	 * @return
	 */
	private String encodeDeal(String unEncodeString) {
		// Encodes in RFC 3986 style: "a b~*" becomes "a+b%7E*" from URLEncoder, then "a%20b~%2A".
		// The final step turns %25 back into %, so "a%20b" stays "a%20b" rather than becoming
		// "a%2520b".
		String encodedString = "";
		try {
			encodedString = URLEncoder.encode(unEncodeString, "UTF-8");

			// java编码后，~变成%7E，还原为~
			if (encodedString.contains("%7E")) {
				encodedString = encodedString.replaceAll("%7E", "~");
			}

			// java编码后，空格变成+
			if (encodedString.contains("+")) {
				String pString = "\\+";
				encodedString = encodedString.replaceAll(pString, "%20");
			}

			// java编码后*保持不变，替换为%2A
			if (encodedString.contains("*")) {
				String pString = "\\*";
				encodedString = encodedString.replaceAll(pString, "%2A");
			}

			if (encodedString.contains("%25")) {
				encodedString = encodedString.replaceAll("%25", "%");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedString;

	}

	/**
	 * 添加收藏时要用到的信息封装到一个字符串中
	 * @return StringBuffer
	 */
	private StringBuffer addCollectionData() {
		StringBuffer collectionData = new StringBuffer();
		try {
			collectionData
					.append("http://api.price-service.example/api/user/add_list_item?");
			// Page URL, title and image URL go through encodeDeal; the marketplace click URL below
			// uses plain URLEncoder.
			collectionData.append("&url=" + encodeDeal(mCurrentUrl));
			collectionData.append("&url_title="
					+ encodeDeal(mCurrentUrlTitle));
			collectionData.append("&user_url_title="
					+ encodeDeal(mCurrentUrlTitle));

			collectionData.append("&url_image_url="
					+ encodeDeal(mWebAppInterface.getImageUrl()));

			// Item details are sent only for the marketplace commodity type set by
			// getCashBackInfo. The values come from the last getSkuCashbackInfo run.
			if (mUrlType.equals("Taobao_Commodity")) {
				collectionData.append("&volume=" + mVolumeString);
				collectionData.append("&commission_rate="
						+ mCommissionRateString);
				collectionData.append("&commission=" + mCommissionString);
				collectionData.append("&seller_rating="
						+ mSellerCreditScoreString);
				collectionData.append("&promotion_price="
						+ mPromotionPrice);
				collectionData.append("&url_order="
						+ URLEncoder.encode(mClickUrlString, "UTF-8"));
				collectionData.append("&update=" + "1");
			}
			collectionData.append(Utils.addLogInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return collectionData;
	}

	/**
	 * 取消收藏时要用到的信息封装到一个字符串中
	 * 
	 * @return StringBuffer
	 */
	private StringBuffer deleteCollectionData() {
		// Identifies the item only by the value and result_type saved from the last status check,
		// not by the current URL.
		StringBuffer collectionData = new StringBuffer();
		try {
			collectionData
					.append("http://api.price-service.example/api/user/delete_list_item?");
			collectionData.append("&value=" + mCollectionValue);
			collectionData.append("&result_type=" + mCollectionType);
			collectionData.append(Utils.addLogInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return collectionData;
	}

	/**
	 * 将访问过的URL 记录添加到服务器上
	 * 
	 * @return
	 */
	private StringBuffer addHistoryUrl() {
		// Posts to the same add_list_item endpoint as a collection, but with type=click. It is
		// used by GetUrlTypeTask and getSkuCashbackInfo.
		StringBuffer historyData = new StringBuffer();
		try {
			historyData
					.append("http://api.price-service.example/api/user/add_list_item?type=click");
			historyData.append("&url=" + URLEncoder.encode(mCurrentUrl, "UTF-8"));
			if (mUrlType.equals("Taobao_Commodity")) {
				historyData.append("&volume=" + mVolumeString);
				historyData.append("&commission=" + mCommissionString);
				historyData.append("&commission_rate="+ mCommissionRateString);
				historyData.append("&seller_rating="+ mSellerCreditScoreString);
				historyData.append("&promotion_price="+ mPromotionPrice);
				historyData.append("&url_order="+ URLEncoder.encode(mClickUrlString, "UTF-8"));
				historyData.append("&update=" + "1");
			}
			historyData.append(Utils.addLogInfo());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return historyData;
	}

	
	/**
	 * Shows the adding dialog, posts the signed add URL, and maps the response status to a toast
	 * and icon state.
	 */
	class AddCollectTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			// 显示正在添加收藏的进度条
			showDialog(ADD_URL_CONNECTION);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			JSONObject jsonObject = NetworkUtil.doPost(params[0]);
			if (jsonObject != null) {
				return jsonObject.toString();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// 获取信息成功
				String status = new JSONObject(result).getJSONObject(
						"info").getString(
						"status");
				// "ok" and "exist" both end with the page marked saved and differ only in the
				// toast. A null response becomes "", which throws JSONException and is reported as
				// a failed collect.
				if (status.equals("ok")) {// 记录添加到服务器成功后,设置图片为已收藏
					CustomToast.showToast(mAddCommoditySuccess);
					mCollectionImageView
							.setBackgroundResource(R.drawable.store_collected);
					isCollected = true;
				} else if (status.equals("exist")) {
					CustomToast.showToast(mCommodityAlreadyCollected);
					mCollectionImageView
							.setBackgroundResource(R.drawable.store_collected);
					isCollected = true;
				} else {
					CustomToast.showToast(Constants.StringConst.COLLECT_FAILED);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				CustomToast.showToast(Constants.StringConst.COLLECT_FAILED);
			}
			// Runs after both the success and the exception paths, so the dialog is always
			// removed.
			removeDialog(ADD_URL_CONNECTION);
			super.onPostExecute(result);
		}

	}

	class DelCollectTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			// 显示正在取消收藏的进度条
			showDialog(DEL_URL_CONNECTION);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			JSONObject jsonObject = NetworkUtil.doPost(params[0]);
			if (jsonObject != null) {
				return jsonObject.toString();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// 获取信息成功
				String status = new JSONObject(result).getJSONObject(
						"info").getString(
						"status");
				if (status.equals("ok") || status.equals("exist")) {
					CustomToast.showToast(Constants.StringConst.DELETE_FAILED);
				} else {
					CustomToast.showToast(Constants.StringConst.HAS_DELETED);
					isCollected = false;
					mCollectionImageView
							.setBackgroundResource(R.drawable.store_collection);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				CustomToast.showToast(Constants.StringConst.DELETE_FAILED);
			}
			// The dialog is removed after either outcome, as in AddCollectTask.
			removeDialog(DEL_URL_CONNECTION);
			super.onPostExecute(result);
		}
	}

	private class webViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 当点击网页中的跳转或返回跳转时被调用
			System.out.println("shouldOverrideUrlLoading.....");
			if (url.contains("taobao://")) {
				if(jundgeTaobaoExiste()){
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
				
			}else {
				// Other links load in this view. The icon is hidden and the header reset until the
				// next completed load refreshes them.
				view.loadUrl(url);
				mCollectionImageView.setVisibility(View.GONE);
				mCashBackProprotionTextView.setText(mCashbackMode);
			}

			// Returning true means the client has handled the URL itself, so the WebView does not
			// also navigate.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs the image-collecting script on every finished page, so the image URL reflects
			// the most recent page that reported one.
			webView.loadUrl(js);
			super.onPageFinished(view, url); // 页面加载结束的时候执行
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.browser_collection:
			setCollectionStatus();
			break;
		}
	}

	/**
	 * 淘宝商品转换及授权查询
	 */
	class TaobaoSkuConvertTask extends AsyncTask<String, Integer, String[]> {

		/**
		 * params[0] is the item number and params[1] the authorization URL; result[0] holds the
		 * conversion JSON and result[1] the authorization JSON, in the order getSkuCashbackInfo
		 * expects.
		 */
		@Override
		protected String[] doInBackground(String... params) {
			
			String[] result = new String[2];
			String convertInfo = TaobaoApi.getItemConvert(params[0]);
			convertInfo = TaobaoUtil.getResult(convertInfo);
			result[0] = convertInfo;
			JSONObject object = NetworkUtil.doGet(params[1]);
			result[1] = object.toString();
			return result;
		}

		
		@Override
		protected void onPostExecute(String[] result) {
		getSkuCashbackInfo(result);
			super.onPostExecute(result);
		}
	}

	/**
	 * 淘宝店铺转换及授权查询
	 */
	class TaobaoShopConvertTask extends AsyncTask<String, Integer, String[]> {

		@Override
		protected String[] doInBackground(String... params) {
			
			String[] result = new String[2];
			// Same layout as the item task, with the seller nick in params[0].
			String convertInfo = TaobaoApi.getShopConvert("", params[0]);
			convertInfo = TaobaoUtil.getResult(convertInfo);
			result[0] = convertInfo;
			JSONObject object = NetworkUtil.doGet(params[1]);
			result[1] = object.toString();
			return result;
		}

		
		@Override
		protected void onPostExecute(String[] result) {
		getShopCashbackInfo(result);
			super.onPostExecute(result);
		}
	}

	/**
	 * 查询淘宝是否存在
	 * @return
	 */
	private Boolean jundgeTaobaoExiste() {
		PackageInfo packageInfo = null;
		try {
			// Installed-check by package name; NameNotFoundException is the not-installed case and
			// leads to false.
			packageInfo = getPackageManager().getPackageInfo("com.taobao.taobao", 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}
		if (packageInfo == null ) {
			return false;
		}else {
			return true;
		}
	
	}

	private void getCashBackInfo() {
		// Pages whose URL contains neither marketplace keyword get two service queries: one for
		// the rate and one for the URL type.
		if (!mCurrentUrl.contains("taobao") && !mCurrentUrl.contains("tmall")) {
			// B2C获取返回比例
			// 获取图添加（取消）收藏时候需要用到的参数
			StringBuffer cashBackData = getB2cCashBackData();
			GetB2CCashBackTask cashBackTask = new GetB2CCashBackTask();
			String getCaskbackUrl = Utils.createSignature(cashBackData.toString());
			cashBackTask.execute(new String[] { getCaskbackUrl });
			
			// 获取url 类型
			StringBuffer urlTypeBuffer = getUrlType();
			String urlTypeExecute = Utils.createSignature(urlTypeBuffer
					.toString());
			GetUrlTypeTask urlTypeTask = new GetUrlTypeTask();
			urlTypeTask.execute(new String[] { urlTypeExecute });
		}else {
			//淘宝的情况
			String skuNumString = getSkuNum(mCurrentUrl);

			// No item number and no "search" in the URL means a shop; a search page without a
			// number falls to the commodity branch and sends nothing.
			if (skuNumString.equals("")&&!mCurrentUrl.contains("search")) {
				//店铺
				mUrlType = "Taobao_Shop";
				//调用授权接口
				if (mSellerNick != null && !mSellerNick.equals("")) {
					StringBuffer authorizeString = new StringBuffer();
					authorizeString.append("http://api.price-service.example/api/taobaoke_rebate_authorize?type=shop");
					authorizeString.append("&value=" + mSellerNick);
					String authorizeApi = Utils.createSignature(authorizeString
							.toString());
					String[] apiStrings = new String[2];
					apiStrings[0] = mSellerNick ;
					apiStrings[1] = authorizeApi;
					TaobaoShopConvertTask taobaoConvertTask = new TaobaoShopConvertTask();
					taobaoConvertTask.execute(apiStrings);
					
				}
			}else {
				//商品
				mUrlType = "Taobao_Commodity";
				skuNumString = getSkuNum(mCurrentUrl);
				if (skuNumString != null && !skuNumString.equals("")) {
					// 淘宝api授权服务api:
					// /taobaoke_rebate_authorize?type=sku&value=NUM_IID
					StringBuffer authorizeString = new StringBuffer();
					authorizeString.append("http://api.price-service.example/api/taobaoke_rebate_authorize?type=sku");
					authorizeString.append("&value=" + skuNumString);
					String authorizeApi = Utils.createSignature(authorizeString
							.toString());
					String[] apiStrings = new String[2];
					apiStrings[0] = skuNumString;
					apiStrings[1] = authorizeApi;
					TaobaoSkuConvertTask taobaoConvertTask = new TaobaoSkuConvertTask();
					taobaoConvertTask.execute(apiStrings);
				}
			}
		}
	}
	
	/**
	 * 获取商品类型
	 * @return
	 */
	private StringBuffer getUrlType() {
		// The query starts with "url=" after the "?", unlike the other builders, which start with
		// "&url=".
		StringBuffer urlBuffer = new StringBuffer();
		try {
			urlBuffer.append("http://api.price-service.example/api/url_parse_simple?");
			urlBuffer.append("url=" + URLEncoder.encode(mCurrentUrl, "UTF-8"));
			urlBuffer.append(Utils.addLogInfo());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return urlBuffer;
	}
	private String getSkuNum(String url) {
		// Finds the first "i" followed by 9 to 12 digits and drops the "i". For example,
		// ".../i123456789.htm" gives "123456789", and a URL with no match gives "". A longer run
		// of digits yields only its first 12.
		Pattern pattern = Pattern.compile("i[0-9]{9,12}");
		Matcher matcher = pattern.matcher(url);

		String skuNum = "";
		if (matcher.find()) {
			skuNum = matcher.group();
			skuNum = skuNum.substring(1, skuNum.length());
		}
		return skuNum;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
