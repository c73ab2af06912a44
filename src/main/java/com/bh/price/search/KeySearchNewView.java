/*
 * Shows keyword search results inside the host SearchResultsActivity, first sending a non-numeric
 * query on to KeySearchResultsActivity and a numeric one to the compare page. A search-type
 * request (JudgeSearchTypeTask) returns a type and browse ids, which goSearch merges with
 * overrides from the intent to pick one of several search APIs; the base URL it picks is kept in
 * mCurrentApi. GetSearchDataTask fetches a page, parses it on its background thread into mResData
 * and the paging counters, then refreshes the sort bar and adapter on the UI thread. Clicking a
 * sort label resets paging and fetches again from mCurrentApi with a new sort parameter. Network
 * failures and empty results reach the activity as mHandler message codes.
 */
package com.bh.price.search;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priletra.price.R;
import com.bh.price.cache.ImageDownloader;
import com.bh.price.compare.CompareActivity;
import com.bh.price.control.search.SearchLableManager;
import com.bh.price.log.DebugLog;
import com.bh.price.util.ApiUtils;
import com.bh.price.util.LocalUtil;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.SearchUtil;
import com.bh.price.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索结果页面(首页搜索)
 */
public class KeySearchNewView extends LinearLayout {
	private static final String Tag = "KeySearchNewView";

	/**
	 * Page size sent as the limit parameter and used to turn result_count into a page count.
	 */
	private static final int LIMIT = 10;

	private Context mContext = null;
	private SearchResultsActivity mActivity = null;
	private LayoutInflater mInflater = null;
	private ImageDownloader mDownloader = null;
	private LinearLayout.LayoutParams mParams = null;
	private SearchNewAdapter mAdapter = null;
	private List<Map<String, String>> mResData = null;
	private View mSearchLableLayout = null;
	private ListView mSearchList = null;
	private View mListFooter = null;
	private View mListFooterLayout = null;
	private String keyWords = "";
	/**
	 * Search URL without the limit, start, thumbnails, sort and log parameters, so that
	 * SortListener can append fresh paging and sort values to it.
	 */
	private StringBuffer mCurrentApi = null;
	private Intent searchIntent = null;
	private SearchLableManager mLableManager = null;
	private View[] mLablesViews = null;
	private ImageView[] mLablesImgs = null;
	private TextView[] mLablesTexts = null;
	private ImageView[] mLablesSort = null;
	/**
	 * Paging state: mStart is the start offset sent to the server, currentPage counts non-empty
	 * pages parsed, and page is the total page count derived from result_count; SortListener
	 * resets all of them to zero.
	 */
	private int mStart = 0;
	private int currentPage = 0;
	private int page = 0;
	private int apiCount = 1;
	/**
	 * Cleared by the first parsed response, so the sort labels are set up from the server's
	 * search_h block only once.
	 */
	private boolean isFirstIn = true;

	private String mBrowserId;
	private String mSearchType;
	/**
	 * Search zone picked in goSearch; it is passed to the adapter and to the result parser so both
	 * read the rows for the same API.
	 */
	private String mSearchZone;
	private String mUrlFromSku;
	private String searchType;

	public KeySearchNewView(Context context, Intent searchIntent) {
		super(context);
		mContext = context;
		mActivity = (SearchResultsActivity) mContext;
		keyWords = searchIntent.getStringExtra("query");
		DebugLog.d(Tag, "KeySearchNewView");
		// The constructor hands the query to KeySearchResultsActivity (a numeric query goes to the
		// compare page in initData instead) and finishes the host activity before building any
		// views, so the rest of the constructor sets up a view whose activity is already finishing.
		if (!SearchUtil.isNumeric(keyWords)) {
			Intent oIntent = new Intent(mActivity, KeySearchResultsActivity.class);
			oIntent.putExtra("searchValue", keyWords);
			mActivity.startActivity(oIntent);
		}
		mActivity.finish();

		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDownloader = mActivity.getImageDownloader();
		mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mResData = new ArrayList<Map<String, String>>();
		this.searchIntent = searchIntent;
		mLableManager = SearchLableManager.init();
		initViews();
		initData();
	}

	/**
	 * The header must be added to this layout before initSortBar runs, because initSortBar looks
	 * up the sort views with this view's findViewById, which only searches views already attached
	 * as children.
	 */
	private void initViews() {
		mSearchLableLayout = mInflater.inflate(R.layout.search_results_header_lable,
				null);
		mSearchLableLayout.setVisibility(View.GONE);
		addView(mSearchLableLayout, mParams);
		initSortBar();
		mSearchList = (ListView) mInflater.inflate(R.layout.search_results_list_view,
				null);
		// The loading footer stays in the list for good; only its inner layout is shown or hidden
		// around each fetch.
		mListFooter = mInflater.inflate(R.layout.priceoz_list_loading, null);
		mListFooterLayout = mListFooter.findViewById(R.id.priceoz_list_loading_layout);
		mSearchList.setFooterDividersEnabled(true);
		mSearchList.addFooterView(mListFooter);
		mSearchList.setDividerHeight(0);
		addView(mSearchList, mParams);
		// The adapter is built over the same mResData list, so clearing that list in
		// GetSearchDataTask empties the view at once; after a parse mResData is a new list and is
		// handed over again with setData.
		mAdapter = new SearchNewAdapter(mContext, mResData, mDownloader);
		mSearchList.setAdapter(mAdapter);

	}

	/**
	 * Fills four parallel arrays in one index order: 0 complex, 1 price, 2 credit, 3 sales. The
	 * label positions used by SearchLableManager, showLables and SortListener follow that same
	 * index.
	 */
	private void initSortBar() {
		mLablesViews = new View[4];
		mLablesImgs = new ImageView[mLablesViews.length];
		mLablesTexts = new TextView[mLablesViews.length];
		mLablesSort = new ImageView[mLablesViews.length];
		mLablesViews[0] = findViewById(R.id.complex_sort);
		mLablesViews[0].setOnClickListener(new SortListener());
		mLablesViews[1] = findViewById(R.id.price_sort);
		mLablesViews[1].setOnClickListener(new SortListener());
		mLablesViews[2] = findViewById(R.id.credit_sort);
		mLablesViews[2].setOnClickListener(new SortListener());
		mLablesViews[3] = findViewById(R.id.sales_sort);
		mLablesViews[3].setOnClickListener(new SortListener());
		mLablesImgs[0] = (ImageView) findViewById(R.id.complex_search_bg);
		mLablesImgs[1] = (ImageView) findViewById(R.id.price_search_bg);
		mLablesImgs[2] = (ImageView) findViewById(R.id.credit_search_bg);
		mLablesImgs[3] = (ImageView) findViewById(R.id.sales_search_bg);
		mLablesTexts[0] = (TextView) findViewById(R.id.complex_search_title);
		mLablesTexts[1] = (TextView) findViewById(R.id.price_search_title);
		mLablesTexts[2] = (TextView) findViewById(R.id.credit_search_title);
		mLablesTexts[3] = (TextView) findViewById(R.id.sales_search_title);
		mLablesSort[0] = (ImageView) findViewById(R.id.complex_sort_icon);
		mLablesSort[1] = (ImageView) findViewById(R.id.price_sort_icon);
		mLablesSort[2] = (ImageView) findViewById(R.id.credit_sort_icon);
		mLablesSort[3] = (ImageView) findViewById(R.id.sales_sort_icon);
	}

	/**
	 * A numeric query leaves for the compare page; any other query only prepares an empty
	 * mCurrentApi and reads the optional browse and url extras, so goSearch and SortListener need
	 * this branch to have run.
	 */
	private void initData() {

		DebugLog.d(Tag, "query words : " + keyWords);
		Utils.setLastEditWords(keyWords);
		if (SearchUtil.isNumeric(keyWords)) {
			jumpToCompare();
		} else {
			mCurrentApi = new StringBuffer();

			// browse_id and searchType from the intent are later preferred over the values the
			// server returns in goSearch.
			if (searchIntent.hasExtra("browse_id")) {
				mBrowserId = searchIntent.getStringExtra("browse_id");
				mSearchType = searchIntent.getStringExtra("searchType");
			}
			if (searchIntent.hasExtra("url")) {
				mUrlFromSku = searchIntent.getStringExtra("url");
				searchType = searchIntent.getStringExtra("search_zoon");
			}
		}
	}

	/**
	 * Asks the load API which search type applies to the UTF-8 URL-encoded keywords; the answer
	 * goes through JudgeSearchTypeTask to goSearch. If encoding throws, the query parameter is
	 * sent empty.
	 */
	private void judgeSearchType() {
		String convertSearchKey = "";
		try {
			convertSearchKey = URLEncoder.encode(keyWords, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		StringBuffer judgeApi = new StringBuffer();
		judgeApi.append(ApiUtils.getLoadApi());
		judgeApi.append("query=" + convertSearchKey);
		judgeApi.append("&use_new=1");
		judgeApi.append(Utils.addLogInfo());
		JudgeSearchTypeTask judgeTask = new JudgeSearchTypeTask();
		judgeTask.execute(judgeApi.toString());
	}

	/**
	 * Builds the first search URL. A missing "info" object leaves all three values empty, so
	 * without intent overrides the last else branch picks the API by country.
	 */
	private void goSearch(JSONObject result) {
		String searchType = "";
		String browseId = "";
		String guessBroweId = "";
		try {
			JSONObject info = result.getJSONObject("info");
			if (info.has("browse_id")) {
				browseId = info.getString("browse_id");
			}
			if (info.has("guess_browse_id")) {
				guessBroweId = info.getString("guess_browse_id");
			}
			if (info.has("search_type")) {
				searchType = info.getString("search_type");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Intent values win over the server's: a non-empty intent browse id replaces both browseId
		// and the guessed id, so the guessed-id branches below then see the same value.
		if (!(mSearchType == null || mSearchType.equals(""))) {
			searchType = mSearchType;
		}
		if (!(mBrowserId == null || mBrowserId.equals(""))) {
			browseId = mBrowserId;
			guessBroweId = mBrowserId;
		}

		String convertSearchKey = "";
		try {
			convertSearchKey = URLEncoder.encode(keyWords, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		StringBuffer executeUrl = new StringBuffer();
		if (searchType.equals("book")) {
			mSearchZone = "b2c_search";
			executeUrl.append(ApiUtils.getSearchApi());
			executeUrl.append("browse_id=" + browseId);
			executeUrl.append("&query=" + convertSearchKey);
		} else if (searchType.equals("taobao")) {
			mSearchZone = "taobao_search";
			// An exact browse id is sent alone; a guessed one is sent with the query; with
			// neither, the query is sent alone. The "new" branch below follows the same order.
			if (!browseId.equals("")) {
				executeUrl.append(ApiUtils.getTSearchApi());
				executeUrl.append("tbrowse_id=" + browseId);
			} else if (!guessBroweId.equals("")) {
				executeUrl.append(ApiUtils.getTSearchApi());
				executeUrl.append("tbrowse_id=" + guessBroweId);
				executeUrl.append("&query=" + convertSearchKey);
			} else {
				executeUrl.append(ApiUtils.getTSearchApi());
				executeUrl.append("query=" + convertSearchKey);
			}
		} else if (searchType.equals("new")) {
			mSearchZone = "search10";
			if (!browseId.equals("")) {
				executeUrl.append(ApiUtils.getSearch10Api());
				executeUrl.append("browse_id=" + browseId);
			} else if (!guessBroweId.equals("")) {
				executeUrl.append(ApiUtils.getSearch10Api());
				executeUrl.append("browse_id=" + guessBroweId);
				executeUrl.append("&query=" + convertSearchKey);
			} else {
				executeUrl.append(ApiUtils.getSearch10Api());
				executeUrl.append("query=" + convertSearchKey);
			}
		} else {
			// unknown search type: use the default search api for the country
			if (LocalUtil.getDefaultCountryCode().equals("zh-CN")) {
				mSearchZone = "taobao_search";
				executeUrl.append(ApiUtils.getTSearchApi());
				executeUrl.append("query=" + convertSearchKey);
			} else {
				mSearchZone = "b2c_search";
				executeUrl.append(ApiUtils.getSearchApi());
				// This URL starts with "&query=" straight after the API base, unlike the taobao
				// branch above, which starts with "query=".
				executeUrl.append("&query=" + convertSearchKey);
			}

		}

		mAdapter.setType(mSearchZone);
		// The base URL is stored before the paging, sort and log parameters are added, so sort
		// clicks can append their own values.
		mCurrentApi.append(executeUrl.toString());
		executeUrl.append("&limit=" + LIMIT + "&start=" + mStart);
		executeUrl.append("&thumbnails=160");
		executeUrl.append("&sort=" + "relevancerank");
		executeUrl.append(Utils.addLogInfo());
		GetSearchDataTask dTask = new GetSearchDataTask();
		dTask.execute(executeUrl.toString());
	}

	/**
	 * Walks the label list by position and indexes the four label arrays with it, so the manager's
	 * list must not hold more than four entries. Inactive labels are hidden, and only the current
	 * one gets the selected background and text colour.
	 */
	private void showLables() {
		List<Map<String, String>> lableData = mLableManager.getList();
		for (int p = 0; p < lableData.size(); p++) {
			if (lableData.get(p).get("active").equals("y")) {
				mLablesViews[p].setVisibility(View.VISIBLE);
			} else {
				mLablesViews[p].setVisibility(View.GONE);
			}
			if (p == mLableManager.getCurrent()) {
				mLablesImgs[mLableManager.getCurrent()]
						.setImageResource(R.drawable.tabselectimg);
				mLablesTexts[mLableManager.getCurrent()].setTextColor(getResources()
						.getColor(R.color.search_type_selected));
			} else {
				mLablesImgs[p].setImageResource(R.drawable.transparent_drawable);
				mLablesTexts[p].setTextColor(getResources().getColor(
						R.color.search_type_normal));
			}
		}
		mSearchLableLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 筛选结果到list 的map中
	 * 
	 * @param searchResult
	 */
	private void setSearchResult(JSONObject searchResult) {
		// Runs on GetSearchDataTask's background thread. The count is read first, then the sort
		// labels, then the rows, and mResData is then replaced by a new list, not filled in place.
		if (mResData != null) {
			mResData.clear();
		}
		setSearchNumInfo(searchResult);
		setConditionLable(searchResult);
		mResData = getSearchResultInfo(searchResult);
		DebugLog.d(Tag, "seach data size = " + mResData.size());
	}

	/**
	 * 获取当前页返回的商品详情
	 * 
	 * @param jsonObject
	 * @return
	 */
	public List<Map<String, String>> getSearchResultInfo(JSONObject jsonObject) {
		// An empty or missing results array gives an empty list and leaves currentPage unchanged;
		// otherwise currentPage goes up by one and GetSearchResult parses the rows for
		// mSearchZone.
		List<Map<String, String>> resourceList = new ArrayList<Map<String, String>>();
		try {
			JSONArray array = jsonObject.getJSONArray("results");
			if (array.length() <= 0) {
				return resourceList;
			}
			currentPage++;
			resourceList = GetSearchResult.getSearchResultInfo(array, mSearchZone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resourceList;

	}

	/**
	 * 获取分页总数和结果总数
	 * 
	 * @param jsonObject
	 */
	private void setSearchNumInfo(JSONObject jsonObject) {
		// A missing result_count leaves page unchanged, because the JSONException is caught here.
		try {
			String count = jsonObject.getString("result_count");
			// The server can send the text "null"; it is treated as zero results.
			if (count.equals("null")) {
				count = "0";
			}
			int resultCount = Integer.parseInt(count);
			if (resultCount == 0) {
				// Sent from the background thread; mHandler handles it on the looper it was
				// created with, so the activity callback runs there.
				mHandler.sendEmptyMessage(4);
			} else {
				// Ceiling division: for example 25 results give 25 / 10 = 2 with remainder 5, so
				// page becomes 3.
				page = resultCount / LIMIT;
				int remainder = resultCount % LIMIT;
				if (remainder > 0) {
					page++;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setConditionLable(JSONObject jsonObject) {
		if (isFirstIn) {
			isFirstIn = false;
			try {
				// With search_h present, only complex (0) is shown to start with, and each
				// supported sort value turns on its own label: salesrank turns on 3, price turns
				// on 1, and -price turns on 1 and also marks it inverse. Credit (2) is never
				// turned on here.
				if (jsonObject.has("search_h")) {
					mLableManager.setAllVisible(false);
					mLableManager.setVisiblePosition(0);
					JSONObject json = jsonObject.getJSONObject("search_h");
					JSONArray array = json.getJSONArray("is_support");
					for (int i = 0; i < array.length(); i++) {
						String value = array.getJSONObject(i).getString("sort_value");
						if (value.equals("salesrank")) {
							mLableManager.setVisiblePosition(3);
						} else if (value.equals("price")) {
							mLableManager.setVisiblePosition(1);
						} else if (value.equals("-price")) {
							mLableManager.setVisiblePosition(1);
							mLableManager.setInverseposition(1);
						}
					}

					// The default sort picks the current label; a value other than salesrank,
					// price or -price leaves the current position as it was.
					String defaultValue = json.getJSONObject("is_default").getString(
							"sort_value");
					if (defaultValue.equals("salesrank")) {
						mLableManager.setCurrentPosition(3);
					} else if (defaultValue.equals("price")) {
						mLableManager.setCurrentPosition(1);
					} else if (defaultValue.equals("-price")) {
						mLableManager.setCurrentPosition(1);
					}
				} else {
					// Without search_h, position 0 gets an empty sort value and every label is
					// made visible.
					mLableManager.setValuePosition(0, "");
					mLableManager.setAllVisible(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * jump to compare page
	 */
	private void jumpToCompare() {
		Intent intent = new Intent();
		intent.setClass(mActivity, CompareActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("gtin", keyWords);
		intent.putExtra("iscompare", true);
		// Keywords starting with "978" are sent with cat_id "10"; every other numeric query gets
		// "96". CLEAR_TOP and the finish below leave the compare page in place of this screen.
		if (keyWords.startsWith("978")) {
			intent.putExtra("cat_id", "10");
		} else {
			intent.putExtra("cat_id", "96");
		}
		mActivity.startActivity(intent);
		mActivity.finish();
	}

	/**
	 * 排序回调事件
	 * 
	 */
	class SortListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Each sort change starts again from the first page, so the offset and the page
			// counters go back to zero before the URL is built.
			mStart = 0;
			apiCount = 1;
			page = 0;
			currentPage = 0;
			StringBuffer executeBuff = new StringBuffer();
			executeBuff.append(mCurrentApi.toString());
			executeBuff.append("&limit=" + LIMIT + "&start=" + mStart);
			executeBuff.append("&thumbnails=160");
			Map<String, String> item = null;
			switch (v.getId()) {
			case R.id.complex_sort:
				DebugLog.d(Tag, "complex");
				mLableManager.setCurrentPosition(0);
				item = mLableManager.getCurrentItem();
				// The complex label only shows an arrow from its stored flags; unlike the other
				// three labels it never toggles them.
				if (item.get("inverse").equals("y")
						&& item.get("current").equals("1")) {
					mLablesSort[0].setImageResource(R.drawable.down_icon);
				} else if (item.get("inverse").equals("y")
						&& item.get("current").equals("0")) {
					mLablesSort[0].setImageResource(R.drawable.up_icon);
				} else {
					mLablesSort[0]
							.setImageResource(R.drawable.transparent_drawable);
				}

				showLables();
				executeBuff.append("&sort="
						+ mLableManager.getSortValue(0));
				break;
			case R.id.price_sort:
				DebugLog.d(Tag, "price");
				mLableManager.setCurrentPosition(1);
				item = mLableManager.getCurrentItem();
				// The item is read before setCurrentInverse, so the arrow and sort reflect the old
				// flag. For example, with current "1" this click shows the down arrow, sends
				// "&sort=-" plus the sort value and stores "0", and the next click shows the up
				// arrow, sends the sort value without a minus sign and stores "1".
				if (item.get("inverse").equals("y")
						&& item.get("current").equals("1")) {
					mLablesSort[1].setImageResource(R.drawable.down_icon);
					mLableManager.setCurrentInverse(1, "0");
					executeBuff.append("&sort=-"
							+ mLableManager.getSortValue(1));
				} else if (item.get("inverse").equals("y")
						&& item.get("current").equals("0")) {
					mLablesSort[1].setImageResource(R.drawable.up_icon);
					mLableManager.setCurrentInverse(1, "1");
					executeBuff.append("&sort="
							+ mLableManager.getSortValue(1));
				} else {
					mLablesSort[1]
							.setImageResource(R.drawable.transparent_drawable);
					executeBuff.append("&sort="
							+ mLableManager.getSortValue(1));
				}

				showLables();
				break;
			case R.id.credit_sort:
				DebugLog.d(Tag, "credit");
				mLableManager.setCurrentPosition(2);
				item = mLableManager.getCurrentItem();
				if (item.get("inverse").equals("y")
						&& item.get("current").equals("1")) {
					// Credit and sales toggle the flag and arrow the same way as price, but the
					// sort parameter they send never gets a leading minus sign.
					mLablesSort[2].setImageResource(R.drawable.down_icon);
					mLableManager.setCurrentInverse(2, "0");
				} else if (item.get("inverse").equals("y")
						&& item.get("current").equals("0")) {
					mLablesSort[2].setImageResource(R.drawable.up_icon);
					mLableManager.setCurrentInverse(2, "1");
				} else {
					mLablesSort[2]
							.setImageResource(R.drawable.transparent_drawable);
				}

				showLables();
				executeBuff.append("&sort="
						+ mLableManager.getSortValue(2));
				break;
			case R.id.sales_sort:
				DebugLog.d(Tag, "sales");
				mLableManager.setCurrentPosition(3);
				item = mLableManager.getCurrentItem();
				if (item.get("inverse").equals("y")
						&& item.get("current").equals("1")) {
					mLablesSort[3].setImageResource(R.drawable.down_icon);
					mLableManager.setCurrentInverse(3, "0");
				} else if (item.get("inverse").equals("y")
						&& item.get("current").equals("0")) {
					mLablesSort[3].setImageResource(R.drawable.up_icon);
					mLableManager.setCurrentInverse(3, "1");
				} else {
					mLablesSort[3]
							.setImageResource(R.drawable.transparent_drawable);
				}

				showLables();
				executeBuff.append("&sort="
						+ mLableManager.getSortValue(3));
				break;
			}
			executeBuff.append(Utils.addLogInfo());
			GetSearchDataTask dTask = new GetSearchDataTask();
			dTask.execute(executeBuff.toString());
		}

	}

	class GetSearchDataTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// Empties the shared list and shows the loading footer before the request, so old rows
			// are gone while a new sort loads.
			mResData.clear();
			mAdapter.notifyDataSetChanged();
			mListFooterLayout.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			DebugLog.i(Tag, "getdata" + params[0]);

			// Result codes: 2 when the GET returns null, 1 after parsing. Parsing runs here, off
			// the UI thread.
			JSONObject json = NetworkUtil.doGet(params[0]);
			if (json == null) {
				return 2;
			} else {
				setSearchResult(json);
				return 1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On failure the footer stays visible and only the load-failed message is sent.
			if (result.intValue() == 2) {
				mHandler.sendEmptyMessage(2);
			} else {
				// The labels are refreshed first, so the setup from setConditionLable appears
				// along with the first page of rows.
				showLables();
				mAdapter.setData(mResData);
				mListFooterLayout.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
				mAdapter.notifyDataSetChanged();
				super.onPostExecute(result);
			}
		}

	}

	class JudgeSearchTypeTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			DebugLog.d(Tag, "judgeApi: " + params[0]);

			// Both failure paths notify the activity here through mHandler and return the marker
			// "failed", which onPostExecute checks before parsing.
			if (!NetworkUtil.isNetworkAvailable()) {
				mHandler.sendEmptyMessage(3);
				return "failed";
			}

			JSONObject json = NetworkUtil.doGet(params[0]);
			if (json == null) {
				mHandler.sendEmptyMessage(2);
				return "failed";
			} else {
				return json.toString();
			}

		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// The JSON was passed across as a string and is parsed again here, so goSearch
				// runs on the UI thread.
				if (!result.equals("failed")) {
					JSONObject json = new JSONObject(result);
					goSearch(json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}

	}

	// 3: no network, 2: load failed, 4: empty result
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler binds to the looper of the thread that builds this view,
			// which is where the messages sent from the tasks' background methods are handled.
			switch (msg.what) {
			case 3:
				mActivity.dealNetworkUnvailable();
				break;
			case 2:
				mActivity.dealLoadFailed();
				break;
			case 4:
				mActivity.dealSeachEmpty();
				break;
			default:
				super.handleMessage(msg);
			}

		}
	};
}
