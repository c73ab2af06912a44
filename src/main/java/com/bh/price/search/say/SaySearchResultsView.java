/*
 * Shows a spoken search query above a paged list of product results for it. The constructor reads
 * the spoken text from the Intent, and init builds a key-words header and a list with a loading
 * footer. Two network steps then run: JudgeSearchTypeTask asks the server how to classify the
 * query, and goSearch uses that answer to pick an endpoint and start GetSearchDataTask for the
 * first page. Scrolling to the end calls loadMore, which reuses the stored base URL with a larger
 * offset and appends rows through LoadMoreDataTask. Network, failure and empty-result codes go
 * through mHandler to the hosting SearchResultsActivity.
 */
package com.bh.price.search.say;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priletra.price.R;
import com.bh.price.compare.CompareActivity;
import com.bh.price.log.DebugLog;
import com.bh.price.search.GetSearchResult;
import com.bh.price.search.ProdBasicInfo;
import com.bh.price.search.SearchAdapter;
import com.bh.price.search.SearchResultsActivity;
import com.bh.price.sku.SkuActivity;
import com.bh.price.util.ApiUtils;
import com.bh.price.util.LocalUtil;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaySearchResultsView extends LinearLayout {

	private static final String Tag = "SaySearchResultsView";

	/**
	 * These keys, not the ones in SayConstant, are the extras the constructor reads.
	 */
	protected static final String SPEECH_RESULT_STATUS = "status";
	protected static final String SPEECH_RESULT_VALUE = "value";

	/** Store activity reference. */
	private SearchResultsActivity mActivity = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	
	// page layout view
	private View mSayContentLayout = null;
	private TextView mSayWords = null;

	private ListView mSaySearchList = null;
	private LinearLayout.LayoutParams params = null;

	private View mSearchKeyView = null;
	private View mSayListFooter = null;
	/**
	 * Inner layout of the list footer, shown while another page can be fetched and hidden after
	 * each load finishes.
	 */
	private View mSayFooterViewLayout = null;

	// footer layout view

	private TextView mSayListInfo = null;

	// adapter and data source
	private List<Map<String, String>> data = null;
	private SearchAdapter mAdapter = null;

	// search information
	private String mSay = "";
	private int mStatus = 0;
	/**
	 * Base search URL without paging parameters, filled by goSearch; loadMore copies it and adds
	 * its own offset.
	 */
	private StringBuffer mCurrentApi = null;

	private String searchType;
	
	/** Load more start position. */
	private int mStart = 0;
	
	/** Current view page. */
	private int currentPage = 0;

	/**
	 * One of "b2c_search", "taobao_search" or "search10"; it sets the adapter type, tells
	 * GetSearchResult how to parse rows, and decides which screen a click opens.
	 */
	private String mSearchZone;

	/**
	 * When non-empty, this and mSearchType replace the server's browse id and search type in
	 * goSearch.
	 */
	private String mBrowserId;
	private String mSearchType;

	// paging
	private int page = 0;
	/**
	 * Counts page requests issued, starting at 1 for the first request; the scroll listener loads
	 * more only when this equals currentPage, that is, when every issued request has returned
	 * rows.
	 */
	private int apiCount = 1;
	/**
	 * Rows per request; also the divisor used to turn result_count into a page count.
	 */
	private static final int LIMIT = 10;
	/**
	 * Caps scroll loading at 10 pages, so at most 100 rows.
	 */
	private static final int MAX_PAGES = 10;
	
	/**
	 * The Handler is bound to the thread that builds this view, so background tasks can post codes
	 * here and the activity callbacks run on that thread. Any other code, such as 5, goes to the
	 * default handling and nothing is shown.
	 */
	Handler mHandler = new Handler() { // 匿名内部类
		
		// 重写父类的方法 handleMessage
		public void handleMessage(Message msg) {
			if (msg.what == 3) {
				// prompt network unvailable
				mActivity.dealNetworkUnvailable();
			} else if (msg.what == 2) {
				// prompt load data failed
				mActivity.dealLoadFailed();
			} else if (msg.what == 4) {
				// prompt search result is empty
				mActivity.dealSeachEmpty();
			} else {
				super.handleMessage(msg);
			}
		};
	};
	
	/**
	 * The context must be a SearchResultsActivity; the cast throws ClassCastException otherwise.
	 */
	public SaySearchResultsView(Context context, Intent sayIntent) {
		super(context);
		
		setOrientation(LinearLayout.VERTICAL);
		mContext = context;
		mActivity = (SearchResultsActivity) mContext;

		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		data = new ArrayList<Map<String, String>>();
		
		mSay = sayIntent.getStringExtra(SPEECH_RESULT_VALUE);
		// Defaults to 0 when the extra is absent.
		mStatus = sayIntent.getIntExtra(SPEECH_RESULT_STATUS, 0);

		Log.d(Tag, "value --- " + mSay);
		
		init();

	}
	

	private void init() {
		
		// With no spoken text, only the load-failed prompt is sent; no views are built and no
		// request is made.
		if (mSay == null) {
			mHandler.sendEmptyMessage(2);
		} else {
			initViews();
			initData();
		}
		

	}

	private void initViews() {
		
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		mSayContentLayout = mInflater.inflate(
				R.layout.search_key_layout, null);
		mSayWords = (TextView) mSayContentLayout
				.findViewById(R.id.search_content);

		mSaySearchList = (ListView) mInflater.inflate(
				R.layout.search_results_list_view, null);
		// add say search key words layout
		addView(mSayContentLayout, params);
		addView(mSaySearchList, params);
		mSearchKeyView = mSayContentLayout
				.findViewById(R.id.priceoz_search_key_layout);
		// The key-words layout, above the list, is set visible here whatever the result.
		mSearchKeyView.setVisibility(GONE);
		mSearchKeyView.setVisibility(VISIBLE);

		// Keeps the loading footer from drawing a divider above itself.
		mSaySearchList.setFooterDividersEnabled(false);

		mSayListFooter = mInflater.inflate(R.layout.priceoz_list_loading, null);
		mSayFooterViewLayout = mSayListFooter.findViewById(R.id.priceoz_list_loading_layout);
		mSayListInfo = (TextView) mSayListFooter.findViewById(R.id.priceoz_list_loading_info);
		mSayListInfo.setText(getResources().getString(R.string.say_info));
		mSaySearchList.addFooterView(mSayListFooter);

		// The adapter starts with the same list object as data, so rows appended to data appear
		// after notifyDataSetChanged.
		mAdapter = new SearchAdapter(mContext, data,
			mActivity.getImageDownloader());
		mSaySearchList.setAdapter(mAdapter);

		// An empty string still builds the views and starts the search; only the header text stays
		// unset, and code 5 reaches the default handler.
		if (mSay != null && mSay.length() > 0) {
			mSayWords.setText(String.format(getResources().getString(
					R.string.priceoz_say_key_words), mSay));
			mSearchKeyView.setVisibility(VISIBLE);
		} else {
			mHandler.sendEmptyMessage(5);
		}

		mCurrentApi = new StringBuffer();

		// listener
		mSaySearchList.setOnItemClickListener(new myOnItemClickListener());

		// The scroll listener drives paging; see myScrollListener.
		mSaySearchList.setOnScrollListener(new myScrollListener());

	}

	private void initData() {
		judgeSearchType();
	}
	
	/**
	 * Encodes the query as UTF-8 form data, so "red shoes" becomes "red+shoes". If encoding fails
	 * the query parameter is sent empty.
	 */
	private void judgeSearchType() {
		String convertSearchKey = "";
		try {
			convertSearchKey = URLEncoder.encode(mSay, "UTF-8");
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
	 * Reads browse_id, guess_browse_id and search_type from the response's "info" object. A
	 * missing key leaves its value empty, and a missing "info" leaves all three empty, which leads
	 * to the country-based default branch.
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
			convertSearchKey = URLEncoder.encode(mSay, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		StringBuffer executeUrl = new StringBuffer();

		// A browse id alone selects the category without the query text; a guessed id is sent
		// together with the query; with neither, only the query is sent. The "taobao" and "new"
		// branches follow this same order.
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

		} else {
			// An empty or unrecognised type falls back by country: "zh-CN" searches the taobao
			// endpoint, and any other code uses the b2c endpoint.
			if (LocalUtil.getDefaultCountryCode().equals("zh-CN")) {
				mSearchZone = "taobao_search";
				executeUrl.append(ApiUtils.getTSearchApi());
				executeUrl.append("query=" + convertSearchKey);

			} else {
				mSearchZone = "b2c_search";
				executeUrl.append(ApiUtils.getSearchApi());
				executeUrl.append("&query=" + convertSearchKey);
			}

		}

		// The adapter type is set before any data arrives so rows are rendered for the right zone.
		mAdapter.setType(mSearchZone);
		// Saved before the paging parameters are added, so loadMore can add a different start
		// offset.
		mCurrentApi.append(executeUrl.toString());
		// The first request uses start=mStart, which is still 0 here.
		executeUrl.append("&limit=" + LIMIT + "&start=" + mStart);
		executeUrl.append("&thumbnails=160");
		executeUrl.append("&sort=relevancerank");
		executeUrl.append(Utils.addLogInfo());
		GetSearchDataTask dTask = new GetSearchDataTask();
		dTask.execute(executeUrl.toString());

	}

	/**
	 * Runs on the worker thread: it sets the page count, then replaces data with a new list. The
	 * adapter only receives that list through setData in onPostExecute.
	 */
	private void setSearchResult(JSONObject searchResult) {
		if (data != null) {
			data.clear();
		}
		setSearchNumInfo(searchResult);
		data = getSearchResultInfo(searchResult);
		DebugLog.d(Tag, "seach data size = " + data.size());
	}

	/**
	 * Set search information text.
	 * 
	 * @param jsonObject
	 *            json object.
	 */
	private void setSearchNumInfo(JSONObject jsonObject) {
		try {
			// result_count comes back as a string, and "null" is treated as zero.
			String count = jsonObject.getString("result_count");
			// if there is no search result, the result_count is null, we hope
			// it is 0
			if (count.equals("null")) {
				count = "0";
			}

			int resultCount = Integer.parseInt(count);
			// Example: a count of 23 gives 23 / 10 = 2 with remainder 3, so page becomes 3.
			if (resultCount == 0) {
				// there is no search result
				mHandler.sendEmptyMessage(4);
			} else {
				/**
				 * Caculate the total page size.
				 */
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
	 * Get search result information which will be used to display in list view.
	 * 
	 * @param jsonObject 搜索结果集
	 * @return 单页Map集合的搜索结果
	 */
	public List<Map<String, String>> getSearchResultInfo(JSONObject jsonObject) {
		// currentPage rises only for a non-empty "results" array. An empty array, or a missing
		// key, returns an empty list and leaves currentPage unchanged, which keeps the scroll gate
		// closed.
		List<Map<String, String>> resourceList = new ArrayList<Map<String, String>>();
		try {
			JSONArray array = jsonObject.getJSONArray("results");
			
			if (array.length() > 0) {
				++currentPage;
			} else {
				return resourceList;
			}
			
			resourceList = GetSearchResult.getSearchResultInfo(array, mSearchZone);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resourceList;

	}
	
	/**
	 * Jump to commodity's basic information.
	 * 
	 * @param position
	 *            item position int listview.
	 */
	public void jumpToCommodityInfo(int position) {

		// position indexes data directly. In b2c and search10 zones a row whose "script" is "prod"
		// opens the compare screen with a summary built from the row; any other row, and every
		// taobao row, opens the SKU screen with the row's api_url.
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

				Intent compareIntent = new Intent(mActivity,
						CompareActivity.class);
				// The new-task flag lets the activity start from a context that may not own a
				// task.
				compareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				compareIntent.putExtra("iscompare", true);
				compareIntent.putExtra("api_url", data.get(
						position).get("api_url"));
				compareIntent.putExtra("basic_info", pbi);
				compareIntent.putExtra(
						"isSearch", true);
				mActivity.startActivity(compareIntent);
			} else {
				Intent skuIntent = new Intent(mActivity, SkuActivity.class);
				skuIntent.putExtra("api_url", data.get(position)
						.get("api_url"));
				mActivity.startActivity(skuIntent);
			}

		} else if (mSearchZone.equals("search10")) {

			if (data.get(position).get("script").equals("prod")) {
				ProdBasicInfo pbi = new ProdBasicInfo();
				Map<String, String> item = data.get(position);
				// search10 rows carry no author or rate, so blanks are passed instead.
				pbi.setAuthor("");
				pbi.setImgUrl(item.get("image_url"));
				pbi.setName(item.get("name"));
				pbi.setPrice(item.get("price"));
				pbi.setRate("");
				pbi.setStarNum("");

				Intent compareIntent = new Intent(mActivity,
						CompareActivity.class);
				compareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				compareIntent.putExtra("iscompare", true);
				compareIntent.putExtra("api_url", data.get(
						position).get("api_url"));
				compareIntent.putExtra("basic_info", pbi);
				compareIntent.putExtra(
						"isSearch", true);
				mActivity.startActivity(compareIntent);
			} else {
				Intent skuIntent = new Intent(mActivity, SkuActivity.class);
				skuIntent.putExtra("api_url", data.get(position)
						.get("api_url"));
				mActivity.startActivity(skuIntent);
			}
		} else {
			Intent skuIntent = new Intent(mActivity, SkuActivity.class);
			skuIntent.putExtra("api_url", data.get(position)
					.get("api_url"));
			mActivity.startActivity(skuIntent);
		}
	}

	/**
	 * Advances the offset one page, e.g. the second request uses start=10, with the sort of the
	 * first request.
	 */
	private void loadMore() {
		LoadMoreDataTask loadMoreTask = new LoadMoreDataTask();
		// Both counters move before the request is built. mStart gives start=10, then 20 on later
		// calls. The apiCount bump closes the scroll gate until this response raises currentPage.
		mStart += LIMIT;
		apiCount++;
		StringBuffer sb = new StringBuffer();
		sb.append(mCurrentApi.toString());
		sb.append("&thumbnails=160");
		sb.append("&limit=" + LIMIT + "&start=" + mStart);
		sb.append("&sort=relevancerank");
		sb.append(Utils.addLogInfo());
		loadMoreTask.execute(sb.toString());
	}

	/**
	 * Called on the UI thread. It recomputes page and answers the new rows, which are appended to
	 * the list the adapter holds.
	 */
	private List<Map<String, String>> setMoreSearchResult(JSONObject more) {
		// Unlike the first page, no clearing happens here; a zero count in this response still
		// sends the empty-result prompt.
		setSearchNumInfo(more);
		return getSearchResultInfo(more);
	}

	
	// Listener 
	
	class myOnItemClickListener implements AdapterView.OnItemSelectedListener,
	AdapterView.OnItemClickListener {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// The loading footer follows the data and opens nothing.
			if (pos < data.size()) {
				jumpToCommodityInfo(pos);
			}
		}

	}
	
	class myScrollListener implements AbsListView.OnScrollListener {

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Example: result_count 35 makes page 4. After the first load, currentPage and
			// apiCount are both 1, so the footer shows. Reaching the end calls loadMore, which
			// sets apiCount to 2 and blocks further loads until the reply lifts currentPage to 2.
			if (page > currentPage 
					&& apiCount == currentPage && currentPage < MAX_PAGES ) {
				mSayFooterViewLayout.setVisibility(View.VISIBLE);
				// getCount includes the footer, so this is true when the footer row is visible at
				// the bottom.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					loadMore();
				}
			}

		}
	}
	
	// Task
	class JudgeSearchTypeTask extends AsyncTask<String, Integer, String> {

		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			DebugLog.d(Tag, "judgeApi: " + params[0]);

			String judgeResult;
			// Runs on the worker thread; the Handler carries the prompt over to the UI thread.
			if (!NetworkUtil.isNetworkAvailable()) {
				mHandler.sendEmptyMessage(3);
				// The "failed" sentinel makes onPostExecute skip goSearch; the prompt has already
				// been sent.
				judgeResult = "failed";
				return judgeResult;
			} else {
				JSONObject json = NetworkUtil.doGet(params[0]);
				if (json == null) {
					mHandler.sendEmptyMessage(2);
					judgeResult = "failed";
					return judgeResult;
				}
				judgeResult = json.toString();
			}
			return judgeResult;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (!result.equals("failed")) {
					// The response is turned back into JSON on the UI thread, so goSearch and its
					// adapter calls run there.
					JSONObject json = new JSONObject(result);
					goSearch(json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}

	}
	
	class GetSearchDataTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			DebugLog.i(Tag, "getdata" + params[0]);

			// On success setSearchResult parses the response here, before the UI thread sees it.
			JSONObject json = NetworkUtil.doGet(params[0]);
			int code;
			if (json == null) {
				code = 2;
			} else {
				setSearchResult(json);
				code = 1;
			}

			return Integer.valueOf(code);
		}

		@Override
		protected void onPostExecute(Integer result) {

			// On failure the header and footer stay as they were and only the load-failed prompt
			// is shown.
			if (result.intValue() == 2) {
				mHandler.sendEmptyMessage(2);
			} else {
				// data was reassigned in setSearchResult, so the adapter must be handed the new
				// list.
				mAdapter.setData(data);
				mSayFooterViewLayout.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
				mAdapter.notifyDataSetChanged();
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Load more view task
	 * 
	 * 
	 */
	class LoadMoreDataTask extends AsyncTask<String, Integer, Integer> {
		private List<Map<String, String>> tmp = null;
		/**
		 * The raw response is kept so parsing and appending happen in onPostExecute on the UI
		 * thread.
		 */
		private JSONObject mAnswer = null;

		@Override
		protected void onPreExecute() {

			mSayFooterViewLayout.setVisibility(View.VISIBLE);
			// Replaces the initial hint text in the footer with the loading message for the rest
			// of the list's life.
			mSayListInfo.setText(getResources().getString(
					R.string.priceOz_loading_info));
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {

			DebugLog.d(Tag, params[0]);
			JSONObject json = NetworkUtil.doGet(params[0]);
			int code;
			if (json == null) {
				code = 2;
			} else {

				mAnswer = json;

				code = 1;
			}

			return Integer.valueOf(code);
		}

		@Override
		protected void onPostExecute(Integer result) {
			mSayFooterViewLayout.setVisibility(View.GONE);
			// On failure the footer is hidden with no message, and start and apiCount step back so
			// the next scroll asks for the page again.
			if (result.intValue() == 1) {
				// The parsed rows are appended to data, which the adapter shares, so notifying is
				// enough to show them.
				tmp = setMoreSearchResult(mAnswer);
				for (Map<String, String> item : tmp) {
					data.add(item);
				}
				mAdapter.notifyDataSetChanged();
			} else {
				mStart -= LIMIT;
				apiCount--;
			}
			super.onPostExecute(result);
		}
	}
}
