/*
 * Shows a product detail screen that stacks header, price trend and shop sections in a scroll
 * view, then loads the item JSON named by the api_url extra on a background task. In the
 * background, initData turns the info object into a purchase link and cashback fields; for two
 * specific store ids it first tries the item and shop convert calls. Back on the UI thread,
 * setResult fills the shared resMap and renders every section, then starts the collect-status
 * check and the related-items chain (LoadRecommendTask, then LoadParagraph). isLoading and
 * hasResult drive initState, which switches between the loading view, the content with its action
 * bar, and a retry prompt. Taps reach onClick or jumpToStoreListener and lead to the browser, the
 * shop page, the compare fragment or the collect requests.
 */
package com.bh.price.sku;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priletra.libs.share.ShareInfo;
import com.priletra.price.R;
import com.bh.price.browser.BrowserActivity;
import com.bh.price.browser.ShopWebView;
import com.bh.price.cache.ImageDownloader;
import com.bh.price.home.Constants;
import com.bh.price.log.DebugLog;
import com.bh.price.log.RemoteLog;
import com.bh.price.util.BitmapUtil;
import com.bh.price.util.CustomToast;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.TaobaoApi;
import com.bh.price.util.TaobaoUtil;
import com.bh.price.util.UserStateUtil;
import com.bh.price.util.Utils;
import com.bh.price.view.LoadingInfoView;
import com.bh.price.view.PriceCurveView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so one onClick handles back, retry, buy, collect, share and
 * compare taps; shop card taps use jumpToStoreListener instances instead.
 */
public class SkuActivity extends FragmentActivity implements
		View.OnClickListener {
	private static final String Tag = "SkuActivity";
	private static int SCREEN_SCALE = 0;

	/**
	 * Reused LayoutParams holder: initSubView and initShopView reassign it before each addView, so
	 * its value only matters at the moment of each add.
	 */
	LinearLayout.LayoutParams params = null;
	private SkuDetailScrollView mScrollView = null;
	private LinearLayout mParentLayout = null;
	private View mHeaderLayout = null, mShopLayout = null,
			mPriceTrendLayout = null;
	private LayoutInflater mInflater = null;
	private LinearLayout mActionBarLayout = null;

	// LOADING VIEW
	private LoadingInfoView mLoadingInfo = null;
	private LinearLayout mNoresultsLayout = null;

	// =============HEADER=============
	private ImageView mSkuImg = null;

	private TextView mFreeShipping = null, mSkuSales = null, mSkuCollects = null;
	private ImageView mSkuCollect = null;

	private LinearLayout mHittoShowDetail = null; // 点击展开

	private TextView mSkuDescription = null, mSkuPrice = null,
			mSkuPriceFormer = null; // 原价

	private View mSkuPriceFormerLayout;
	private TextView mSkuPriceLowest = null; // 历史最低

	private LinearLayout mSimilarLayout = null;

	private TextView mSimilarText = null;

	private Button mSkuGobuy = null;

	// =============================================

	// ==============PriceTrend======================
	private LinearLayout mPriceTrendParent = null;

	private TextView mPriceCurveTip = null;

	private TextView mPriceCurvegraph = null;

	private TextView mPriceCurrent, mPriceHighest, mPriceLowest; // 当前价 最高 最低

	private PriceCurveView mPriceCurveView = null;

	private List<String> dateList = null;
	private List<String> priceList = null;

	// =========================================

	// ===========SHOP==========================
	private LinearLayout mSkuShopParent = null; // 包含下面

	private ImageView mSkuShopPic = null; // 商家图标

	private TextView mSkuShopName = null, mSkuShopAddress = null,
			mSkuShopFavorableRate = null; // 好评率

	private LinearLayout mSkuShopDsrScoreParent = null,
			mSkuShopDsrLayout = null; // 对动态评论
										// 描述相符,
										// 卖家服务，
										// 卖家配送

	private LinearLayout mSkuShopScoreParent = null; // seller_credit_score

	// ====================================

	// ================config==============
	private HashMap<String, String> resMap = new HashMap<String, String>();

	/**
	 * mUrl is the purchase link opened by goShoppingWeb; initData fills it, and it stays empty
	 * until a download has produced one, which is what goShoppingWeb's empty check catches.
	 */
	private String mUrl = "", mSimpleUrl = "", cashbackType = "";

	/**
	 * Cashback as a percentage: initData multiplies the rate field by 100, so a rate of 0.5 is
	 * held as 50.0 and handed to the browser as the text 50.
	 */
	private float mCashbackRate = 0;
	/**
	 * nick and mShopClickUrl are only filled for the two store ids handled specially in initData;
	 * goStore reads mShopClickUrl, and mStoreName titles the shop page.
	 */
	private String mSkuNum = "", mStoreId = "", mStoreName = "", nick = "",
			mShopClickUrl = "";

	/**
	 * The defaults are replaced by string resources in getString; mMoneySymble prefixes every
	 * displayed header price.
	 */
	private String mSameTypeString = "", mSameTypeCompareString = "",
			mMoneySymble = "$";

	// ====================================

	private boolean isLoading = true;

	/**
	 * Together with isLoading this picks one of initState's three screens; isLoading starts true,
	 * so the first initState shows the loading view.
	 */
	private boolean hasResult = true;

	/**
	 * Vertical gap in pixels between the stacked sections; the shop section gets half of it, 5, as
	 * its bottom margin.
	 */
	private int childGap = 10;

	/**
	 * Header height in pixels; onCreate replaces the 610 default with 77% of the screen height
	 * before initSubView reads it.
	 */
	private int skuPicHeight = 610;

	private boolean isCollected = false;

	/**
	 * Displayed collect count, half of the server's collect_count.
	 */
	private int collectNum = 0;

	/**
	 * Identify the collected list entry for deletion; only CheckCollectingStatus fills them, so
	 * deleteCollectionData relies on that check having run first.
	 */
	private String mCollectionValue = null, mCollectionType = null;

	private ImageDownloader mDownloader = null;

	/**
	 * Raw text of the last fully rendered item response, exposed through getJsonString.
	 */
	private String jsonString = "";
	/**
	 * Price text copied from resMap; showPriceTrend shows it as the current price and uses it when
	 * max or min is missing.
	 */
	private String currentPrice = "";

	/**
	 * Response of the same-paragraph request, written by LoadParagraph on its background thread
	 * and exposed through getParagraphJson.
	 */
	private JSONObject jsonPara = null;
	private String urlPara = "";

	private Map<String, String> v2vMap = null;

	/**
	 * Screen height in pixels, measured in onCreate and used to size the header.
	 */
	private int SCREEN_HEIGHT = 0, SKU_IMG_LENGTH = 3;

	/**
	 * Lets other code make the similar-items row take focus, including in touch mode.
	 */
	public void setCompareBtnClickable() {
		mSimilarLayout.setFocusable(true);
		mSimilarLayout.setFocusableInTouchMode(true);
	}

	/**
	 * Order matters here: the no-title feature must be requested before setContentView,
	 * skuPicHeight must be computed before initViews sizes the header, and the views must exist
	 * before getSkuInfo's task calls initState. On a 1920-pixel-tall screen the header gets
	 * (int)(1920 × 0.77) = 1478 pixels.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initImageLoader();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		SCREEN_HEIGHT = displaymetrics.heightPixels;

		skuPicHeight = (int) (SCREEN_HEIGHT * 0.77f);

		setContentView(R.layout.sku_detail);
		getString();
		initViews();
		getWindowParam();

		// The previous and current login flags both start equal to the present login state.
		if (UserStateUtil.isLogin()) {
			UserStateUtil.setPreLoginState(true);
			UserStateUtil.setCurrentLoginState(true);
		} else {
			UserStateUtil.setPreLoginState(false);
			UserStateUtil.setCurrentLoginState(false);
		}
		// logInfo is initialised at its declaration, so it already exists here; type item is sent
		// with every view log from DownloadTask.
		logInfo.put("type", "item");
		getSkuInfo();
	}

	/**
	 * Loads the localized same-type labels and currency symbol that replace the field defaults.
	 */
	private void getString() {
		mSameTypeString = getResources().getString(R.string.sku_same_type);
		mSameTypeCompareString = getResources().getString(
				R.string.sku_comare_btn_text);
		mMoneySymble = getResources().getString(R.string.money_symble);
	}

	/**
	 * Sets up the disk cache under the name sku before creating the downloader used for the
	 * product image and shop logo.
	 */
	private void initImageLoader() {
		ImageDownloader.initDiskCache(this, "sku");
		mDownloader = new ImageDownloader();
	}

	/**
	 * Order is required: initSubView inflates the three sections that initHeaderView,
	 * initPriceTrend and initShopView search, and initState needs the loading, scroll, action bar
	 * and prompt views found just above.
	 */
	private void initViews() {
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mScrollView = (SkuDetailScrollView) findViewById(R.id.sku_detail_content);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sku_buy_bar).setOnClickListener(this);
		findViewById(R.id.sku_collect_bar).setOnClickListener(this);
		findViewById(R.id.sku_share_bar).setOnClickListener(this);
		mActionBarLayout = (LinearLayout) findViewById(R.id.sku_detail_action_bar);

		mLoadingInfo = (LoadingInfoView) findViewById(R.id.loadingInfo);
		mLoadingInfo.init("加载中...");
		mNoresultsLayout = (LinearLayout) findViewById(R.id.network_prompt);
		// The no-result prompt doubles as a retry button: onClick routes its id to refresh.
		mNoresultsLayout.setOnClickListener(this);

		initSubView();
		initState();
		initHeaderView();
		initPriceTrend();
		initShopView();
	}

	private void getWindowParam() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = getWindowManager();
		wm.getDefaultDisplay().getMetrics(dm);
	}

	private void initSubView() {
		// The scroll view's first child is the vertical container, and sections are added header,
		// price trend, shop, which is their on-screen order.
		mParentLayout = (LinearLayout) mScrollView.getChildAt(0);

		// The header gets a fixed height of skuPicHeight rather than wrapping its content.
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				skuPicHeight);
		params.topMargin = 0;
		mHeaderLayout = mInflater.inflate(R.layout.sku_detail_header_layout,
				null);

		mParentLayout.addView(mHeaderLayout, params);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mPriceTrendLayout = mInflater.inflate(
				R.layout.sku_detail_price_trend_layout, null);

		params.topMargin = childGap;
		mParentLayout.addView(mPriceTrendLayout, params);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mShopLayout = mInflater.inflate(R.layout.sku_detail_shop_layout, null);
		params.topMargin = childGap;
		// With childGap at 10 this gives a 5-pixel bottom margin under the shop section.
		params.bottomMargin = childGap / 2;
		mParentLayout.addView(mShopLayout, params);
	}

	/**
	 * The collect icon and the go-buy button both report to this activity's onClick, which sends
	 * them to goCollect and goBuy just like the bottom bar items.
	 */
	private void initHeaderView() {
		mSkuImg = (ImageView) mHeaderLayout.findViewById(R.id.sku_picture);
		mFreeShipping = (TextView) mHeaderLayout
				.findViewById(R.id.sku_free_shipping);

		mSkuSales = (TextView) mHeaderLayout.findViewById(R.id.sku_sales);
		mSkuCollects = (TextView) mHeaderLayout.findViewById(R.id.sku_collects);

		mSkuCollect = (ImageView) mHeaderLayout.findViewById(R.id.sku_collect);
		mSkuCollect.setOnClickListener(this);

		mHittoShowDetail = (LinearLayout) mHeaderLayout
				.findViewById(R.id.hit_to_show_detail);

		mSkuDescription = (TextView) mHeaderLayout
				.findViewById(R.id.sku_description);

		mSkuPrice = (TextView) mHeaderLayout.findViewById(R.id.sku_price);

		mSkuPriceFormer = (TextView) mHeaderLayout
				.findViewById(R.id.sku_price_formerly);
		mSkuPriceFormerLayout = mHeaderLayout
				.findViewById(R.id.old_price_layout);
		mSkuPriceLowest = (TextView) mHeaderLayout
				.findViewById(R.id.sku_is_lowest_price);
		mSimilarLayout = (LinearLayout) mHeaderLayout.findViewById(R.id.similar);
		mSimilarLayout.setVisibility(View.VISIBLE);
		mSimilarLayout.setOnClickListener(this);
		mSimilarText = (TextView) mHeaderLayout.findViewById(R.id.similarText);

		mSkuGobuy = (Button) mHeaderLayout.findViewById(R.id.sku_go_buy);
		mSkuGobuy.setOnClickListener(this);

	}

	/**
	 * The current, highest and lowest texts, the curve and the record date are looked up inside
	 * the similar_compare_top container, while the status tip is looked up on the whole section.
	 */
	private void initPriceTrend() {
		mPriceTrendParent = (LinearLayout) mPriceTrendLayout
				.findViewById(R.id.similar_compare_top);

		mPriceCurrent = (TextView) mPriceTrendParent
				.findViewById(R.id.current_price);
		mPriceHighest = (TextView) mPriceTrendParent
				.findViewById(R.id.highest_price);
		mPriceLowest = (TextView) mPriceTrendParent
				.findViewById(R.id.lowest_price);

		mPriceCurveTip = (TextView) mPriceTrendLayout
				.findViewById(R.id.price_curve_tip);

		mPriceCurveView = (PriceCurveView) mPriceTrendParent
				.findViewById(R.id.price_curve);
		mPriceCurvegraph = (TextView) mPriceTrendParent
				.findViewById(R.id.price_curve_graph);

	}

	/**
	 * Each shop view gets its own jumpToStoreListener, so a tap anywhere on the shop card calls
	 * goStore.
	 */
	private void initShopView() {
		mSkuShopParent = (LinearLayout) mShopLayout
				.findViewById(R.id.sku_shop_parent);
		mSkuShopParent.setOnClickListener(new jumpToStoreListener());

		mSkuShopPic = (ImageView) mSkuShopParent
				.findViewById(R.id.sku_shop_picture);
		mSkuShopPic.setOnClickListener(new jumpToStoreListener());

		mSkuShopName = (TextView) mSkuShopParent
				.findViewById(R.id.sku_shop_name);
		mSkuShopName.setOnClickListener(new jumpToStoreListener());

		mSkuShopAddress = (TextView) mSkuShopParent
				.findViewById(R.id.sku_shop_address);
		mSkuShopAddress.setOnClickListener(new jumpToStoreListener());

		mSkuShopFavorableRate = (TextView) mSkuShopParent
				.findViewById(R.id.sku_shop_favorable_rate);
		mSkuShopFavorableRate.setOnClickListener(new jumpToStoreListener());

		mSkuShopScoreParent = (LinearLayout) mSkuShopParent
				.findViewById(R.id.sku_shop_score_parent);

		mSkuShopDsrScoreParent = (LinearLayout) mSkuShopParent
				.findViewById(R.id.sku_shop_dsr_score_parent);
		mSkuShopDsrScoreParent.setOnClickListener(new jumpToStoreListener());

		// The score layout is inflated separately and nested inside the score parent;
		// showShopDataOther later finds its texts and images through mSkuShopDsrScoreParent.
		mSkuShopDsrLayout = (LinearLayout) mInflater.inflate(
				R.layout.sku_detail_shop_dsr_layout, null);
		mSkuShopDsrLayout.setOnClickListener(new jumpToStoreListener());
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mSkuShopDsrScoreParent.addView(mSkuShopDsrLayout, params);
	}

	/**
	 * While loading, only the spinner shows; after a result, the content and action bar show; with
	 * no result, only the retry prompt shows. Every branch sets all four views, so calling it
	 * again never leaves two screens visible at once.
	 */
	private void initState() {
		if (isLoading) {
			mLoadingInfo.setVisibility(View.VISIBLE);
			mScrollView.setVisibility(View.GONE);
			mActionBarLayout.setVisibility(View.GONE);
			mNoresultsLayout.setVisibility(View.GONE);
		} else {
			if (hasResult) {
				mNoresultsLayout.setVisibility(View.GONE);
				mLoadingInfo.setVisibility(View.GONE);
				mScrollView.setVisibility(View.VISIBLE);
				mActionBarLayout.setVisibility(View.VISIBLE);
			} else {
				mNoresultsLayout.setVisibility(View.VISIBLE);
				mLoadingInfo.setVisibility(View.GONE);
				mScrollView.setVisibility(View.GONE);
				mActionBarLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		// When refreshableCashback reports true, the previous login flag is synced to the current
		// one and the item is reloaded.
		if (UserStateUtil.refreshableCashback()) {
			UserStateUtil.setPreLoginState(UserStateUtil.getCurLoginState());
			getSkuInfo();
		}
		super.onResume();
	}

	/**
	 * The endpoint is the api_url intent extra with the logging query appended; a missing extra is
	 * appended as the text null. Each call starts a new DownloadTask, whose onPreExecute puts the
	 * screen back into the loading state.
	 */
	private void getSkuInfo() {
		StringBuffer apiUrl = new StringBuffer();
		apiUrl.append(getIntent().getStringExtra("api_url"));
		apiUrl.append(Utils.addLogInfo());

		String executeApi = apiUrl.toString();
		System.out.println("Get sku info api is -->> " + executeApi);

		DownloadTask dTask = new DownloadTask();
		dTask.execute(executeApi);
	}

	/**
	 * Logged-out users are treated as not collected without a request; otherwise the check URL is
	 * signed and posted by CheckCollectingStatus. It reads spid from resMap, which is why
	 * setResult runs initShareMap first.
	 */
	private void getCollectionStatus() {
		if (!UserStateUtil.isLogin()) {
			isCollected = false;
			initCollectSatus();
		} else {
			StringBuffer collectionData = getCollectionData();

			CheckCollectingStatus aTask = new CheckCollectingStatus();
			String executeUrl = Utils.createSignature(collectionData
					.toString());
			aTask.execute(executeUrl);
		}
	}

	/**
	 * The item is identified by an item page URL carrying the spid, URL-encoded as the url
	 * parameter so its own ? and & stay inside the value. On an exception the buffer is returned
	 * with whatever had been appended.
	 */
	private StringBuffer getCollectionData() {
		StringBuffer collectionData = new StringBuffer();
		try {
			StringBuffer skuUrl = new StringBuffer();
			skuUrl.append("http://www.pricewatch.example/sku?");
			skuUrl.append("&spid=" + resMap.get("spid"));

			collectionData.append(
					"http://api.pricewatch.example/api/user/check_list_item?");
			collectionData.append("&url="
					+ URLEncoder.encode(skuUrl.toString(), "UTF-8"));

			collectionData.append(Utils.addLogInfo());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return collectionData;
	}

	/*
	 * 先调用淘宝转链接口，
	 * 若成功获取click url，则用此url转链，否则用url_order转链
	 */
	private void initData(JSONObject infObject) {
		// Called from DownloadTask.doInBackground, so every field set here is ready before
		// onPostExecute renders.
		try {
			if (infObject.has("url")) {
				mSimpleUrl = infObject.getString("url");
			}
			if (infObject.has("rate")) {
				if (!infObject.getString("rate").equals("null")) {
					// rate is a fraction scaled to percent, so 0.5 becomes 50.0; the text null is
					// skipped and the previous value stays.
					mCashbackRate = Float.parseFloat(infObject.getString("rate")) * 100;
				}
			}
			if (infObject.has("source_id")) {
				infObject.getString("source_id");
			}
			if (infObject.has("sku")) {
				if (!infObject.getString("sku").equals("null"))
					mSkuNum = infObject.getString("sku");
			}
			if (infObject.has("cashback_type")) {
				if (!infObject.getString("cashback_type").equals("null"))
					cashbackType = infObject.getString("cashback_type");
			}
			if (infObject.has("store_id")) {
				mStoreId = infObject.getString("store_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String taobaoConvertUrl = "";
		// Only for these two store ids are the shop and item convert calls made; for any other
		// store taobaoConvertUrl stays empty and url_order is used.
		if (mStoreId.equals("7116")
				|| mStoreId.equals("9072")) {
			// The shop click url needs a network call too, so it is fetched here in the background;
			// goStore does nothing while it is empty.
			if (infObject.has("seller_name")) {
				nick = infObject.optString("seller_name");
				mShopClickUrl = getShopClickUrl(nick);
				System.out.println("Shop click url is -->> " + mShopClickUrl);
			}
			if (mSkuNum != null && !mSkuNum.equals("")) {
				// The convert response is read for the first item's click_url; a total_results of
				// 0 or empty means no link, and any parse failure is caught so the url_order path
				// below takes over.
				String result = TaobaoUtil.getResult(TaobaoApi.getItemConvert(mSkuNum));
				JSONObject info;
				try {
					info = new JSONObject(result);
					System.out.println("Sku taobao info is -->> " + info);
					JSONObject taobaoKe = info
							.getJSONObject("tbk_mobile_items_convert_response");
					String click_url;
					if (taobaoKe.getString("total_results").equals("0")
							|| taobaoKe.getString("total_results").equals("")) {
						click_url = "";
					} else {
						click_url = taobaoKe.getJSONObject("tbk_items")
								.getJSONArray("tbk_item").getJSONObject(0)
								.getString("click_url");
					}
					if (click_url != null && !click_url.equals("")) {
						StringBuffer taobaoBuffer = new StringBuffer();
						// The click_url is wrapped in the url3 redirect, carrying the store id and
						// the URL-encoded link as tu.
						taobaoBuffer.append("http://www.pricewatch.example/url3?store_id="+mStoreId);
						try {
							taobaoBuffer.append("&tu="
									+ URLEncoder.encode(click_url, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						taobaoConvertUrl = taobaoBuffer.toString();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Fallback: url_order is wrapped the same way unless it already contains the url3 prefix,
		// so a link already in that form is not wrapped twice. A plain order URL becomes
		// url3?store_id=<id>&tu=<encoded order URL>; a missing url_order is caught and mUrl keeps
		// its previous value.
		if (taobaoConvertUrl.equals("")) {
			try {
				mUrl = infObject.getString("url_order");
				if (!mUrl.contains("http://www.pricewatch.example/url3?")) {
					StringBuffer clickBuffer = new StringBuffer();
					clickBuffer.append("http://www.pricewatch.example/url3?store_id="+mStoreId);

					clickBuffer.append("&tu="
									+ URLEncoder.encode(mUrl, "UTF-8"));
					mUrl = clickBuffer.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mUrl = taobaoConvertUrl;
		}
		new ClickTask().execute(mUrl);
	}
	
	class ClickTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... arg0) {
			return null;
		}
	}

	/**
	 * Runs on the UI thread from DownloadTask.onPostExecute. The render steps depend on their
	 * order: initShareMap fills resMap and currentPrice, which the collect check, price trend,
	 * shop logo fallback and related-items request read afterwards. An exception from any step
	 * skips the steps after it, but isLoading is still cleared and initState still runs, so the
	 * screen always leaves the loading state.
	 */
	public void setResult(JSONObject jsonObject) {
		JSONObject skuInfo = null;
		try {
			if (jsonObject.has("info")) {
				skuInfo = jsonObject.getJSONObject("info");
				String url = skuInfo.getString("url");
				StringBuffer urlBuffer = new StringBuffer();
				urlBuffer.append("http://m.pricewatch.example/sku?");
				try {
					urlBuffer.append("url=" + URLEncoder.encode(url, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				urlBuffer.append("&type=a");

				if (skuInfo.has("has_commission")) {
					if (skuInfo.getString("has_commission").equals("n")) {
					} else {
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			initShareMap(skuInfo); // init data for share
			getCollectionStatus();
			showHeaderData(skuInfo);
			showPriceTrend(jsonObject);

			showShopData(skuInfo);
			showShopDataOther(jsonObject);
			showRecommand();

			// Updated only when every render step before it finished without an exception.
			jsonString = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		isLoading = false;
		initState();
	}
	
	/**
	 * 初始化分享用的resMap
	 */
	private void initShareMap(JSONObject json) {
		// Each key first gets a default (empty, or 0 for cashback and price), so later readers
		// always find the key; a field present in the JSON then overrides it.
		try {
			// std name
			resMap.put("name", "");
			if (json.has("name")) {
				resMap.put("name", json.getString("name"));
			}
			// std store_id
			resMap.put("store_id", "");
			if (json.has("store_id")) {
				resMap.put("store_id", json.getString("store_id"));
			}
			// std sku
			resMap.put("sku", "");
			if (json.has("sku")) {
				resMap.put("sku", json.getString("sku"));
			}

			// std cashback
			resMap.put("localized_cashback", "0");
			if (json.has("localized_cashback")) {
				if (!json.getString("localized_cashback").equals("")
						&& !json.getString("localized_cashback").equals("null")) {
					// Cashback is normalised to two decimals, so 3.5 is stored as 3.50; empty or
					// null text keeps 0.
					String cashback = String.format("%.2f",
							Float.parseFloat(json.getString("localized_cashback")));
					resMap.put("localized_cashback", cashback);
				}
			}
			// std img_url
			resMap.put("image_url", "");
			if (json.has("image_url")) {
				resMap.put("image_url", json.getString("image_url"));
			}
			// std spid
			resMap.put("spid", "");
			if (json.has("spid")) {
				resMap.put("spid", json.getString("spid"));
			}
			// std price
			resMap.put("price", "0");
			if (json.has("price")) {
				resMap.put("price", json.getString("price"));
			}
			// qcs
			resMap.put("qcs", "");
			if (json.has("qcs")) {
				resMap.put("qcs", json.getString("qcs"));
			}
			// Taken from the map, so currentPrice is 0 when the JSON has no price.
			currentPrice = resMap.get("price");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// These entries are outside the try, so they are set even when a field failed to parse,
		// using whatever resMap holds at that point.
		logInfo.put("spid", resMap.get("spid"));
		logInfo.put("store_id", resMap.get("store_id"));
		logInfo.put("sku", resMap.get("sku"));
	}
	
	/**
	 * Returns the price string set by initShareMap; empty until the first successful download.
	 */
	public String getCurrentPrice() {
		return currentPrice;
	}

	/**
	 * Tests the store_id read from the given json, not the mStoreId field.
	 */
	private boolean isTaobaoStore(JSONObject json) throws JSONException {
		String storeId = json.getString("store_id");

		return storeId.equals("7116")
				|| storeId.equals("9072");
	}

	private void showHeaderData(JSONObject json) {
		try {
			// ============= image
			if (json.has("image_url")) {
				if (!json.getString("image_url").equals("")) {
					String imageUrl = json.getString("image_url");
					// The large variant from BitmapUtil is displayed while the original URL is
					// kept in resMap for sharing; nothing is downloaded when image loading is
					// turned off.
					String largeUrl = BitmapUtil.getPictureLarge(imageUrl);

					DebugLog.d(Tag, "sku_img: " + largeUrl);
					resMap.put("image_url", imageUrl);

					if (UserStateUtil.isLoadingImage()) {
						mDownloader.DisplayImage(largeUrl, mSkuImg);
					}
				}
			}

			// ===================== FREESHIPPING
			mFreeShipping.setVisibility(View.INVISIBLE);

			// ============= sku nAME
			if (json.has("name") && !json.getString("name").equals("")) {
				// The trimmed name replaces the raw name initShareMap stored.
				String name = json.getString("name").trim();
				resMap.put("name", name);
				mSkuDescription.setText(name);
			} else {
				mSkuDescription.setText(Constants.StringConst.NO_NAME);
			}

			// ============ sales
			mSkuSales.setText("0");
			if (json.has("volume")) {
				mSkuSales.setText(json.getString("volume"));
			}

			// ============ collection
			if (json.has("collect_count")) {
				// Integer division, so a collect_count of 7 displays as 3. A non-numeric count
				// throws NumberFormatException, which is not a JSONException and so ends at
				// setResult's general catch.
				collectNum = Integer.parseInt(json.getString("collect_count"));
				collectNum = collectNum / 2;
			}
			Log.d(Tag, "collect num =" + collectNum);
			mSkuCollects.setText("" + collectNum);

			// ============ SKU PRICE
			if (json.has("price") && !json.getString("price").equals("")
					&& !json.getString("price").equals("null")) {
				// Empty or null price text shows the unknown-price resource instead.
				String price = json.getString("price");
				mSkuPrice.setText(mMoneySymble + price);
			} else {
				mSkuPrice.setText(getResources().getString(R.string.unknow));
			}

			// ============= SKU FORMER PRICE
			if (json.has("list_price") && !json.getString("list_price").equals("")) {
				// The list price is drawn struck through; without it both the text and its
				// container become invisible, which keeps their space in the layout.
				String skuPriceString = json.getString("list_price");
				mSkuPriceFormer.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
				mSkuPriceFormer.getPaint().setAntiAlias(true);
				mSkuPriceFormer.getPaint().setStyle(Paint.Style.FILL);
				mSkuPriceFormer.setText(mMoneySymble + skuPriceString); // delete
																		// line
			} else {
				mSkuPriceFormer.setVisibility(View.INVISIBLE);
				mSkuPriceFormerLayout.setVisibility(View.INVISIBLE);
			}

			if (json.has("rebate")) {
				json.getString("rebate");
			}
			// Only the presence of is_lowest is tested; its value is not read.
			if (json.has("is_lowest")) {
				mSkuPriceLowest.setVisibility(View.VISIBLE);
			} else {
				mSkuPriceLowest.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showShopData(JSONObject json) throws Exception {

		// mStoreName is captured here for the shop card and as the title goStore passes to the
		// shop page.
		if (json.has("store_name"))
			mStoreName = json.getString("store_name");

		if (json.has("seller_name"))
			if (!json.getString("seller_name").equals(""))
				mSkuShopName.setText(json.getString("seller_name"));
			else
				mSkuShopName.setText(mStoreName);
		else
			mSkuShopName.setText(mStoreName);

		mSkuShopName.setText(mStoreName);

		// Address and favourable rate first get placeholder text (unknown and 0) and are
		// overwritten only when their field exists.
		mSkuShopAddress.setText(Constants.StringConst.SELLER_LOCATION
				+ Constants.StringConst.UNKNOW);
		if (json.has("address"))
			mSkuShopAddress.setText(Constants.StringConst.SELLER_LOCATION
					+ json.getString("address"));

		mSkuShopFavorableRate.setText(Constants.StringConst.HIGH_OPINION_RATE
				+ "0");
		if (json.has("comm_rate"))
			mSkuShopFavorableRate.setText(Constants.StringConst.HIGH_OPINION_RATE
					+ json.getString("comm_rate"));
	}

	/**
	 * Called from initData on the background thread after mStoreId has been set, since the
	 * redirect it builds includes that id. It takes the first shop's click_url from the convert
	 * response and wraps it in the url3 redirect; an empty nick, a missing link or a parse failure
	 * returns an empty string, which leaves the shop card inactive.
	 */
	private String getShopClickUrl(String nick) {
		if (nick != null && !nick.equals("")) {
			String result = TaobaoUtil.getResult(TaobaoApi.getShopConvert("", nick));
			JSONObject info;
			try {
				info = new JSONObject(result);
				System.out.println("Taobao shop api is -->> " + info);
				JSONObject taobaoKe = info
						.getJSONObject("tbk_mobile_shops_convert_response");
				String click_url;
				if (taobaoKe == null) {
					click_url = "";
				} else {
					click_url = taobaoKe.getJSONObject("tbk_shops")
							.getJSONArray("tbk_shop").getJSONObject(0)
							.getString("click_url");
				}
				if (click_url != null && !click_url.equals("")) {
					StringBuffer taobaoBuffer = new StringBuffer();
					taobaoBuffer.append("http://www.pricewatch.example/url3?store_id="+mStoreId);
					
					try {
						taobaoBuffer.append("&tu="
								+ URLEncoder.encode(click_url, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return taobaoBuffer.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Runs only when the response has store_info; a JSONException anywhere stops the rest of this
	 * method, including the shop logo.
	 */
	private void showShopDataOther(JSONObject json) {
		if (json.has("store_info")) {
			JSONObject info;
			try {
				info = json.getJSONObject("store_info");

				// seller_credit is preferred, and empty or null text falls back to rating 0.
				// Without it store_rating is used, and when that is absent or null the rating
				// image is hidden.
				if (info.has("seller_credit")) {
					String rating = "0";
					if (info.has("seller_credit")) {
						if (!info.getString("seller_credit")
								.equals("")
								&& !info.getString(
										"seller_credit")
										.equals("null")) {
							rating = info
									.getString("seller_credit");
						}
					}
					((ImageView) mSkuShopParent
							.findViewById(R.id.sku_seller_ratimg))
							.setImageResource(Utils.getSellerRating(rating));
				} else {
					if (info.has("store_rating")
							&& !info.getString(
									"store_rating")
									.equals("null")
							&& !info.getString(
									"store_rating")
									.equals("null")) {

						String rating = info.getString("store_rating");
						((ImageView) mSkuShopParent
								.findViewById(R.id.sku_seller_ratimg))
								.setImageResource(Utils.getSellerRating(rating));
					} else {
						((ImageView) mSkuShopParent
								.findViewById(R.id.sku_seller_ratimg))
								.setVisibility(View.GONE);
					}
				}

				// Each score text is set only when its field exists; the three trend indicators
				// that follow always show the balance image and level text, whatever the scores
				// are.
				if (info.has("item_score")) {
					((TextView) mSkuShopDsrScoreParent
							.findViewById(R.id.sku_shop_dsr_num))
							.setText(info.getString("item_score"));
				}
				if (info.has("service_score")) {
					((TextView) mSkuShopDsrScoreParent
							.findViewById(R.id.sku_shop_service_num))
							.setText(info.getString("service_score"));
				}
				if (info.has("delivery_score")) {
					((TextView) mSkuShopDsrScoreParent
							.findViewById(R.id.sku_shop_send_num))
							.setText(info.getString("delivery_score"));
				}

				((ImageView) mSkuShopDsrScoreParent
						.findViewById(R.id.sku_shop_dsr_img))
						.setImageResource(R.drawable.balance);
				((TextView) mSkuShopDsrScoreParent
						.findViewById(R.id.sku_shop_dsr_percent)).setText("持平");

				((ImageView) mSkuShopDsrScoreParent
						.findViewById(R.id.sku_shop_ser_img))
						.setImageResource(R.drawable.balance);
				((TextView) mSkuShopDsrScoreParent
						.findViewById(R.id.sku_shop_ser_percent)).setText("持平");

				((ImageView) mSkuShopDsrScoreParent
						.findViewById(R.id.sku_shop_sed_img))
						.setImageResource(R.drawable.balance);
				((TextView) mSkuShopDsrScoreParent
						.findViewById(R.id.sku_shop_sed_percent)).setText("持平");

				// The logo comes from pic_path on the shop logo host when present, otherwise from
				// the store_id in resMap; it stays empty when neither exists, and an empty or null
				// URL is not requested.
				String imageUrl = "";
				if (info.has("pic_path")
						&& !info.getString("pic_path").equals("")) {
					String picPath = info.getString("pic_path");
					imageUrl = "http://logo.taobao.com/shop-logo" + picPath;
				} else {
					if (!resMap.get("store_id").equals("")) {
						String store_id = resMap.get("store_id");
						imageUrl = "http://www.pricewatch.example/img/pricewatch.example/store_logo/"
								+ store_id
								+ ".png";
					}
				}

				if (!imageUrl.equals("") && !imageUrl.equals("null")
						&& UserStateUtil.isLoadingImage()) {
					mDownloader.DisplayImage(imageUrl, mSkuShopPic);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void showPriceTrend(JSONObject json) {
		// The lists are recreated on each call, so a reload does not append to the previous curve.
		dateList = new ArrayList<String>();
		priceList = new ArrayList<String>();
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
		SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd");

		try {
			JSONObject priceJson = null;
			if (json.has("price_history")) {
				if (!json.getString("price_history")
						.equals("null")) {
					priceJson = json
							.getJSONObject("price_history");
				}
			} else {
				priceJson = null;
			}
			// A missing or null price_history hides the whole section, as does a history of null
			// just below.
			if (priceJson == null) {
				mPriceTrendLayout.setVisibility(View.GONE);
			} else {
				if (priceJson.has("history")) {
					if (priceJson.getString("history").equals("null")) {
						mPriceTrendLayout.setVisibility(View.GONE);
						return;
					}
				}
				try {
					mPriceCurrent
							.setText("当前价:￥"
									+ currentPrice);
					// record_date and status are required: if either is missing, a JSONException
					// skips the rest of the section, including the curve.
					String rDate = priceJson.getString("record_date");
					mPriceCurvegraph
							.setText("收录日期:\n" + rDate);
					// max and min fall back to currentPrice, which initShareMap must already have
					// set.
					String maxPrice = currentPrice;
					if (priceJson.has("max_price")) {
						maxPrice = priceJson.getString("max_price");
					}
					mPriceHighest
							.setText("最高价:￥"
									+ maxPrice);
					String minPrice = currentPrice;
					if (priceJson.has("min_price")) {
						minPrice = priceJson.getString("min_price");
					}
					mPriceLowest
							.setText("最低价:￥"
									+ minPrice);
					String statusText;
					String status = priceJson.getString("status");
					// Status codes 1 to 6 each map to their own tip string; any other value uses
					// the status_0 tip.
					if (status.equals("1")) {
						statusText = getResources().getString(
								R.string.compare_history_status_1);
					} else if (status.equals("2")) {
						statusText = getResources().getString(
								R.string.compare_history_status_2);
					} else if (status.equals("3")) {
						statusText = getResources().getString(
								R.string.compare_history_status_3);
					} else if (status.equals("4")) {
						statusText = getResources().getString(
								R.string.compare_history_status_4);
					} else if (status.equals("5")) {
						statusText = getResources().getString(
								R.string.compare_history_status_5);
					} else if (status.equals("6")) {
						statusText = getResources().getString(
								R.string.compare_history_status_6);
					} else {
						statusText = getResources().getString(
								R.string.compare_history_status_0);
					}
					mPriceCurveTip.setText(statusText);
					JSONArray priceArray = null;
					// An empty history ([] as text) or no history key returns here, after the
					// price texts are set but before the curve is drawn.
					if (priceJson.has("history")) {
						if (priceJson.getString("history").equals("[]")) {
							priceArray = null;
						} else {
							priceArray = priceJson.getJSONArray("history");
						}
					} else {
						priceArray = null;
					}
					if (priceArray == null)
						return;
					// Entries without event_date are skipped, and a yyyy-MM-dd date becomes MM/dd
					// for the axis. A ParseException ends the loop, and the points collected so
					// far are still drawn below.
					for (int i = 0; i < priceArray.length(); i++) {
						JSONObject item = priceArray.getJSONObject(i);
						if (item.has("event_date")) {
							String date = sdf.format(parse.parse(item
									.getString("event_date")));
							dateList.add(date);// yyyy-MM-dd 转为 MM/dd
							priceList.add(item.getString("price"));
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// setData needs at least one point; draw is called either way.
				if (priceList.size() > 0) {
					mPriceCurveView.setData(priceList, dateList);
				}
				if (mPriceCurveView != null)
					mPriceCurveView.draw();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the related-items query from resMap, so it must run after initShareMap; the signed
	 * URL goes to LoadRecommendTask.
	 */
	private void showRecommand() {
		StringBuffer sb = new StringBuffer();
		sb.append("http://api.pricewatch.example/api/sku_related?");
		sb.append("store_id=" + resMap.get("store_id"));
		sb.append("&sku=" + resMap.get("sku"));
		sb.append("&spid=" + resMap.get("spid"));
		sb.append("&qcs=" + resMap.get("qcs"));
		sb.append(Utils.addLogInfo());
		String recdApi = Utils.createSignature(sb.toString());
		new LoadRecommendTask().execute(recdApi);
	}

	/**
	 * Started by LoadRecommendTask with the same_paragraph URL; onPostExecute puts the result into
	 * the similar-items label.
	 */
	class LoadParagraph extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String sameTypeItemCountShow = "";
			DebugLog.d(Tag, "comapre : " + params[0]);
			// The response is kept in jsonPara for getParagraphJson; a null response returns an
			// empty string, which clears the label.
			jsonPara = NetworkUtil.doGet(params[0]);
			if (jsonPara == null) {
			} else {
				try {
					String count = jsonPara.getString("result_count");
					// An empty, zero or null count shows the count followed by the compare label,
					// such as 0 and that label; any other count, such as 12, is followed by the
					// item unit and the same-type label.
					if (count.equals("") || count.equals("0")
							|| count.equals("null")) {
						sameTypeItemCountShow = count + mSameTypeCompareString;
					} else {
						sameTypeItemCountShow = count
								+ Constants.StringConst.ITEM
								+ mSameTypeString;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return sameTypeItemCountShow;
		}

		@Override
		protected void onPostExecute(String result) {
			mSimilarText.setText(result);
			super.onPostExecute(result);
		}
	}

	/**
	 * Has no onPostExecute, so its return value is never read; its only effect is starting
	 * LoadParagraph when the response has info.same_paragraph.
	 */
	private class LoadRecommendTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			JSONObject result = NetworkUtil.doGet(params[0]);
			if (result != null) {
				String resCount = "";
				try {
					resCount = result.getString("result_count");
					int count = Integer.parseInt(resCount);
					// A zero result_count stops here, as an empty or non-numeric one does.
					if (count == 0) {
						return null;
					}
					JSONObject info = result.getJSONObject("info");
					if (info.has("same_paragraph")) {
						JSONObject obj = info.getJSONObject("same_paragraph");
						// The paragraph URL is also kept in urlPara before the follow-up request
						// starts.
						urlPara = obj.getString("url");
						new LoadParagraph().execute(urlPara);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return "";
		}
	}

	/**
	 * onPreExecute shows the loading screen, doInBackground fetches the item and runs initData off
	 * the UI thread, and onPostExecute either renders or shows the retry prompt.
	 */
	class DownloadTask extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected void onPreExecute() {
			isLoading = true;
			initState();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObject = NetworkUtil.doGet(params[0]);
			if (jsonObject != null) {
				if (jsonObject.has("info")) {
					try {
						JSONObject skuInfo = jsonObject.getJSONObject("info");
						initData(skuInfo);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A null response means the request failed: hasResult false makes initState show the
			// retry prompt.
			if (result != null) {
				hasResult = true;
				setResult(result);
			} else {
				hasResult = false;
				isLoading = false;
				initState();
			}
			// The view log is sent after every attempt, with logInfo's type and whatever spid,
			// store_id and sku initShareMap has put in so far.
			RemoteLog.getSender().setParams(logInfo);
			RemoteLog.getSender().send("http://rc.pricewatch.example/api/log?");
			super.onPostExecute(result);
		}
	}

	public String getJsonString() {
		return jsonString;
	}

	public JSONObject getParagraphJson() {
		return jsonPara;
	}

	public ImageDownloader getDownloader() {
		return mDownloader;
	}
	/**
	 * Parameters for the view log; as a field initialiser it exists before onCreate runs.
	 */
	Map<String, String> logInfo = new HashMap<String, String>();
	@Override
	public void onClick(View v) {
		
		// The bottom bar and the header share handlers: both buy ids go to goBuy and both collect
		// ids go to goCollect.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.network_prompt:
			refresh();
			break;
		case R.id.sku_buy_bar:
			goBuy();
			break;
		case R.id.sku_collect_bar:
			goCollect();
			break;
		case R.id.sku_share_bar:
			goShare();
			break;
		case R.id.sku_collect:
			goCollect();
			break;
		case R.id.similar:
			goCompare(); // jump to compare
			break;
		case R.id.sku_go_buy:
			goBuy();
			break;

		default:
			break;
		}
	}

	/**
	 * Same reload as onResume, triggered from the retry prompt: syncs the previous login flag,
	 * then restarts the download.
	 */
	private void refresh() {
		UserStateUtil.setPreLoginState(UserStateUtil.getCurLoginState());
		getSkuInfo();
	}

	/**
	 * Posts the signed check URL; status ok or exist counts as collected, and any other status as
	 * not collected.
	 */
	class CheckCollectingStatus extends
			AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObject = NetworkUtil.doPost(params[0]);
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			// A failed request leaves the collect state as it is.
			if (jsonObject == null) {
				return;
			}
			try {
				JSONObject infoJsonObject = jsonObject.getJSONObject("info");
				String status = infoJsonObject.getString("status");
				if (status.equals("ok") || status.equals("exist")) {
					isCollected = true;
				} else {
					isCollected = false;
				}

				// value and result_type are kept for deleteCollectionData, which sends them back
				// to identify the entry.
				if (infoJsonObject.has("value")) {
					mCollectionValue = infoJsonObject.getString("value");
				}

				if (infoJsonObject.has("result_type")) {
					mCollectionType = infoJsonObject.getString("result_type");
				}
				initCollectSatus();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(jsonObject);
		}
	}

	private void initCollectSatus() {
	}

	private void goCollect() {
		if (!UserStateUtil.isLogin()) {
		}
	}

	/**
	 * Opens ShopWebView with the store name as title, the store id and the redirect built by
	 * getShopClickUrl.
	 */
	private void goStore() {
		if (!mShopClickUrl.equals("")) {
			Intent storeIntent = new Intent(this, ShopWebView.class);
			storeIntent.putExtra("title", mStoreName);
			storeIntent.putExtra("store_id", mStoreId);
			storeIntent.putExtra(
					"url", mShopClickUrl);
			startActivity(storeIntent);
		}
	}

	/**
	 * 请求删除收藏的api
	 */
	private void delCollect() {
		// Builds the delete URL from the stored collection value and type, signs it and posts it
		// through DelCollectTask.
		String collectingData = deleteCollectionData();
		DelCollectTask delCollectTask = new DelCollectTask();
		String executeUrl = Utils.createSignature(collectingData);
		delCollectTask.execute(executeUrl);
	}

	/**
	 * 删除收藏
	 * 
	 */
	class DelCollectTask extends AsyncTask<String, Integer, JSONObject> {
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
				if (status.equals("ok") || status.equals("exist")) {
					isCollected = true;
					CustomToast.showToast(Constants.StringConst.DELETE_COLLECTION_FAILED);
					initCollectSatus();
				} else {
					isCollected = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(jsonObject);
		}
	}

	/**
	 * Builds the add URL, signs it and posts it through AddCollectTask.
	 */
	private void addCollect() {
		String collectingData = addCollectionData();

		AddCollectTask aTask = new AddCollectTask();
		String executeUrl = Utils.createSignature(collectingData);
		aTask.execute(executeUrl);
	}

	class AddCollectTask extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected void onPreExecute() {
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
				// ok and exist both mean the item is in the list; anything else shows the failure
				// toast and clears the flag.
				if (status.equals("ok")) {
					isCollected = true;
				} else if (status.equals("exist")) {
					isCollected = true;
				} else {
					CustomToast.showToast(Constants.StringConst.COLLECTED_FAIL);
					isCollected = false;
					initCollectSatus();

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(jsonObject);
		}
	}

	/**
	 * Uses the same encoded spid item URL as getCollectionData, so the add and check requests
	 * identify the item the same way.
	 */
	private String addCollectionData() {
		StringBuffer collectionData = new StringBuffer();

		try {
			StringBuffer skuUrl = new StringBuffer();
			skuUrl.append("http://www.pricewatch.example/sku?");
			skuUrl.append("&spid=" + resMap.get("spid"));

			collectionData.append(
					"http://api.pricewatch.example/api/user/add_list_item?");
			collectionData.append("&url="
					+ URLEncoder.encode(skuUrl.toString(), "UTF-8"));

			collectionData.append(Utils.addLogInfo());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return collectionData.toString();
	}

	private String deleteCollectionData() {
		StringBuffer collectionData = new StringBuffer();

		try {
			collectionData.append(
					"http://api.pricewatch.example/api/user/delete_list_item?");
			// Both values come from CheckCollectingStatus and are appended without URL encoding.
			collectionData.append("&value=" + mCollectionValue);
			collectionData.append("&result_type=" + mCollectionType);

			collectionData.append(Utils.addLogInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return collectionData.toString();
	}

	private void goShare() {
	}


	/**
	 * Copies the normalised resMap fields into a ShareInfo and builds the shared page URL from
	 * spid and store_id plus fixed app, v and prize parameters.
	 */
	private ShareInfo copyMaptoShareInfo() {
		ShareInfo info = new ShareInfo();

		info.setStoreId(resMap.get("store_id"));
		info.setSku(resMap.get("sku"));
		info.setName(resMap.get("name"));
		info.setCashBack(resMap.get("localized_cashback"));
		info.setImageUrl(resMap.get("image_url"));

		info.setSpid(resMap.get("spid"));
		info.setPrice(resMap.get("price"));

		StringBuffer sb = new StringBuffer();
		sb.append("http://www.pricewatch.example/sku?");
		sb.append("spid=" + resMap.get("spid"));
		sb.append("&store_id=" + resMap.get("store_id"));
		sb.append("&app=shop");
		sb.append("&v=t");
		sb.append("&prize=1");
		info.setUrl(sb.toString());
		return info;
	}

	private void goBuy() {
		goShoppingWeb();
	}

	/**
	 * An empty mUrl shows the error toast. Otherwise the buy log is sent first, then
	 * BrowserActivity gets the link, the cashback rate truncated to an int (50.0 becomes 50), the
	 * sku and the cashback type.
	 */
	private void goShoppingWeb() {
		if (mUrl.equals("")) {
			CustomToast.showToast(Constants.StringConst.ERROR_URL);
		} else {
			sendBuyLog();
			Intent buyIntent = new Intent(this, BrowserActivity.class);
			buyIntent.putExtra("url", mUrl);
			buyIntent.putExtra("rate",
					String.valueOf((int) mCashbackRate));
			buyIntent.putExtra("sku", mSkuNum);
			buyIntent.putExtra("cashback_type", cashbackType);
			startActivity(buyIntent);
		}
	}

	/**
	 * Uses a separate map with type buy, so logInfo, with its type item, stays unchanged for the
	 * next view log.
	 */
	private void sendBuyLog() {
		Map<String, String> buyLogInfo = new HashMap<String, String>();
		buyLogInfo.put("spid", resMap.get("spid"));
		buyLogInfo.put("store_id", resMap.get("store_id"));
		buyLogInfo.put("sku", resMap.get("sku"));
		buyLogInfo.put("type", "buy");

		RemoteLog.getSender().setParams(buyLogInfo);
		RemoteLog.getSender().send("http://rc.pricewatch.example/api/log?");
	}

	/**
	 * Adds a SimilarFragment into sku_detail_root and puts the transaction on the back stack, so
	 * Back removes the fragment before it leaves this screen.
	 */
	private void goCompare() {
		SimilarFragment mFragment = new SimilarFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		if (mFragment.isAdded()) {
			transaction.show(mFragment);
		} else {
			transaction.add(R.id.sku_detail_root, mFragment);
		}

		transaction.addToBackStack(null);
		transaction.setCustomAnimations(R.anim.in_anim, R.anim.out_anim, R.anim.enter_anim, R.anim.exit_anim);
		transaction.commit();
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	/**
	 * Shared by every shop card view; each instance just calls goStore.
	 */
	class jumpToStoreListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			goStore();
		}

	}

}
