/*
 * Shows a product's price history as a curve with current, highest and lowest price labels, above
 * a list of similar offers for the same product, all inside one scroll view. onCreate takes the
 * hosting SkuActivity and its downloader. onCreateView inflates the top block and the list block
 * and appends them to the scroll view's child. onActivityCreated starts LoadData for the list and
 * fills the curve from the activity's JSON. LoadData fills the shared dataList off the UI thread,
 * then builds one row per map on the UI thread. Tapping the back area or a row hides the fragment;
 * a row first opens BrowserActivity with the offer's link and cashback extras.
 */
package com.bh.price.sku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priletra.price.R;
import com.bh.price.browser.BrowserActivity;
import com.bh.price.cache.ImageDownloader;
import com.bh.price.home.Constants;
import com.bh.price.util.CustomToast;
import com.bh.price.util.UserStateUtil;
import com.bh.price.util.Utils;
import com.bh.price.view.PriceCurveView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimilarFragment extends Fragment {
	/**
	 * Any touch on this view hides the fragment through mytaptouchlistener.
	 */
	private View mTapView = null;
	private View mSimilarTop = null;
	private LinearLayout mSimilarList= null;
	private View mNoParaList = null;
	private View mLoadingLayout = null;
	private PriceCurveView mPriceCurveView = null;
	private TextView mCurrentPrice  = null;
	private TextView mMaxPrice = null;
	private TextView mMinPrice = null;
	private SkuDetailScrollView mScrollView = null;
	/**
	 * The scroll view's first child, into which the top block and then the list block are
	 * appended.
	 */
	private LinearLayout mScrollParent = null;
	private SkuActivity mActivity = null;
	private LayoutInflater mInflater = null;
	/**
	 * Reused: it is replaced before each addView, so each block keeps its own margins.
	 */
	LinearLayout.LayoutParams params = null;
	private final static String Tag = "SimilarFragment";
	/**
	 * Kept parallel with priceList, one entry per history point at the same index; both are
	 * recreated on every showPriceHistory call.
	 */
	private List<String> dateList = null;
	private List<String> priceList = null;
	/**
	 * One map per similar offer, written by LoadData in the background and read by showList
	 * afterwards. It is never cleared, so a second load would append to it.
	 */
	private List<Map<String,String>> dataList = new ArrayList<Map<String, String>>();
	private ImageDownloader mDownloader = null;
	/**
	 * Scratch values for the offer being parsed, reset for each offer before they are stored in
	 * its map.
	 */
	private float mCashbackRate = 0.0f;
	private String cashbackType = "";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(Tag, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		String jsonStr = mActivity.getJsonString();
		JSONObject paraList = mActivity.getParagraphJson();
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			// The list loads before the curve is read, so a price history it can't read still
			// leaves the list; a JSON error from jsonStr skips both, and the loading layout stays.
			new LoadData(paraList).execute("");
			this.showPriceHistory(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		Log.d(Tag, "onCreateView");
		View view = inflater.inflate(R.layout.similar_compare_fragment, container, false);
		mTapView = view.findViewById(R.id.similar_back_layout);
		mScrollView = (SkuDetailScrollView) view.findViewById(R.id.sku_similar_content);
		// Assumes the scroll view's layout holds a LinearLayout as its only child.
		mScrollParent = (LinearLayout) mScrollView.getChildAt(0);
		// Inflated with no parent, so the LayoutParams given to addView below set their size and
		// margins.
		mSimilarTop = inflater.inflate(R.layout.similar_compare_top_vg, null);
		mSimilarList = (LinearLayout) inflater.inflate(R.layout.similar_compare_list_layout, null);
		mNoParaList = mSimilarList.findViewById(R.id.no_paragraph_layout);
		mLoadingLayout = mSimilarList.findViewById(R.id.loading_layout);
		mTapView.setOnTouchListener(new mytaptouchlistener());
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT);
		params.topMargin = 0;
		mScrollParent.addView(mSimilarTop, params);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT);
		// Leaves a 10-unit gap between the price block and the list.
		params.topMargin = 10;
		mScrollParent.addView(mSimilarList, params);	
		
		mPriceCurveView = (PriceCurveView) mSimilarTop.findViewById(R.id.price_curve);
		mCurrentPrice = (TextView) mSimilarTop.findViewById(R.id.current_price);
		mMaxPrice = (TextView) mSimilarTop.findViewById(R.id.highest_price);
		mMinPrice = (TextView) mSimilarTop.findViewById(R.id.lowest_price);
		return view;
	}

	private void closeFragment() {
		FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
		fragmentTransaction.hide(this).commit();
	}
	
	@Override
	public void onAttach(Activity activity) {
		Log.d(Tag, "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(Tag, "onCreate");
		super.onCreate(savedInstanceState);
		// The cast requires the host to be a SkuActivity; any other activity throws
		// ClassCastException here.
		mActivity = (SkuActivity)this.getActivity();
		mInflater = mActivity.getLayoutInflater();	
		mDownloader = mActivity.getDownloader();
	} 

	@Override
	public void onDestroy() {
		Log.d(Tag, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Log.d(Tag, "onDetach");
		super.onDetach();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onPause() {
		Log.d(Tag, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d(Tag, "onResume");
		// Redraws the curve on every resume, for instance after returning from the browser.
		if (mPriceCurveView != null) {
			mPriceCurveView.draw();
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		Log.d(Tag, "onStart");
		super.onStart();
	}

	@SuppressLint("SimpleDateFormat")
	private void showPriceHistory(JSONObject json) throws JSONException {
		dateList = new ArrayList<String>();
		priceList = new ArrayList<String>();
		// Dates are read in year-month-day form and shown as month/day labels on the curve.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
		SimpleDateFormat parse =new SimpleDateFormat("yyyy-MM-dd");
		JSONObject priceJson = null;
		// A JSON null in this field reads back as the string "null" and is treated as having no
		// history.
		if (json.has("price_history") 
			&& !json.getString("price_history").equals("null")) {
				priceJson = json.getJSONObject("price_history");
		}
		// The top block is hidden when there is no price_history, or when its history field is
		// null. If the history key is missing, the else branch below runs.
		if (priceJson == null) {
			mSimilarTop.setVisibility(View.GONE);
		} else if (priceJson.has("history")
			&& priceJson.getString("history").equals("null")) {
			mSimilarTop.setVisibility(View.GONE);
		} else {
			try {
				String currentPrice = mActivity.getCurrentPrice();
				mCurrentPrice.setText("当前价:￥"+currentPrice);
				// A missing max_price or min_price falls back to the current price, so the label
				// still shows a value.
				String maxPrice = currentPrice;
				if (priceJson.has("max_price")) {
					maxPrice = priceJson.getString("max_price");
				}
				mMaxPrice.setText("最高价:￥"+maxPrice);
				String minPrice = currentPrice;
				if (priceJson.has("min_price")) {
					minPrice = priceJson.getString("min_price");
				}
				mMinPrice.setText("最低价:￥"+minPrice);
				JSONArray priceArray = null;
				// simple_history is preferred over history, and "[]" counts as empty, just as null
				// does.
				if (priceJson.has("simple_history")
						&& !priceJson.getString("simple_history").equals("null")
						&& !priceJson.getString("simple_history").equals("[]")) {
					priceArray = priceJson.getJSONArray("simple_history");
				} else if (!priceJson.getString("history").equals("null")
						&& !priceJson.getString("history").equals("[]")) {
					priceArray = priceJson.getJSONArray("history");
				}
				// With no usable array the price labels stay filled, but the curve gets no data.
				if (priceArray == null) {
					return;
				}
				System.out.println(priceArray.toString());
				for (int i = 0; i < priceArray.length(); i++) {
					JSONObject tempObject = priceArray.getJSONObject(i);
					// Entries without event_date are skipped for both lists, so dates and prices
					// stay paired.
					if (tempObject.has("event_date")) {
						String tempDate = sdf.format(parse.parse(tempObject.getString("event_date")));
						dateList.add(tempDate);
						priceList.add(tempObject.getString("price"));
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}		
			if (priceList.size() > 0) {
				mPriceCurveView.setData(priceList, dateList);
			}
		}
	}
	
	private void showParagraphList(JSONObject json) throws JSONException {
		if (json != null) {
			// The count is compared as a string: "", "0" and "null" all mean no offers, and
			// dataList stays empty.
			String count = json.getString("result_count");
			if (count.equals("") || count.equals("0") || count.equals("null")) {
			} else {
				JSONArray results = json.getJSONArray("results");
				for (int i = 0; i < results.length(); i++) {
					JSONObject tempObject = results.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("image_url", tempObject.getString("image_url"));
					map.put("api_url", "http://www.shop.example/"
							+ "url3?store_id=7116&tu="
							+ Uri.encode(tempObject.getString("url_order")));
					map.put("price", tempObject.getString("price"));
					map.put("volume", tempObject.getString("volume"));
					map.put("sku", tempObject.getString("sku"));
					// An item without a rate or cashback type has 0.0 and "", not the last item's.
					mCashbackRate = 0.0f;
					cashbackType = "";
					if (tempObject.has(("rate"))
							&& (!tempObject.getString("rate").equals("null"))) {
						// The rate is stored as a percentage, e.g. 0.05 becomes 5.0.
						mCashbackRate = Float.parseFloat(tempObject.getString("rate")) * 100;
					}
					map.put("rate", String.valueOf(mCashbackRate));
					if (tempObject.has(("cashback_type"))
							&& (!tempObject.getString("cashback_type").equals("null"))) {
						cashbackType = tempObject.getString("cashback_type");
					}
					map.put("cashback", cashbackType);
					float currentPrice = Float.parseFloat(mActivity.getCurrentPrice());
					float itemPrice = Float.parseFloat(tempObject.getString("price"));
					// A negative balance means this offer is cheaper: an item at 95.5 against a
					// current 100 gives -4.5.
					float balance = itemPrice - currentPrice;
					map.put("balance", "" + balance);
					// A missing rating is stored as "0". A rating that is "" or "null" leaves no
					// key, so the map returns null for it.
					if (tempObject.has("seller_rating")) {
						String rating = tempObject.getString("seller_rating");
						if (!rating.equals("") && !rating.equals("null")) {
							map.put("seller_rating", rating);
						}
					} else {
						map.put("seller_rating", "0");
					}
					dataList.add(map);
				}
			}
		}
	}
	private void showList() {
		// Locale.ROOT keeps '.' as the decimal separator, so Float.parseFloat can read back the
		// formatted text.
		DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ROOT)); 
		for(final Map<String,String> item : dataList){
			ViewHolder viewHolder = new ViewHolder();
			View view = mInflater.inflate(R.layout.similar_item, null);
			viewHolder.pic = (ImageView) view.findViewById(R.id.picture);
			viewHolder.price = (TextView) view.findViewById(R.id.price);
			viewHolder.price_lower = (TextView) view.findViewById(R.id.similar_price_lower);
			viewHolder.price_higher = (TextView) view.findViewById(R.id.similar_price_higher);
			viewHolder.icon = (ImageView) view.findViewById(R.id.similar_icon);
			viewHolder.sales = (TextView) view.findViewById(R.id.sales);
			viewHolder.price.setText(item.get("price"));
			viewHolder.sales.setText(item.get("volume"));
			// Rounding to two places first means a float residue such as -0.001 compares as zero,
			// giving the same-price label. Example: -4.4999 becomes "-4.50", then -4.5, shown as
			// "省:￥4.5".
			String roundedBalance = df.format(Float.parseFloat(item.get("balance")));
			float balance = Float.parseFloat(roundedBalance);
			// A cheaper offer shows its saving in price_higher. A dearer one shows the difference
			// in price_lower, and an equal one shows the same-price label in price_higher.
			if (balance < 0.0f) {
				viewHolder.price_higher.setVisibility(View.VISIBLE);
				viewHolder.price_higher.setText("省:￥"+Math.abs(balance));
				viewHolder.price_lower.setVisibility(View.GONE);
			} else if (balance > 0.0f) {
				viewHolder.price_higher.setVisibility(View.GONE);
				viewHolder.price_lower.setVisibility(View.VISIBLE);
				viewHolder.price_lower.setText("贵:￥"+Math.abs(balance));
			} else {
				viewHolder.price_higher.setVisibility(View.VISIBLE);
				viewHolder.price_higher.setText("同价");
				viewHolder.price_lower.setVisibility(View.GONE);
			}
			viewHolder.icon.setImageResource(Utils.getSellerRating(item.get("seller_rating")));
			// Images load only while the user setting allows it; otherwise the picture keeps its
			// layout default.
			if (UserStateUtil.isLoadingImage()) {
				mDownloader.DisplayImage(item.get("image_url"), viewHolder.pic);
			}
			// Each listener keeps its own row's map, so a tap opens that row's offer.
			view.setOnClickListener(new MyItemListener(item));
			// Rows are appended in dataList order, after the loading and no-result views already
			// in the list block.
			mSimilarList.addView(view);
		}
	}
	
	@Override
	public void onStop() {
		Log.d(Tag, "onStop");
		super.onStop();
	}
	
	/**
	 * Consumes every touch event, so a touch on the back area never reaches the views beneath it.
	 */
	private class mytaptouchlistener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			closeFragment();
			return true;
		}
	}
	
	/**
	 * Parses the offer JSON in doInBackground, off the UI thread, then builds the rows in
	 * onPostExecute on the UI thread. The string argument and the result are not used.
	 */
	class LoadData extends AsyncTask<String, Integer, String> {
		
		JSONObject json = null;
		public LoadData(JSONObject json) {
			super();
			this.json = json;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				showParagraphList(this.json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			// The compare button becomes clickable once loading ends, whether or not there are
			// offers.
			mActivity.setCompareBtnClickable();
			// The loading view is hidden in both branches. With no offers, the no-result view is
			// shown instead of rows.
			if (dataList.size() == 0) {
				mNoParaList.setVisibility(View.VISIBLE);
			} else {
				showList();
			}
			mLoadingLayout.setVisibility(View.GONE);
			super.onPostExecute(result);
		}
	}
	
	class MyItemListener implements View.OnClickListener {
		
		Map<String,String> item = null;
		
		public MyItemListener(Map<String,String> item) {
			this.item = item;
		}
		@Override
		public void onClick(View v) {
			String mUrl = item.get("api_url");
			if (mUrl.equals("")) {
				CustomToast.showToast(Constants.StringConst.ERROR_URL);
			} else {
				// The browser gets the link, the percentage rate, the sku and the cashback type as
				// string extras; the fragment is then hidden, not removed.
				Intent buyIntent = new Intent(mActivity, BrowserActivity.class);
				buyIntent.putExtra("url", mUrl);
				buyIntent.putExtra("rate", item.get("rate"));
				buyIntent.putExtra("sku", item.get("sku"));
				buyIntent.putExtra("cashback_type", item.get("cashback"));
				startActivity(buyIntent);
				closeFragment();
			}
		}
	}
	
	/**
	 * A new holder is made for each row and is not kept after showList has filled that row.
	 */
	class ViewHolder {
		private ImageView pic;
		private TextView price;
		private TextView price_lower;
		private TextView price_higher;
		private TextView sales;
		private ImageView icon;
	}
	
}
