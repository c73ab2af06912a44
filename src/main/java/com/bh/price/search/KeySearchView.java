/*
 * Shows keyword search results as a paged list with a store-category spinner header. A purely
 * numeric query is instead handed straight to the compare screen, and the activity closes. For
 * other queries, a first request to the load API decides the search zone. goSearch then builds the
 * endpoint URL and fetches the first page, and scrolling to the list's end fetches further pages
 * from the saved base URL. The async tasks update the shared data and categoryData lists, the
 * paging counters and the footer, and failures reach the activity through mHandler.
 */
package com.bh.price.search;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.priletra.price.R;
import com.bh.price.compare.CompareActivity;
import com.bh.price.log.DebugLog;
import com.bh.price.sku.SkuActivity;
import com.bh.price.util.ApiUtils;
import com.bh.price.util.LocalUtil;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.SearchUtil;
import com.bh.price.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search results view. Numeric queries (barcodes) are forwarded to the
 * compare screen instead.
 */
public class KeySearchView extends LinearLayout {

	/**
	 * Log tag used by every DebugLog call in this view.
	 */
	private static final String Tag = "KeySearchView";

	/**
	 * The context cast to SearchResultsActivity, so this view must be created by that activity or
	 * the cast throws ClassCastException.
	 */
	private SearchResultsActivity mActivity = null;
	private Context mContext = null;

	/**
	 * Reused layout params: WRAP_CONTENT height for the keyword bar, then replaced in onInFlate by
	 * FILL_PARENT for the list and by a new WRAP_CONTENT set for the spinner.
	 */
	private LinearLayout.LayoutParams params = null;
	// search key words view
	private View mKeyLayoutView = null;
	private TextView mKeysText = null;
	// search results list view
	private ListView mListView = null;
	private View mListHeader = null;
	private View mListFooter = null;
	private View mListFooterLayout = null;
	private Spinner mSpinner = null;
	/**
	 * The raw query from the intent's "query" extra; it stays unencoded and is URL-encoded
	 * separately for each request.
	 */
	private String keyWords = "";
	private Intent searchIntent = null;

	/**
	 * Base search URL without limit, start or log parameters, filled once in goSearch so loadMore
	 * can append a new start offset to it.
	 */
	private StringBuffer mCurrentApi = null;
	private SearchAdapter mAdapter = null;
	private SearchCategoryAdapter mCategoryAdapter = null;
	/**
	 * Rows shown by the list; setSearchResult replaces this reference with a new list, which is
	 * why the adapter is handed it again through setData.
	 */
	private List<Map<String, String>> data = null;
	/**
	 * Spinner entries as maps with "name" and "value"; the first is the default entry, later ones
	 * come from the response facet, and the spinner adapter reads this same list.
	 */
	private List<Map<String, String>> categoryData = null;
	private LayoutInflater mInflater = null;
	private static final int LIMIT = 10;
	/**
	 * Offset of the next page to request; loadMore raises it by LIMIT and a failed page lowers it
	 * back.
	 */
	private int mStart = 0;
	/**
	 * Count of responses parsed that carried at least one result.
	 */
	private int currentPage = 0;
	/**
	 * Total pages the server reports, i.e. result_count divided by LIMIT, rounded up.
	 */
	private int page = 0;
	/**
	 * Count of page requests issued; it equals currentPage only when no load-more request is still
	 * pending.
	 */
	private int apiCount = 1;
	private static final int MAX_PAGES = 10;

	/**
	 * Zone chosen in goSearch ("b2c_search", "taobao_search" or "search10"); it sets the adapter's
	 * row type and decides where a click leads.
	 */
	private String mSearchZone;

	private String mBrowserId;
	private String mSearchType;
	private String mUrlFromSku;
	private String searchType;

	/**
	 * Main constructor; the intent must carry the "query" extra, because init reads it at once.
	 */
	public KeySearchView(Context context, Intent intent) {
		super(context);
		mContext = context;
		mActivity = (SearchResultsActivity) mContext;
		data = new ArrayList<Map<String, String>>();
		categoryData = new ArrayList<Map<String, String>>();
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		searchIntent = intent;
		init();
	}

	public KeySearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mActivity = (SearchResultsActivity) mContext;
		data = new ArrayList<Map<String, String>>();
		categoryData = new ArrayList<Map<String, String>>();
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		searchIntent = null;
		init();
	}

	/**
	 * Resets view state, then either leaves for the compare screen or builds the layout and starts
	 * the two-step search; the list and category entries must exist before show starts the network
	 * work.
	 */
	private void init() {
		data.clear();
		categoryData.clear();
		mSpinner = null;
		mAdapter = null;
		mCategoryAdapter = null;
		mListFooter = null;
		mListHeader = null;
		mListView = null;
		keyWords = searchIntent.getStringExtra("query");
		Utils.setLastEditWords(keyWords);
		DebugLog.d(Tag, "key words :" + keyWords);
		setOrientation(LinearLayout.VERTICAL);

		// A numeric query is taken as a barcode: jumpToCompare opens the compare screen and
		// finishes the activity, so no list is built.
		if (SearchUtil.isNumeric(keyWords)) {
			jumpToCompare();
		} else {
			mCurrentApi = new StringBuffer();
			// Optional browse id and search type from the caller; goSearch lets these override
			// what the server suggests.
			if (searchIntent.hasExtra("browse_id")) {
				mBrowserId = searchIntent.getStringExtra("browse_id");
				mSearchType = searchIntent.getStringExtra("searchType");
			}
			if (searchIntent.hasExtra("url")) {
				mUrlFromSku = searchIntent.getStringExtra("url");
				searchType = searchIntent.getStringExtra("search_zoon");
			}
			prepareCategory();
			onInFlate();
			show();
		}
	}

	/**
	 * Seeds the spinner with one default entry whose value is empty, so it shows a label before
	 * facet data arrives.
	 */
	private void prepareCategory() {
		// init default
		HashMap<String, String> defaultValue = new HashMap<String, String>();
		defaultValue.put("name", getResources().getString(
				R.string.search_category_name));
		defaultValue.put("value", "");
		categoryData.add(defaultValue);
	}

	private void onInFlate() {
		mKeyLayoutView = mInflater.inflate(R.layout.search_key_layout, null);
		addView(mKeyLayoutView, params);

		mKeysText = (TextView) mKeyLayoutView.findViewById(R.id.search_content);
		// The text already in the layout acts as a format pattern whose placeholder receives the
		// keywords.
		mKeysText.setText(String.format(mKeysText.getText().toString(),
				keyWords));

		mListView = (ListView) mInflater.inflate(R.layout.search_results_list_view, null);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		mListView.setHeaderDividersEnabled(false);
		mListView.setFooterDividersEnabled(false);
		addView(mListView, params);

		// header of results list is category spinner
		mListHeader = mInflater.inflate(R.layout.search_results_list_header,
				null);
		mListFooter = mInflater.inflate(R.layout.priceoz_list_loading, null);
		mListFooterLayout = mListFooter
				.findViewById(R.id.priceoz_list_loading_layout);
		mListView.addHeaderView(mListHeader);
		data.clear();
		mAdapter = new SearchAdapter(mContext, data,
				mActivity.getImageDownloader());
		mListView.setAdapter(mAdapter);

		LinearLayout spinnerLayout = (LinearLayout) mListHeader
				.findViewById(R.id.priceoz_spinner_layout);
		mSpinner = (Spinner) mInflater.inflate(R.layout.priceoz_spinner, null);
		mCategoryAdapter = (SearchCategoryAdapter) getCategoryAdapter(categoryData);
		mSpinner.setAdapter(mCategoryAdapter);
		// Stays disabled until the first page is shown in GetSearchDataTask.onPostExecute.
		mSpinner.setEnabled(false);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		spinnerLayout.addView(mSpinner, params);

		mListView.addFooterView(mListFooter);
		mListView.setOnItemClickListener(new myOnItemClickListener());
		mListView.setOnScrollListener(new myScrollListener());
		// The same listener class serves both the list clicks and the spinner selections.
		mSpinner.setOnItemSelectedListener(new myOnItemClickListener());

	}

	private void show() {
		judgeSearchType();
	}

	/**
	 * First step of the search: asks the load API, with use_new=1, which search type and browse
	 * ids fit the keywords; JudgeSearchTypeTask passes the answer on to goSearch.
	 */
	private void judgeSearchType() {
		String convertSearchKey = "";
		try {
			// If encoding fails, the query is left empty rather than aborting the request.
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
	 * Picks the endpoint and parameters from the judged search type. Intent values take
	 * precedence, and a caller browse id replaces both browseId and guessBroweId. Missing JSON
	 * keys leave empty strings, and a JSONException keeps whatever was read before it.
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
		if (mSearchType != null && !mSearchType.equals("")) {
			searchType = mSearchType;
		}
		if (mBrowserId != null && !mBrowserId.equals("")) {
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
		// Example: type "taobao" with no browse_id but guess_browse_id "g" gives the T-search API
		// with "tbrowse_id=g&query=<encoded>"; when browse_id is set, the query is left out
		// entirely.
		if (searchType.equals("book")) {
			mSearchZone = "b2c_search";
			executeUrl.append(ApiUtils.getSearchApi());
			executeUrl.append("browse_id=" + browseId);
			executeUrl.append("&query=" + convertSearchKey);
		} else if (searchType.equals("taobao")) {
			mSearchZone = "taobao_search";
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
		} else if (LocalUtil.getDefaultCountryCode().equals("zh-CN")) {
			mSearchZone = "taobao_search";
			executeUrl.append(ApiUtils.getTSearchApi());
			executeUrl.append("query=" + convertSearchKey);
		} else {
			mSearchZone = "b2c_search";
			executeUrl.append(ApiUtils.getSearchApi());
			executeUrl.append("&query=" + convertSearchKey);
		}

		mAdapter.setType(mSearchZone);
		// Only the zone's base URL is stored, before the paging, thumbnail, sort and log
		// parameters, so loadMore can rebuild later pages from it.
		mCurrentApi.append(executeUrl.toString());
		// mStart is still 0 here, so this requests the first page.
		executeUrl.append("&limit=" + LIMIT + "&start=" + mStart);
		executeUrl.append("&thumbnails=160");
		executeUrl.append("&sort=" + "relevancerank");
		executeUrl.append(Utils.addLogInfo());
		GetSearchDataTask dTask = new GetSearchDataTask();
		dTask.execute(executeUrl.toString());
	}

	/**
	 * Runs the judge request off the UI thread and returns the response as a JSON string, or the
	 * sentinel "failed".
	 */
	class JudgeSearchTypeTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String output = "failed";
			DebugLog.d(Tag, "judgeApi: " + params[0]);
			// Failures are reported from here through mHandler, so onPostExecute only has to skip
			// "failed".
			if (!NetworkUtil.isNetworkAvailable()) {
				mHandler.sendEmptyMessage(3);
				output = "failed";
			} else {
				JSONObject json = NetworkUtil.doGet(params[0]);
				if (json == null) {
					mHandler.sendEmptyMessage(2);
					output = "failed";
				} else {
					output = json.toString();
				}
			}

			return output;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (!result.equals("failed")) {
					// Parses the string back into a JSONObject on the UI thread before goSearch
					// builds the real request.
					JSONObject json = new JSONObject(result);
					goSearch(json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}

	}

	// 3: network unavailable, 2: load failed, 4: empty search result
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3: {
				mActivity.dealNetworkUnvailable();
				break;
			}
			case 2: {
				mActivity.dealLoadFailed();
				break;
			}
			case 4: {
				mActivity.dealSeachEmpty();
				break;
			}
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Fetches the first result page; returns 1 on success or 2 when no JSON came back.
	 */
	class GetSearchDataTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			Integer output = 1;
			DebugLog.i(Tag, "getdata" + params[0]);
			JSONObject json = NetworkUtil.doGet(params[0]);
			if (json == null) {
				output = 2;
			} else {
				// Parsing runs on the background thread: it replaces data and appends categories
				// before onPostExecute touches any view.
				setSearchResult(json);
			}

			return output;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 2) {
				mHandler.sendEmptyMessage(2);
			} else {
				// data was replaced by setSearchResult, so the adapter gets the new reference
				// before it is notified.
				mAdapter.setData(data);
				mListFooterLayout.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
				mSpinner.setEnabled(true);
				mAdapter.notifyDataSetChanged();
				super.onPostExecute(result);
			}
		}

	}

	/**
	 * Order matters: page count first, then rows (which raise currentPage), then categories.
	 */
	private void setSearchResult(JSONObject searchResult) {
		if (data != null) {
			data.clear();
		}
		setSearchNumInfo(searchResult);
		data = getSearchResultInfo(searchResult);
		DebugLog.d(Tag, "seach data size = " + data.size());
		getCategoryData(searchResult);
	}

	/**
	 * Parses result_count, counting the string "null" as 0. Zero posts message 4 and leaves page
	 * unchanged. Otherwise page is rounded up, e.g. 25 results give 2 remainder 5, so page 3. A
	 * missing key is caught as JSONException, while a non-numeric count throws
	 * NumberFormatException, which is not caught here.
	 */
	private void setSearchNumInfo(JSONObject jsonObject) {
		try {
			String count = jsonObject.getString("result_count");
			if (count.equals("null")) {
				count = "0";
			}
			int resultCount = Integer.parseInt(count);
			if (resultCount == 0) {
				mHandler.sendEmptyMessage(4);
			} else {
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

	/**
	 * Converts the "results" array through GetSearchResult for the current zone. Only a non-empty
	 * array raises currentPage, and an empty or missing array yields an empty list.
	 */
	public List<Map<String, String>> getSearchResultInfo(JSONObject jsonObject) {
		List<Map<String, String>> resourceList = new ArrayList<Map<String, String>>();

		try {
			JSONArray array = jsonObject.getJSONArray("results");
			if (array.length() <= 0) {
				return resourceList;
			}
			currentPage++;
			resourceList = GetSearchResult.getSearchResultInfo(array,
					mSearchZone);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return resourceList;
	}

	/**
	 * Appends each facet.store entry's name and value to categoryData. A missing facet object adds
	 * nothing, and an entry without name or value stops the loop at that entry.
	 */
	public void getCategoryData(JSONObject json) {
		try {

			JSONObject facet = json.getJSONObject("facet");
			JSONArray cates = null;
			if (facet.has("store")) {
				cates = facet.getJSONArray("store");
			}

			if (cates != null) {

				for (int i = 0; i < cates.length(); i++) {
					HashMap<String, String> item = new HashMap<String, String>();
					JSONObject jItem = cates.getJSONObject(i);
					item.put("name", jItem.getString("name"));
					item.put("value", jItem.getString("value"));
					categoryData.add(item);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	class myScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads more only if pages remain, no request is pending and fewer than MAX_PAGES have
			// loaded. Example: after the first page, currentPage and apiCount are both 1; loadMore
			// raises apiCount to 2, which blocks further loads until the second page is parsed.
			if (page > currentPage && apiCount == currentPage
					&& (currentPage < MAX_PAGES)) {
				mListFooterLayout.setVisibility(View.VISIBLE);
				// The footer shows as soon as more can load, but the request starts only once the
				// last item, the footer, is visible.
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					loadMore();
				}
			}
		}

	}

	/**
	 * Requests the next page from the saved base URL; mStart and apiCount advance before the
	 * request, so a second scroll cannot start another one meanwhile.
	 */
	private void loadMore() {
		LoadMoreDataTask dTask = new LoadMoreDataTask();
		mStart += LIMIT;
		apiCount++;
		StringBuffer sb = new StringBuffer();
		sb.append(mCurrentApi.toString());
		sb.append("&thumbnails=160");
		sb.append("&limit=" + LIMIT + "&start=" + mStart);
		sb.append(Utils.addLogInfo());
		dTask.execute(sb.toString());
	}

	/**
	 * Loads one additional page and appends its rows to data.
	 */
	class LoadMoreDataTask extends AsyncTask<String, Integer, Integer> {
		// The answer whose rows onPostExecute adds, on the UI thread the list reads them on.
		private JSONObject mAnswer = null;

		@Override
		protected void onPreExecute() {
			mListFooterLayout.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			Integer output = 1;
			DebugLog.d(Tag, params[0]);
			JSONObject json = NetworkUtil.doGet(params[0]);
			if (json == null) {
				output = 2;
			} else {
				mAnswer = json;
			}

			return output;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mListFooterLayout.setVisibility(View.GONE);
			if (result == 1) {
				// setMoreSearchResult recomputes page from this response and raises currentPage
				// when rows arrive, which lets the scroll listener allow the next load.
				setMoreSearchResult(mAnswer);
				mAdapter.notifyDataSetChanged();
			} else {
				// The page did not arrive: step back, so the next scroll asks for it again.
				mStart -= LIMIT;
				apiCount--;
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Appends to the existing data list instead of replacing it, unlike setSearchResult.
	 */
	private void setMoreSearchResult(JSONObject more) {
		setSearchNumInfo(more);
		List<Map<String, String>> tmp = getSearchResultInfo(more);
		if (tmp != null) {
			for (Map<String, String> item : tmp) {
				data.add(item);
			}
		}
	}

	/**
	 * SearchCategoryAdapter：Get spinner adapter.
	 */
	public ArrayAdapter<String> getCategoryAdapter(
			List<Map<String, String>> categoryData) {
		SearchCategoryAdapter mCategoryAdapter = new SearchCategoryAdapter(
				mContext, R.layout.search_category_spinner_view, categoryData);
		// The closed spinner uses the category view layout, while the drop-down uses the
		// platform's checked list item.
		mCategoryAdapter
				.setDropDownViewResource(android.R.layout.simple_list_item_checked);
		return mCategoryAdapter;
	}

	/**
	 * ArrayAdapter built with no items of its own; getCount, getItem and getView read the shared
	 * categoryData list, so entries added there show up without add().
	 */
	class SearchCategoryAdapter extends ArrayAdapter<String> {
		int rid = 0;
		int did = 0;
		List<Map<String, String>> categoryData;
		String[] array = null;

		public SearchCategoryAdapter(Context context, int resource,
				List<Map<String, String>> categoryData) {
			super(context, resource);
			rid = resource;
			this.categoryData = categoryData;
		}

		@Override
		public int getCount() {
			return categoryData.size();
		}

		@Override
		public String getItem(int position) {
			return categoryData.get(position).get("name");
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given; only the name text is rebound.
			if (convertView == null) {
				convertView = mInflater.inflate(rid, null);
			}

			TextView name = (TextView) convertView
					.findViewById(R.id.search_category_item);
			name.setText(categoryData.get(position).get("name"));

			return convertView;
		}
	}

	class myOnItemClickListener implements
			AdapterView.OnItemSelectedListener,
			android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// position 0 is the list header; the footer follows the data
			int index = pos - 1;
			// The range check also drops the footer, e.g. with 10 rows the footer is at pos 11,
			// which gives index 10.
			if (index >= 0 && index < data.size()) {
				jumpToCommodityInfo(index);
			}

		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

	/**
	 * Routes by zone and the row's "script": in b2c_search and search10, "prod" rows open the
	 * compare screen with a ProdBasicInfo summary and other rows open the SKU screen. Any other
	 * zone always opens the SKU screen. position is an index into data.
	 */
	public void jumpToCommodityInfo(int position) {
		if (mSearchZone.equals("b2c_search")) {
			if (data.get(position).get("script").equals("prod")) {
				ProdBasicInfo pbi = new ProdBasicInfo();
				Map<String, String> item = data.get(position);
				pbi.setAuthor(item.get("author"));
				pbi.setImgUrl(item.get("image_url"));
				pbi.setName(item.get("name"));
				pbi.setPrice(item.get("price"));
				pbi.setRate(item.get("rate"));
				pbi.setStarNum("");

				Intent compareIntent = new Intent(mActivity, CompareActivity.class);
				compareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				compareIntent.putExtra("iscompare", true);
				compareIntent.putExtra("api_url", data.get(position).get("api_url"));
				compareIntent.putExtra("basic_info", pbi);
				compareIntent.putExtra("isSearch", true);
				mActivity.startActivity(compareIntent);
			} else {
				Intent skuIntent = new Intent(mActivity, SkuActivity.class);
				skuIntent.putExtra("api_url", data.get(position).get("api_url"));
				mActivity.startActivity(skuIntent);
			}
		} else if (mSearchZone.equals("search10")) {
			// search10 rows get blank author and rate instead of values read from the row.
			if (data.get(position).get("script").equals("prod")) {
				ProdBasicInfo pbi = new ProdBasicInfo();
				Map<String, String> item = data.get(position);
				pbi.setAuthor("");
				pbi.setImgUrl(item.get("image_url"));
				pbi.setName(item.get("name"));
				pbi.setPrice(item.get("price"));
				pbi.setRate("");
				pbi.setStarNum("");

				Intent compareIntent = new Intent(mActivity, CompareActivity.class);
				compareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				compareIntent.putExtra("iscompare", true);
				compareIntent.putExtra("api_url", data.get(position).get("api_url"));
				compareIntent.putExtra("basic_info", pbi);
				compareIntent.putExtra("isSearch", true);
				mActivity.startActivity(compareIntent);
			} else {
				Intent skuIntent = new Intent(mActivity, SkuActivity.class);
				skuIntent.putExtra("api_url", data.get(position).get("api_url"));
				mActivity.startActivity(skuIntent);
			}

		} else {
			Intent skuIntent = new Intent(mActivity, SkuActivity.class);
			skuIntent.putExtra("api_url", data.get(position).get("api_url"));
			mActivity.startActivity(skuIntent);
		}
	}

	/**
	 * Barcode path: passes the query as "gtin", and a "978" prefix selects cat_id "10", anything
	 * else "96". It clears activities above the compare screen, then finishes this one.
	 */
	private void jumpToCompare() {
		Intent intent = new Intent();
		intent.setClass(mActivity, CompareActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("gtin", keyWords);
		intent.putExtra("iscompare", true);
		if (keyWords.startsWith("978")) {
			intent.putExtra("cat_id", "10");
		} else {
			intent.putExtra("cat_id", "96");
		}
		mActivity.startActivity(intent);
		mActivity.finish();
	}
}
