/*
 * Shows keyword search results in either a ListView or a waterfall fragment. It first asks a load
 * API which backend suits the keyword. goSearch then sets mSearchZone, stores a base URL in
 * mCurrentApi and fetches the first LIMIT items. A launch with a ready "url" extra skips that
 * detection and fetches through goSearchDirect. Sort-label taps and filter-screen results reset
 * the paging counters and fetch again from offset 0. Scrolling to the end appends further pages
 * through LoadMoreDataTask, and the adapter and the fragment both read the shared mResourceList.
 */
package com.bh.price.search;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priletra.price.R;
import com.bh.price.cache.ImageDownloader;
import com.bh.price.compare.CompareActivity;
import com.bh.price.log.DebugLog;
import com.bh.price.log.RemoteLog;
import com.bh.price.sku.SkuActivity;
import com.bh.price.util.ApiUtils;
import com.bh.price.util.CustomToast;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.Utils;
import com.bh.price.view.LoadingInfoView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the header icons (back, search, filter, switch) and for the network
 * prompt; the sort labels use their own SortLabelClick instances.
 */
public class KeySearchResultsActivity extends FragmentActivity implements
		OnClickListener {
	public static final String TAG = "KeySearchResultsActivity";

	/**
	 * Id passed to removeDialog when the type-judging request returns no result.
	 */
	private static final int DIALOG_TASKING = 1;

	// 淘宝搜索排序方式
	private static final int SORT_COMPLEX = 1;
	/**
	 * These codes, together with SORT_COMPLEX and the bare value 6, are the index given to
	 * taobaoResultSort and the three per-zone sort methods. Index 6 clears every label highlight,
	 * and only the taobao zone maps it to a sort (commissionRate_desc).
	 */
	private static final int SORT_PRICE_ASC = 2;
	private static final int SORT_PRICE_DESC = 3;
	private static final int SORT_CREDIT = 4;
	private static final int SORT_SALES = 5;
	/**
	 * onActivityResult acts only on this request code combined with RESULT_OK.
	 */
	private static final int REQUEST_CODE_FILTER = 1;
	// b2c搜索标签
	private ImageView mComplexSortBgImageView;
	private TextView mComplexSortTextView;
	private ImageView mPriceSortBgImageView;
	/**
	 * Each sort icon shows up_icon or down_icon while its label is selected and no image (resource
	 * 0) otherwise.
	 */
	private ImageView mPriceSortIcon;
	private TextView mPriceSortTextView;
	private ImageView mCreditSortBgImageView;
	private TextView mCreditSortTextView;
	private ImageView mCreditSortIcon;
	private ImageView mSaleSortBgImageView;
	private ImageView mSaleSortIcon;
	private TextView mSaleSorTextView;

	// apk go search
	private String searchType;
	/**
	 * A non-empty value marks a launch with a ready search URL: judgeSearchType then calls
	 * goSearchDirect instead of detecting the type, and initLayout hides the sort bar.
	 */
	private String mUrlFromSku;

	/**
	 * Used as the limit parameter, as the step of mStart for each extra page and as the divisor
	 * when setSearchNumInfo derives the page count.
	 */
	private static final int LIMIT = 12; // 每次搜索需要加载的数量

	private String mSearchKey = ""; // 搜索关键字
	/**
	 * goSearch can also set "search10"; initSortLabel, taobaoResultSort and jumpToProductInfo
	 * branch on this value.
	 */
	private String mSearchZone = ""; // taobao_search表示淘宝搜索, b2c_search表示b2c搜索

	private String mStartPrice = ""; // 最小价格
	private String mEndPrice = ""; // 最大价格
	private JSONArray mBrwoseJsonArray = null; // 品类筛选装载json数组
	/**
	 * Total page count, rounded up from result_count: 30 results with LIMIT 12 give 2 full pages
	 * plus a remainder of 6, so 3. It stays 0 when the count is 0.
	 */
	private int page = 0; // 翻页标记
	/**
	 * Counts result pages that actually held rows; getSearchResultInfo increments it only for a
	 * non-empty results array.
	 */
	private int currentPage = 0;
	/**
	 * Counts pages requested since the last reset, starting at 1 for the first request. The list
	 * scroll listener loads more only when this equals currentPage, so at most one load-more
	 * request from the list is outstanding.
	 */
	private int apiCount = 1; // 请求次数

	private List<Map<String, String>> mResourceList = null; // 搜索结果集合
	/**
	 * Offset sent as start; loadMore adds LIMIT, a failed load-more subtracts it again, and
	 * initLocationInfo sets it back to 0.
	 */
	private int mStart = 0;// 每一次请求API，商品开始的位置
	// The first page is asked by salesrank, so later pages start with the same order.
	private String mSortType = "salesrank"; // 搜索结果排序方式

	private String mTaobaoSearchApi = ""; // 淘宝搜索API
	private String mB2CSearchApi = ""; // B2C搜索API
	/**
	 * Holds the whole search response as a string, passed to the filter screen as filter_factor.
	 * setTypeInfo sets it only when browse facets or sorted_pids exist, so a later response
	 * without them keeps the earlier value; empty means jumpToFilterScreen shows a toast instead.
	 */
	private String mTypeArrayString = ""; // 品类筛选内容

	/**
	 * Returned by the filter screen and sent as the props parameter; also passed back as
	 * filter_selected so the screen can show the current choice.
	 */
	private String mFilterSelected = ""; // 品类筛选选中状态
	/**
	 * Comma-separated key=value pairs from the filter screen; getApiUrl appends each one, except
	 * that a pair containing browse_id replaces the id already in the URL.
	 */
	private String mFilterSelected2 = "";
	private View mCurrentLableView = null;

	private int mTypeNormalColor;
	private int mTypeSelectedColor;
	/**
	 * Any label other than price resets this to true, so the next price tap sorts ascending again.
	 */
	private boolean isPriceAsc = true; // 价格排序标记，true为升序，false为降序

	private ListView mSearchResultList; // 搜索结果列表
	private SearchNewAdapter mSearchListAdapter; // 搜索结果列表适配器
	/**
	 * Set from the server's info.style on the first response only; afterwards the switch icon
	 * toggles it through showListView and showWallfall.
	 */
	private boolean isWaterfall = false; // 是否是瀑布流显示

	/**
	 * Lets only the first response choose list or waterfall, so a later sort or filter keeps the
	 * user's chosen view.
	 */
	private boolean isFristIn = true; // 判断是否第一次进入搜索

	private ImageView mSearchImageView; // 搜索
	private ImageView mFilterImageView; // 筛选
	private ImageView mSwitchImageView; // 切换显示方式

	private TextView mSearchKeyTextView; // 搜索关键字
	private View mFooterView; // ListView底部布局
	/**
	 * Comes with a browse_id extra and, when non-empty, replaces the search_type from the judge
	 * response in goSearch.
	 */
	private String mSearchType;
	/**
	 * Filled from the intent or from the judge response; when non-empty goSearch uses it as both
	 * the browse id and the guessed id, and it is passed on to CompareActivity.
	 */
	private String mBrowserId = ""; // 品类ID

	/**
	 * Created once and re-attached by initFragment after each full result set; removeFragment
	 * detaches it before each re-query.
	 */
	private WaterFallFragment mFallFragment = null;

	private LoadingInfoView mLoadinglayout = null;
	private ImageDownloader mDownloader = null;
	private String mSearchResultNumString = "";
	private String mSearchCannotFilterString = "";

	/**
	 * Empty until goSearch fills it; every sorted, filtered or next-page URL is built from it by
	 * getApiUrl.
	 */
	private StringBuffer mCurrentApi = null;
	/**
	 * Key-value pairs sent through RemoteLog after each GetSearchDataTask; judgeSearchType,
	 * goSearch and setSearchNumInfo add keys, and a later put with the same key overwrites the
	 * earlier value.
	 */
	Map<String, String> searchLogInfo = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageDownloader.initDiskCache(this, "search");
		mDownloader = new ImageDownloader();
		setContentView(R.layout.search_result_new_layout);
		searchLogInfo.clear();
		// The intent extras and cached strings are read before initLayout, because initLayout
		// shows mSearchKey and checks mUrlFromSku; judgeSearchType runs last since it needs the
		// adapter and views.
		getString();
		mSearchKey = getIntent().getStringExtra("searchValue");
		// A browse_id extra brings a category and a search type that override the judge response
		// in goSearch.
		if (getIntent().hasExtra("browse_id")) {
			mBrowserId = getIntent().getStringExtra("browse_id");
			mSearchType = getIntent().getStringExtra("searchType");
		}

		// apk go search
		if (getIntent().hasExtra("url")) {
			// The search_zoon extra decides the zone in goSearchDirect: "taobao" selects
			// taobao_search, any other value b2c_search.
			mUrlFromSku = getIntent().getStringExtra("url");
			searchType = getIntent().getStringExtra("search_zoon");
		}
		mTypeNormalColor = getResources().getColor(R.color.search_type_normal);
		mTypeSelectedColor = getResources()
				.getColor(R.color.search_type_selected);

		// Created here because onPause forwards to it, but it is attached to the container only by
		// initFragment.
		mFallFragment = new WaterFallFragment();
		initLayout();
		judgeSearchType();
	}

	/**
	 * Caches the result-count suffix used in the header and the toast text shown when no filter
	 * data exists.
	 */
	private void getString() {
		Resources res = getResources();
		mSearchResultNumString = res.getString(R.string.search_result_num);
		mSearchCannotFilterString = res.getString(R.string.search_can_not_filter);
	}
	/**
	 * Replaces whatever the container holds with the waterfall fragment. commitAllowingStateLoss
	 * avoids the exception a plain commit throws once the activity state has been saved, which can
	 * happen because this runs from a task callback.
	 */
	private void initFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, mFallFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	private void initLayout() {
		mSearchKeyTextView = (TextView) findViewById(R.id.search_key);
		mSearchKeyTextView.setText(mSearchKey);
		findViewById(R.id.back).setOnClickListener(this);
		mSearchImageView = (ImageView) findViewById(R.id.search_icon);
		mSearchImageView.setOnClickListener(this);
		mFilterImageView = (ImageView) findViewById(R.id.filter_icon);
		mFilterImageView.setOnClickListener(this);
		mSwitchImageView = (ImageView) findViewById(R.id.switch_icon);
		mSwitchImageView.setOnClickListener(this);

		mSearchResultList = (ListView) findViewById(R.id.search_list);
		// The list and the fragment container stay hidden until the first result decides which of
		// them is shown.
		mSearchResultList.setVisibility(View.GONE);
		findViewById(R.id.fragment_container).setVisibility(View.GONE);
		mFooterView = getLayoutInflater().inflate(
				R.layout.ios_listview_footer, null);
		// The footer is added before setAdapter, which older ListView versions require.
		mSearchResultList.addFooterView(mFooterView);
		mFooterView.setVisibility(View.GONE);
		mLoadinglayout = (LoadingInfoView) findViewById(R.id.loading_layout);
		mLoadinglayout.init("加载中...");

		// Direct URL searches never call initSortLabel, so the sort bar is hidden for them.
		if (mUrlFromSku != null && !mUrlFromSku.equals("")) {
			findViewById(R.id.sort_bar_layout).setVisibility(View.GONE);
		}
		mCurrentApi = new StringBuffer();
		mResourceList = new ArrayList<Map<String, String>>();
		// The adapter starts on this empty list; setSearchResult later assigns a new list to
		// mResourceList, and showListView hands it to the adapter with setData.
		mSearchListAdapter = new SearchNewAdapter(this, mResourceList, mDownloader);
		mSearchResultList.setAdapter(mSearchListAdapter);
	}

	/**
	 * 初始化排序标签和根据搜索类型实现标签间的切换(B2C/淘宝/书)
	 * 
	 * @param searchZone
	 */
	private void initSortLabel(String searchZone) {
		// Runs from goSearch each time a search is routed, binding the label views and attaching a
		// fresh SortLabelClick to all four labels.
		mComplexSortTextView = (TextView) findViewById(R.id.complex_search_title);
		mPriceSortTextView = (TextView) findViewById(R.id.price_search_title);
		mCreditSortTextView = (TextView) findViewById(R.id.credit_search_title);
		mSaleSorTextView = (TextView) findViewById(R.id.sales_search_title);

		mComplexSortBgImageView = (ImageView) findViewById(R.id.complex_search_bg);
		// The complex background is set here and cleared again in the else branch; in the
		// b2c/search10 branch the complex label is hidden instead.
		mComplexSortBgImageView.setImageResource(R.drawable.tabselectimg);

		mPriceSortBgImageView = (ImageView) findViewById(R.id.price_search_bg);
		mCreditSortBgImageView = (ImageView) findViewById(R.id.credit_search_bg);
		mSaleSortBgImageView = (ImageView) findViewById(R.id.sales_search_bg);

		mPriceSortIcon = (ImageView) findViewById(R.id.price_sort_icon);
		mCreditSortIcon = (ImageView) findViewById(R.id.credit_sort_icon);
		mSaleSortIcon = (ImageView) findViewById(R.id.sales_sort_icon);

		findViewById(R.id.complex_sort).setOnClickListener(new SortLabelClick());
		findViewById(R.id.price_sort).setOnClickListener(new SortLabelClick());
		findViewById(R.id.credit_sort).setOnClickListener(new SortLabelClick());
		findViewById(R.id.sales_sort).setOnClickListener(new SortLabelClick());
		mCurrentLableView = findViewById(R.id.sales_sort);

		// The b2c and search10 zones hide the credit and complex labels and keep only price and
		// sales. In every zone sales starts selected, matching the salesrank sort of the first
		// page.
		if (mSearchZone.equals("b2c_search")
				|| mSearchZone.equals("search10")) {
			findViewById(R.id.credit_sort).setVisibility(View.GONE);
			findViewById(R.id.complex_sort).setVisibility(View.GONE);
			mSaleSorTextView.setTextColor(mTypeSelectedColor);
			mSaleSortBgImageView.setImageResource(R.drawable.tabselectimg);
			mSaleSortIcon.setImageResource(R.drawable.down_icon);

		} else {
			mComplexSortTextView.setTextColor(mTypeNormalColor);
			mComplexSortBgImageView.setImageResource(0);
			mPriceSortTextView.setTextColor(mTypeNormalColor);
			mPriceSortBgImageView.setImageResource(0);
			mPriceSortIcon.setImageResource(0);
			mCreditSortTextView.setTextColor(mTypeNormalColor);
			mCreditSortBgImageView.setImageResource(0);
			mCreditSortIcon.setImageResource(0);
			mSaleSorTextView.setTextColor(mTypeSelectedColor);
			mSaleSortBgImageView.setImageResource(R.drawable.tabselectimg);
			mSaleSortIcon.setImageResource(R.drawable.down_icon);
		}
	}

	/**
	 * 标签选项切换
	 * 
	 * @param index
	 */
	private void taobaoResultSort(int index) {
		// Updates the label highlight first, then lets the zone's sort method set mSortType and
		// fetch again. For example, two price taps in b2c_search give SORT_PRICE_ASC ("price"),
		// then SORT_PRICE_DESC ("-price").
		switch (index) {
		case SORT_COMPLEX:
			mComplexSortTextView.setTextColor(mTypeSelectedColor);
			mComplexSortBgImageView.setImageResource(R.drawable.tabselectimg);

			mPriceSortTextView.setTextColor(mTypeNormalColor);
			mPriceSortBgImageView.setImageResource(0);
			mPriceSortIcon.setImageResource(0);

			mCreditSortTextView.setTextColor(mTypeNormalColor);
			mCreditSortBgImageView.setImageResource(0);
			mCreditSortIcon.setImageResource(0);

			mSaleSorTextView.setTextColor(mTypeNormalColor);
			mSaleSortBgImageView.setImageResource(0);
			mSaleSortIcon.setImageResource(0);
			break;
		case SORT_PRICE_ASC:
			mComplexSortTextView.setTextColor(mTypeNormalColor);
			mComplexSortBgImageView.setImageResource(0);

			mPriceSortTextView.setTextColor(mTypeSelectedColor);
			mPriceSortBgImageView.setImageResource(R.drawable.tabselectimg);
			mPriceSortIcon.setImageResource(R.drawable.up_icon);

			mCreditSortTextView.setTextColor(mTypeNormalColor);
			mCreditSortBgImageView.setImageResource(0);
			mCreditSortIcon.setImageResource(0);

			mSaleSorTextView.setTextColor(mTypeNormalColor);
			mSaleSortBgImageView.setImageResource(0);
			mSaleSortIcon.setImageResource(0);
			break;
		case SORT_PRICE_DESC:
			mComplexSortTextView.setTextColor(mTypeNormalColor);
			mComplexSortBgImageView.setImageResource(0);

			mPriceSortTextView.setTextColor(mTypeSelectedColor);
			mPriceSortBgImageView.setImageResource(R.drawable.tabselectimg);
			mPriceSortIcon.setImageResource(R.drawable.down_icon);

			mCreditSortTextView.setTextColor(mTypeNormalColor);
			mCreditSortBgImageView.setImageResource(0);
			mCreditSortIcon.setImageResource(0);

			mSaleSorTextView.setTextColor(mTypeNormalColor);
			mSaleSortBgImageView.setImageResource(0);
			mSaleSortIcon.setImageResource(0);
			break;
		case SORT_CREDIT:
			mComplexSortTextView.setTextColor(mTypeNormalColor);
			mComplexSortBgImageView.setImageResource(0);

			mPriceSortTextView.setTextColor(mTypeNormalColor);
			mPriceSortBgImageView.setImageResource(0);
			mPriceSortIcon.setImageResource(0);

			mCreditSortTextView.setTextColor(mTypeSelectedColor);
			mCreditSortBgImageView
					.setImageResource(R.drawable.tabselectimg);
			mCreditSortIcon.setImageResource(R.drawable.down_icon);

			mSaleSorTextView.setTextColor(mTypeNormalColor);
			mSaleSortBgImageView.setImageResource(0);
			mSaleSortIcon.setImageResource(0);
			break;
		case SORT_SALES:
			mComplexSortTextView.setTextColor(mTypeNormalColor);
			mComplexSortBgImageView.setImageResource(0);

			mPriceSortTextView.setTextColor(mTypeNormalColor);
			mPriceSortBgImageView.setImageResource(0);
			mPriceSortIcon.setImageResource(0);

			mCreditSortTextView.setTextColor(mTypeNormalColor);
			mCreditSortBgImageView.setImageResource(0);
			mCreditSortIcon.setImageResource(0);

			mSaleSorTextView.setTextColor(mTypeSelectedColor);
			mSaleSortBgImageView
					.setImageResource(R.drawable.tabselectimg);
			mSaleSortIcon.setImageResource(R.drawable.down_icon);
			break;
		case 6:
			mComplexSortTextView.setTextColor(mTypeNormalColor);
			mComplexSortBgImageView.setImageResource(0);

			mPriceSortTextView.setTextColor(mTypeNormalColor);
			mPriceSortBgImageView.setImageResource(0);
			mPriceSortIcon.setImageResource(0);

			mCreditSortTextView.setTextColor(mTypeNormalColor);
			mCreditSortBgImageView.setImageResource(0);
			mCreditSortIcon.setImageResource(0);

			mSaleSorTextView.setTextColor(mTypeNormalColor);
			mSaleSortBgImageView.setImageResource(0);
			mSaleSortIcon.setImageResource(0);
			break;
		}
		// In b2c_search and search10, credit and index 6 change only the highlight and start no
		// request.
		if (mSearchZone.equals("b2c_search")) {
			sortB2CResult(index);
		} else if (mSearchZone.equals("search10")) {
			sortSearch10Results(index);
		} else {
			sortTaobaoResult(index);
		}
	}

	/** 判断第一次进入搜索是b2c搜索、淘宝搜索还是书搜索 **/
	private void judgeSearchType() {
		// Also the retry target of the network prompt, so a failed launch repeats the same
		// routing.
		String convertSearchKey = "";
		if (mUrlFromSku != null && !mUrlFromSku.equals("")) {
			goSearchDirect();
		} else {
			try {
				// The log keys are filled before the request, so the RemoteLog send after the
				// first search carries them.
				searchLogInfo.put("keyword", mSearchKey);
				searchLogInfo.put("script", "search");
				searchLogInfo.put("type", "search");
				// The keyword is URL-encoded as UTF-8 for the query parameter; the encoded form is
				// also reused by goSearch.
				convertSearchKey = URLEncoder.encode(mSearchKey, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			StringBuffer judgeApi = new StringBuffer();
			judgeApi.append(ApiUtils.getLoadApi());
			judgeApi.append("query=" + convertSearchKey);
			judgeApi.append("&use_new=1");
			judgeApi.append(Utils.addLogInfo());
			// The judge response is handed to goSearch in JudgeSearchTypeTask.onPostExecute.
			JudgeSearchTypeTask judgeTask = new JudgeSearchTypeTask();
			judgeTask.execute(judgeApi.toString());
			System.out.println("Judge search type url is -->> "
					+ judgeApi.toString());
		}
	}

	/**
	 * Fetches the first page from the given URL with limit, start and a 130 thumbnail size; unlike
	 * goSearch it neither fills mCurrentApi nor calls initSortLabel.
	 */
	private void goSearchDirect() {
		if (searchType.equals("taobao")) {
			mSearchZone = "taobao_search";
		} else {
			mSearchZone = "b2c_search";
		}
		StringBuffer executeUrl = new StringBuffer();
		executeUrl.append(mUrlFromSku);
		executeUrl.append("&limit=" + LIMIT + "&start=" + mStart);
		executeUrl.append("&thumbnails=130");
		executeUrl.append(Utils.addLogInfo());
		GetSearchDataTask dTask = new GetSearchDataTask();
		dTask.execute(executeUrl.toString());
	}

	/**
	 * Chooses the zone and base URL from the judge response. The intent's search type and category
	 * id take precedence over the response values.
	 */
	private void goSearch(JSONObject result) {
		String searchType = "";
		String browseId = "";
		String guessBroweId = "";
		try {
			// If info is missing, the caught exception leaves all three values empty, which leads
			// to the default taobao branch unless the intent gave a type.
			JSONObject info = result.getJSONObject("info");
			if (info.has("browse_id")) {
				browseId = info.getString("browse_id");
				mBrowserId = browseId;
			}
			if (info.has("guess_browse_id")) {
				guessBroweId = info.getString("guess_browse_id");
			}
			if (info.has("search_type")) {
				searchType = info.getString("search_type");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// 代表是品类切换进入搜索
		if (mSearchType != null && !mSearchType.equals("")) {
			searchType = mSearchType;
		}

		// Because a response browse_id was copied into mBrowserId above, it wins over
		// guess_browse_id. Example: browse_id absent and guess "55" with no intent id, so the
		// taobao branch sends tbrowse_id=55 plus the query.
		if (mBrowserId != null && !mBrowserId.equals("")) {
			browseId = mBrowserId;
			guessBroweId = mBrowserId;
		}

		String convertSearchKey = "";
		try {
			convertSearchKey = URLEncoder.encode(mSearchKey, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		StringBuffer executeUrl = new StringBuffer();
		DebugLog.d(TAG, result.toString());
		// book goes to b2c_search with both id and query; taobao and new use the id alone, else
		// the guessed id with the query, else the query alone; any other type falls back to a
		// taobao query.
		if (searchType.equals("book")) {
			mSearchZone = "b2c_search";
			executeUrl.append(ApiUtils.getSearchApi());
			executeUrl.append("browse_id=" + browseId);
			executeUrl.append("&query=" + convertSearchKey);
			searchLogInfo.put("browse_id", browseId);
		} else if (searchType.equals("taobao")) {
			mSearchZone = "taobao_search";
			if (!browseId.equals("")) {
				executeUrl.append(ApiUtils.getTSearchApi());
				executeUrl.append("tbrowse_id=" + browseId);
				searchLogInfo.put("tbrowse_id", browseId);
			} else if (!guessBroweId.equals("")) {
				executeUrl.append(ApiUtils.getTSearchApi());
				executeUrl.append("tbrowse_id=" + guessBroweId);
				executeUrl.append("&query=" + convertSearchKey);
				searchLogInfo.put("tbrowse_id", guessBroweId);
			} else {
				executeUrl.append(ApiUtils.getTSearchApi());
				executeUrl.append("query=" + convertSearchKey);
			}
		} else if (searchType.equals("new")) {
			mSearchZone = "search10";
			if (!browseId.equals("")) {
				executeUrl.append(ApiUtils.getSearch10Api());
				executeUrl.append("browse_id=" + browseId);
				searchLogInfo.put("browse_id", browseId);
			} else if (!guessBroweId.equals("")) {
				executeUrl.append(ApiUtils.getSearch10Api());
				executeUrl.append("browse_id=" + guessBroweId);
				executeUrl.append("&query=" + convertSearchKey);
				searchLogInfo.put("browse_id", guessBroweId);
			} else {
				executeUrl.append(ApiUtils.getSearch10Api());
				executeUrl.append("query=" + convertSearchKey);
			}
		} else {
			mSearchZone = "taobao_search";
			executeUrl.append(ApiUtils.getTSearchApi());
			executeUrl.append("&query=" + convertSearchKey);
		}
		// The adapter learns the zone before rows arrive, as GetSearchResult builds rows per zone.
		mSearchListAdapter.setType(mSearchZone);
		// mCurrentApi holds only the base URL with its query and browse parts. Sort, paging, price
		// and filter parameters are added per request in getApiUrl. A retry sets it again.
		mCurrentApi.setLength(0);
		mCurrentApi.append(executeUrl.toString());
		// Labels are set up before the request, so the highlighted sales label matches the
		// salesrank sort of this first page.
		initSortLabel(mSearchZone);
		// mStart is still 0 here, so this is always the first page.
		executeUrl.append("&limit=" + LIMIT + "&start=" + mStart);
		executeUrl.append("&thumbnails=160");
		executeUrl.append("&sort=salesrank");
		executeUrl.append(Utils.addLogInfo());
		GetSearchDataTask dTask = new GetSearchDataTask();
		DebugLog.d(TAG, "search: " + executeUrl.toString());
		dTask.execute(executeUrl.toString());
	}

	private void executeSearchTask() {
		String apiUrl = getApiUrl(mSortType);
		GetSearchDataTask dTask = new GetSearchDataTask();
		dTask.execute(apiUrl);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Forwards the pause to the waterfall fragment before the activity's own onPause.
		mFallFragment.onPause();
		super.onPause();
	}

	// 搜索API的拼接
	private String getApiUrl(String sort) {
		// Appends, in order: price range, filter pairs, props, sort, thumbnails, paging and log
		// info to the base URL. Example: base "…browse_id=12&query=tv" with mFilterSelected2
		// "browse_id=34,brand=5" becomes "…browse_id=34&query=tv&brand=5", then the sort and the
		// rest.
		StringBuffer apiUrl = new StringBuffer();
		apiUrl.append(mCurrentApi.toString());
		if (mStartPrice != null && !mStartPrice.equals("")) {
			apiUrl.append("&start_price=");
			apiUrl.append(mStartPrice);
		}
		if (mEndPrice != null && !mEndPrice.equals("")) {
			apiUrl.append("&end_price=");
			apiUrl.append(mEndPrice);
		}
		if (!mFilterSelected2.equals("")) {
			String[] filterArray = mFilterSelected2.split(",");
			for (int i = 0, length = filterArray.length; i < length; i++) {
				// contains also matches tbrowse_id pairs, and getBrowserId finds either key, so
				// the whole pair in the URL is swapped for the filter's pair.
				if (filterArray[i].contains("browse_id")) {
					if (getBrowserId(apiUrl.toString()).equals("")) {
						apiUrl.append("&" + filterArray[i]);
					} else {
						String url = apiUrl.toString();
						url = url.replace(getBrowserId(url), filterArray[i]);
						apiUrl.delete(0, apiUrl.length());
						apiUrl.append(url);
					}
				} else {// 不是品类筛选条件时，做拼接
					apiUrl.append("&" + filterArray[i]);
				}
			}
		}
		if (!mFilterSelected.equals("")) { // 属性筛选条件
			apiUrl.append("&props=" + mFilterSelected);
		}
		if (!sort.equals("")) {
			apiUrl.append("&sort=" + sort);
		} else {
			// An empty sort, set by the complex label, is sent as relevancerank.
			apiUrl.append("&sort=relevancerank");
		}
		apiUrl.append("&thumbnails=160");
		// Paging uses the current mStart, so callers must set it before building the URL (loadMore
		// adds LIMIT, excuteSort resets it to 0).
		apiUrl.append("&limit=" + LIMIT + "&start=" + mStart);
		apiUrl.append(Utils.addLogInfo());

		return apiUrl.toString();
	}
	
	private String getBrowserId(String url) {
		// The match includes the "browse_id=" or "tbrowse_id=" prefix, for example
		// "browse_id=123". The replace call in getApiUrl relies on this, since it swaps the whole
		// key=value pair.
		Pattern pattern = Pattern.compile("t?browse_id=[0-9]{1,8}");
		// Only the first match is returned, or an empty string when the URL carries no id.
		Matcher matcher = pattern.matcher(url);
		String browseId = "";
		if (matcher.find()) {
			browseId = matcher.group();
			browseId = browseId.substring(0, browseId.length());
		}
		return browseId;
	}

	private void setSortLableClickUnable() {
		// Called as each full search starts and undone when it ends, so a second sort tap cannot
		// start a request while one is running.
		findViewById(R.id.complex_sort).setClickable(false);
		findViewById(R.id.price_sort).setClickable(false);
		findViewById(R.id.credit_sort).setClickable(false);
		findViewById(R.id.sales_sort).setClickable(false);
	}

	private void setSortLableClickAble() {
		findViewById(R.id.complex_sort).setClickable(true);
		findViewById(R.id.price_sort).setClickable(true);
		findViewById(R.id.credit_sort).setClickable(true);
		findViewById(R.id.sales_sort).setClickable(true);
	}

	/***************************************************************************
	 * 数据处理方法区---------------------------------------------------------------------------------
	 * 
	 **/

	public void setSearchResult(JSONObject searchResult) {
		// The previous list is cleared before a new one is assigned, since the adapter may still
		// point at it.
		if (mResourceList != null) {
			mResourceList.clear();
		}
		// 第一次进入搜索
		if (isFristIn) {
			setViewStyle(searchResult);
		}
		isFristIn = false;
		// The count is parsed before the rows, so page is known before getSearchResultInfo raises
		// currentPage from 0 to 1.
		setSearchNumInfo(searchResult);
		setTypeInfo(searchResult);
		mResourceList = getSearchResultInfo(searchResult);
		// The waterfall fragment is re-attached for every full result set, including sort and
		// filter re-queries after removeFragment.
		initFragment();
		if (isWaterfall) {
			mSwitchImageView.setImageResource(R.drawable.switch_show_waterfall);
			showWallfall();
		} else {
			mSwitchImageView.setImageResource(R.drawable.switch_show_list);
			showListView();
		}
	}

	private void setSearchNumInfo(JSONObject jsonObject) {
		try {
			// getString turns a JSON null into the text "null", which is treated as 0 here.
			String count = jsonObject.getString("result_count");

			if (count.equals("null")) {
				count = "0";
			}

			// The footer is shown only when there is more than one page, for example 13 results
			// with LIMIT 12.
			if (count != null && Integer.parseInt(count) > LIMIT) {
				mFooterView.setVisibility(View.VISIBLE);
			} else {
				mFooterView.setVisibility(View.GONE);
			}
			StringBuffer searchResult = new StringBuffer();
			searchResult.append(new StringBuilder().append('"')
					.append(mSearchKey).append('"').toString());
			if (Integer.parseInt(count) > 0) {
				searchResult.append("(" + count + mSearchResultNumString + ")");
				// Rounds up: 25 results give 25 / 12 = 2 with remainder 1, so page becomes 3.
				page = Integer.parseInt(count) / LIMIT;
				int remainder = Integer.parseInt(count) % LIMIT;
				if (remainder > 0) {
					page++;
				}
				searchLogInfo.put("result_count", count);
			} else {
				((LinearLayout) findViewById(R.id.no_result_layout))
						.setVisibility(View.VISIBLE);
				mSearchResultList.setVisibility(View.GONE);
				mFallFragment.setFooterViewVisible(View.GONE);
			}
			mSearchKeyTextView.setText(searchResult.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setViewStyle(JSONObject json) {
		try {
			// Any style other than "list" selects the waterfall; an info object without a style
			// throws and keeps the previous value.
			String style = "list";
			if (json.has("info")) {
				style = json.getJSONObject("info").getString("style");
			}
			isWaterfall = !style.equals("list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showListView() {
		isWaterfall = false;
		findViewById(R.id.fragment_container).setVisibility(View.GONE);
		// An empty list shows the no-result layout instead; otherwise the adapter gets the new
		// list and zone, and the listeners are set again.
		if (mResourceList == null || mResourceList.size() == 0) {
			mSearchResultList.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.no_result_layout))
					.setVisibility(View.VISIBLE);
		} else {
			mSearchResultList.setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.no_result_layout)).setVisibility(View.GONE);
			mSearchListAdapter.setData(mResourceList);
			mSearchListAdapter.setType(mSearchZone);
			mSearchListAdapter.notifyDataSetChanged();
			mSearchResultList.setOnItemClickListener(new SearchItemClick());
			mSearchResultList.setOnScrollListener(new SearchListScroll());
		}
	}

	/** 品类筛选信息 **/
	private void setTypeInfo(JSONObject typeInfo) {
		// Cleared first so a response without facets does not keep the old category array.
		mBrwoseJsonArray = null;
		if (typeInfo.has("facet")) {
			JSONObject facet = null;
			try {
				facet = typeInfo.getJSONObject("facet"); // facet属性存储品类列表等信息
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (facet.has("browse")) {
				try {
					mBrwoseJsonArray = facet.getJSONArray("browse");
				} catch (JSONException e) {
					// The browse facet can also be an object holding its list under results, so
					// that form is tried when the array read fails.
					try {
						mBrwoseJsonArray = facet.getJSONObject("browse")
								.getJSONArray("results");
					} catch (JSONException e1) {
						e.printStackTrace();
					}
					e.printStackTrace();
				}
			}
		}

		int length = 0;
		if (typeInfo.has("sorted_pids")) {
			try {
				JSONArray sortPid = typeInfo.getJSONArray("sorted_pids");
				length = sortPid.length();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The whole response is stored, not just the facet, since the filter screen receives it as
		// filter_factor.
		if (mBrwoseJsonArray != null || length > 0) {
			mTypeArrayString = typeInfo.toString();
		}
	}

	/**
	 * Used by list clicks; rows that need comparison open CompareActivity with the keyword,
	 * category and gtin, others open SkuActivity.
	 */
	public void jumpToCommodityInfo(int position) {
		if (needCompare(position)) {
			Intent compareIntent = new Intent(getApplicationContext(),
					CompareActivity.class);
			compareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			compareIntent.putExtra("iscompare", true);
			compareIntent.putExtra("api_url", mResourceList.get(position).get("api_url"));
			compareIntent.putExtra("keyword", mSearchKey);
			compareIntent.putExtra("browse_id", mBrowserId);
			compareIntent.putExtra("gtin", mResourceList.get(position).get("gtin"));
			startActivity(compareIntent);
		} else {
			Intent skuIntent = new Intent(getApplicationContext(),
					SkuActivity.class);
			skuIntent.putExtra("api_url", mResourceList.get(position).get("api_url"));
			startActivity(skuIntent);
		}
	}

	private boolean needCompare(int location) {
		String prod = mResourceList.get(location).get("script");
		String gtin = mResourceList.get(location).get("gtin");
		// True only for a "prod" script with a non-empty gtin; a "prod" row with gtin "" opens
		// SkuActivity.
		return (prod != null && prod.equals("prod")) ? (gtin != null
				&& !gtin.equals("") ) : false;
	}

	/**
	 * Takes the row map itself; in b2c_search any "prod" row opens CompareActivity without a gtin
	 * check, and every other zone opens SkuActivity.
	 */
	public void jumpToProductInfo(Map<String, String> item) {
		if (mSearchZone.equals("b2c_search")) {
			if (item.get("script").equals("prod")) {
				Intent compareIntent = new Intent(getApplicationContext(),
						CompareActivity.class);
				compareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				compareIntent.putExtra("iscompare", true);
				compareIntent.putExtra("api_url", item.get("api_url"));
				startActivity(compareIntent);
			} else {
				Intent skuIntent = new Intent(getApplicationContext(),
						SkuActivity.class);
				skuIntent.putExtra("api_url", item.get("api_url"));
				startActivity(skuIntent);
			}
		} else {
			Intent skuIntent = new Intent(getApplicationContext(),
					SkuActivity.class);
			skuIntent.putExtra("api_url", item.get("api_url"));
			startActivity(skuIntent);
		}
	}

	/***************************************************************************
	 * 加载更多数据
	 */

	public void loadMore() {
		// Nothing is asked past the last page (the list checks this before calling; the waterfall
		// does not).
		if (page <= currentPage) {
			return;
		}
		LoadMoreDataTask dTask1 = new LoadMoreDataTask();
		// Offset and request count move before the URL is built. After the first page: mStart 0
		// becomes 12 and apiCount becomes 2, and a non-empty reply raises currentPage to 2.
		mStart = mStart + LIMIT;
		apiCount = apiCount + 1;
		dTask1.execute(getApiUrl(mSortType));
	}

	public void getMoreData(JSONObject jsonObject) {
		// New rows are appended to the shared list, so the waterfall sees them through
		// getDataForWaterFall.
		List<Map<String, String>> resourceList = new ArrayList<Map<String, String>>();
		resourceList = getSearchResultInfo(jsonObject);
		int length = resourceList.size();
		for (int i = 0; i < length; i++) {
			mResourceList.add(resourceList.get(i));
		}
		// Hides the list footer once the last counted page has arrived.
		if (mFooterView != null && page <= currentPage) {
			mFooterView.setVisibility(View.GONE);
		}
		// Only the list adapter is notified here; the waterfall is told by loadCompleted in
		// LoadMoreDataTask.
		if (!isWaterfall) {
			mSearchListAdapter.notifyDataSetChanged();
		}
	}

	/***************************************************************************
	 * 搜索结果处理
	 */

	public List<Map<String, String>> getSearchResultInfo(JSONObject jsonObject) {
		List<Map<String, String>> resourceList = new ArrayList<Map<String, String>>();
		try {
			// A missing results array is caught and yields an empty list; an empty array returns
			// before currentPage is raised.
			JSONArray array = jsonObject.getJSONArray("results");
			if (array.length() <= 0) {
				return resourceList;
			}
			currentPage++;
			// Row maps are built per zone by GetSearchResult, so mSearchZone must be set before
			// any response is parsed.
			resourceList = GetSearchResult.getSearchResultInfo(array,
					mSearchZone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resourceList;
	}

	/***************************************************************************
	 * 筛选方法区
	 */

	private void jumpToFilterScreen() {
		// Filtering is offered only after a response with browse facets or sorted_pids has filled
		// mTypeArrayString.
		if (mTypeArrayString == null || mTypeArrayString.equals("")) {
			CustomToast.showToast(mSearchCannotFilterString);
		} else {
			Intent filterIntent = new Intent(this, SearchFilterActivity.class);
			filterIntent.putExtra("filter_factor", mTypeArrayString);
			filterIntent.putExtra("filter_selected", mFilterSelected);
			filterIntent.putExtra("search_key", mSearchKey);
			filterIntent.putExtra("search_zone", mSearchZone);
			startActivityForResult(filterIntent, REQUEST_CODE_FILTER);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled filter screen or one without extras leaves the current results untouched.
		if (requestCode == REQUEST_CODE_FILTER && resultCode == RESULT_OK) {
			if (data != null) {
				String filterString = data.getStringExtra("filter_string");
				String filter2String = data.getStringExtra("filter_string2");
				// Either string being non-null is enough to store both and fetch again from the
				// first page with the current sort.
				if (filterString != null || filter2String != null) {
					mFilterSelected = filterString;
					mFilterSelected2 = filter2String;
					excuteSort();
				}
			}
		}
	}

	/**
	 * Appends the next page. The fragment's footer shows while it runs, and loadCompleted is
	 * called whether the request worked or not.
	 */
	class LoadMoreDataTask extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {
			mFallFragment.setFooterViewVisible(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// A null return from doGet is taken as a failed request in onPostExecute.
			DebugLog.d(TAG, "more : " + params[0]);
			return NetworkUtil.doGet(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			mFallFragment.setFooterViewVisible(View.GONE);
			if (result != null) {
				getMoreData(result);
			} else {
				// The page did not arrive: step back, so the next scroll asks for it again.
				mStart = mStart - LIMIT;
				apiCount = apiCount - 1;
			}
			mFallFragment.loadCompleted();
			super.onPostExecute(result);
		}

	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Mirrors showListView: an empty list shows the no-result layout, otherwise the fragment
	 * container is shown and the list hidden.
	 */
	private void showWallfall() {
		isWaterfall = true;
		mSearchResultList.setVisibility(View.GONE);
		if (mResourceList == null || mResourceList.size() == 0) {
			((LinearLayout) findViewById(R.id.no_result_layout))
					.setVisibility(View.VISIBLE);
			findViewById(R.id.fragment_container).setVisibility(View.GONE);
		} else {
			((LinearLayout) findViewById(R.id.no_result_layout))
					.setVisibility(View.GONE);
			findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
			findViewById(R.id.search_list).setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the live list rather than a copy, so rows appended by getMoreData reach the
	 * fragment.
	 */
	public List<Map<String, String>> getDataForWaterFall() {
		return mResourceList;
	}

	public ImageDownloader getDownloader() {
		return mDownloader;
	}
	
	/********************* 搜索相关处理方法 **********************/
	
	class JudgeSearchTypeTask extends AsyncTask<String, Integer, JSONObject> {

		/**
		 * Shows the loading layout; it is hidden again only by GetSearchDataTask, which goSearch
		 * starts on success.
		 */
		@Override
		protected void onPreExecute() {
			mLoadinglayout.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return NetworkUtil.doGet(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Without a response the content is replaced by the network prompt, whose click
			// repeats judgeSearchType through onClick.
			if (result == null) {
				removeDialog(DIALOG_TASKING);
				findViewById(R.id.content_body).setVisibility(View.GONE);
				findViewById(R.id.network_prompt).setVisibility(View.VISIBLE);
				findViewById(R.id.network_prompt).setOnClickListener(
						KeySearchResultsActivity.this);
			} else {
				findViewById(R.id.content_body).setVisibility(View.VISIBLE);
				findViewById(R.id.network_prompt).setVisibility(View.GONE);
				goSearch(result);
			}
			super.onPostExecute(result);
		}

	}

	class GetSearchDataTask extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {
			// Sort labels stay disabled until onPostExecute, which re-enables them whether the
			// request worked or not.
			setSortLableClickUnable();
			mLoadinglayout.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			System.out.println("Get search data url is -->> " + params[0]);
			return NetworkUtil.doGet(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result == null) {
				findViewById(R.id.content_body).setVisibility(View.GONE);
				findViewById(R.id.network_prompt).setVisibility(View.VISIBLE);
				findViewById(R.id.network_prompt).setOnClickListener(
						KeySearchResultsActivity.this);
			} else {
				findViewById(R.id.content_body).setVisibility(View.VISIBLE);
				findViewById(R.id.network_prompt).setVisibility(View.GONE);
				setSearchResult(result);
			}
			mLoadinglayout.setVisibility(View.GONE);
			setSortLableClickAble();
			// The search log is sent after every full search, including failed ones, with whatever
			// keys have been collected so far.
			RemoteLog.getSender().setParams(searchLogInfo);
			RemoteLog.getSender().send("http://rc.log.example/api/log?");
			super.onPostExecute(result);
		}
	}

	/**
	 * Positions come from the ListView, where the footer sits right after the last data row.
	 */
	class SearchItemClick implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// the footer follows the data
			if (position < mResourceList.size()) {
				jumpToCommodityInfo(position);
			}
		}
	}

	/** ListView滚动方法处理 **/

	class SearchListScroll implements OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads only while pages remain, no load is outstanding and the last row is visible.
			// Example: 30 results give page 3; after the first page currentPage and apiCount are
			// 1, so reaching the footer (position count - 1) calls loadMore; the next page makes
			// both 2; after the third, page <= currentPage stops further loads.
			if (page > currentPage) {
				if (apiCount == currentPage) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						loadMore();
					}
				}
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

	}
	
	class SortLabelClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.complex_sort:
					isPriceAsc = true;
					taobaoResultSort(SORT_COMPLEX);
					break;
				case R.id.price_sort:
					// Price taps alternate between ascending and descending, starting ascending
					// after any other label.
					if (isPriceAsc) {
						taobaoResultSort(SORT_PRICE_ASC);
						isPriceAsc = false;
					} else {
						taobaoResultSort(SORT_PRICE_DESC);
						isPriceAsc = true;
					}
					break;
				case R.id.credit_sort:
					taobaoResultSort(SORT_CREDIT);
					isPriceAsc = true;
					break;
				case R.id.sales_sort:
					taobaoResultSort(SORT_SALES);
					isPriceAsc = true;
					break;
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.switch_icon:
			if (isWaterfall) {
				mSwitchImageView.setImageResource(R.drawable.switch_show_list);
				showListView();
			} else {
				mSwitchImageView
						.setImageResource(R.drawable.switch_show_waterfall);
				showWallfall();
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.filter_icon:
			jumpToFilterScreen();
			break;
		// The search icon, like back, just closes this screen.
		case R.id.search_icon:
			finish();
			break;
		// Retries from the start: a direct URL search goes through goSearchDirect again, any other
		// one through the type request.
		case R.id.network_prompt:
			judgeSearchType();
			break;
		}
	}
	private void excuteSort() {
		// Paging is reset before the URL is built, because getApiUrl embeds mStart; the new result
		// then replaces the whole list in setSearchResult.
		initLocationInfo();
		String apiUrl = getApiUrl(mSortType);
		removeFragment();
		GetSearchDataTask getSearchDataTask = new GetSearchDataTask();
		getSearchDataTask.execute(apiUrl);
	}
	/**
	 * replace first leaves only mFallFragment in the container and remove then takes it out, so
	 * the container ends up empty until initFragment runs again.
	 */
	private void removeFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, mFallFragment);
		fragmentTransaction.remove(mFallFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}
	private void initLocationInfo() {
		// Returns to the first-page state; apiCount is 1 because it counts the request about to be
		// sent.
		mStart = 0;
		page = 0;
		currentPage = 0;
		apiCount = 1;
	}

	// 淘宝搜索排序
	private void sortTaobaoResult(int index) {
		// Maps taobao indices to sort keys, each followed by a fresh first-page query; index 6
		// sorts by commissionRate_desc.
		switch (index) {
		case SORT_COMPLEX:
			mSortType = "";
			excuteSort();
			break;
		case SORT_PRICE_ASC:
			mSortType = "price_asc";
			excuteSort();
			break;
		case SORT_PRICE_DESC:
			mSortType = "price_desc";
			excuteSort();
			break;
		case SORT_CREDIT:
			mSortType = "credit_desc";
			excuteSort();
			break;
		case SORT_SALES:
			mSortType = "commissionNum_desc";
			excuteSort();
			break;
		case 6:
			mSortType = "commissionRate_desc";
			excuteSort();
			break;
		}
	}

	// B2C搜索排序
	private void sortB2CResult(int index) {
		// Credit and index 6 do nothing, so the previous mSortType and results stay; the other
		// indices use price, -price, salesrank or empty.
		switch (index) {

		case SORT_COMPLEX:
			mSortType = "";
			excuteSort();
			break;
		case SORT_PRICE_ASC:
			mSortType = "price";
			excuteSort();
			break;
		case SORT_PRICE_DESC:
			mSortType = "-price";
			excuteSort();
			break;
		case SORT_CREDIT:
			break;
		case SORT_SALES:
			mSortType = "salesrank";
			excuteSort();
			break;
		case 6:
			break;
		}
	}

	private void sortSearch10Results(int index) {
		DebugLog.d(TAG, "sort seach10====");
		// Same mapping as sortB2CResult, so both zones send identical sort keys.
		switch (index) {

		case SORT_COMPLEX:
			mSortType = "";
			excuteSort();
			break;
		case SORT_PRICE_ASC:
			mSortType = "price";
			excuteSort();
			break;
		case SORT_PRICE_DESC:
			mSortType = "-price";
			excuteSort();
			break;
		case SORT_CREDIT:
			break;
		case SORT_SALES:
			mSortType = "salesrank";
			excuteSort();
			break;
		case 6:
			break;
		}
	}
}
