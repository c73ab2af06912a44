/*
 * A ListView that runs an image search on a saved photo and lists the products it matches.
 * Construction first builds the loading footer and adapter, then starts SearchTask, which posts
 * the photo to the image search API. One matching gtin opens CompareActivity directly and closes
 * the host activity. Several gtins are looked up one by one in LoadGtinInfoTask, and each answer
 * is appended to data on the UI thread. Every outcome is sent through mHandler, so the hosting
 * SearchResultsActivity shows the failure, offline or empty state on its own thread.
 */
package com.bh.price.search.snapit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priletra.price.R;
import com.bh.price.cache.ImageDownloader;
import com.bh.price.compare.CompareActivity;
import com.bh.price.log.DebugLog;
import com.bh.price.search.SearchResultsActivity;
import com.bh.price.util.ApiUtils;
import com.bh.price.util.BitmapUtil;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapSearchResultsView extends ListView{
	private final static String Tag = "SnapSearchResultsView";
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	/**
	 * Rows keyed by image_url, title, price and gtin; the list is only changed on the UI thread,
	 * where the adapter reads it.
	 */
	private List<Map<String, String>> data = null;
	/**
	 * Holds full product-info request URLs built by getGtinUrl, not bare gtins.
	 */
	private List<String> gtinList = null;
	private Resources mRes = null; 
	private SearchResultsActivity mActivity = null;
	private ImageDownloader mDownloader = null;
	private View mFooterView = null;
	private View mFooterViewLayout = null;
	private TextView mFooterViewInfo = null;
	private SnapSearchAdapter mAdapter = null;
	
	public SnapSearchResultsView(Context context) {
		super(context);
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRes = getResources();
		// The view can only be built inside a SearchResultsActivity; any other context throws
		// ClassCastException here.
		mActivity = (SearchResultsActivity)mContext;
		mDownloader = mActivity.getImageDownloader();
		init();
		// mHandler is a field initializer, so it already exists when search may post to it here,
		// even though it is declared further down.
		search();
	}
	
	/**
	 * 启动后，直接搜索
	 * @param context
	 * @param intent
	 */
	public SnapSearchResultsView(Context context, Intent intent) {
		super(context);
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRes = getResources();
		mActivity = (SearchResultsActivity)mContext;
		mDownloader = mActivity.getImageDownloader();
		init();
		search();
		
	}
	
	private void init(){
		DebugLog.d(Tag, "init ...");
		mFooterView = mInflater.inflate(R.layout.priceoz_list_loading, null);
    	mFooterViewLayout = mFooterView.findViewById(R.id.priceoz_list_loading_layout);
    	mFooterViewInfo = (TextView)mFooterView.findViewById(R.id.priceoz_list_loading_info);
    	mFooterViewInfo.setText(mRes.getString(R.string.priceoz_snap_searching));
		// The footer is attached before setAdapter, which ListView requires on older Android
		// versions.
		addFooterView(mFooterView);
		
		data = new ArrayList<Map<String,String>>();
		mAdapter = new SnapSearchAdapter();
		setAdapter(mAdapter);
		setOnItemClickListener(new mySnapItemClickListener());
	}
	
	private void search(){
		DebugLog.d(Tag, "start search");
		if(!NetworkUtil.isNetworkAvailable())
		{
			// Offline: no task is started and only the network-unavailable state is shown.
			mHandler.sendEmptyMessage(3); 
		}else
		{
			StringBuffer sb = new StringBuffer();
			sb.append(ApiUtils.getImageSearch());
			new SearchTask().execute(sb.toString());
		}
	}
	
	class SearchTask extends AsyncTask<String, Integer, JSONObject>{

		@Override
		protected JSONObject doInBackground(String... params) {
			DebugLog.d(Tag, "image search: " + params[0]);
			String fileName = "snap_temp";
	    	// The photo is read from a fixed file, snap_temp.jpg, in the root of external storage.
	    	Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName + ".jpg"));
	    	String stream = BitmapUtil.dealPicture(uri);
	    	// A missing or unreadable photo ends as a failed search.
	    	if (stream == null) {
	    		return null;
	    	}
	    	Map<String,String> postData = new HashMap<String, String>();
	    	postData.put("image_data", stream);
			// A null reply reaches onPostExecute, which reports it as a failed load.
			JSONObject json = NetworkUtil.doPost(params[0], postData);
			DebugLog.d(Tag, "snap results: " + json);
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			if(result == null)
			{
				mHandler.sendEmptyMessage(2); 
				super.onPostExecute(result);
				return;
			}
			
			// A reply without an info object counts as an empty search, not a failure.
			if(result.has("info"))
			{
				dealSeachResults(result);
			}
			else
			{
				mHandler.sendEmptyMessage(4); 
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 处理图片搜索结果
	 * 如果搜索到1个gtin,则跳转到price compare 页面,
	 *  如果为多个gtin，则获取各个gtin的基本信息：图片、商品名以及最低价格，
	 * @param json
	 */
	private void dealSeachResults(JSONObject json){
		try {
			JSONArray gtinAry = null;
			JSONObject info = json.getJSONObject("info");
			// getString on an array field returns its JSON text, so an empty array compares equal
			// to "[]"; a missing or empty gtin list both leave gtinAry null.
			if(info.has("gtin") && !info.getString("gtin").equals("[]"))
			{
				gtinAry = info.getJSONArray("gtin");
			}
			
			if(gtinAry == null)
			{
				//没搜索到结果
				mHandler.sendEmptyMessage(4); 
			}else
			{
				DebugLog.d(Tag, "gtin numbers : " + gtinAry.length());
				// A single match skips the list and goes straight to comparison.
				if(gtinAry.length() == 1)
				{
					String gtin = gtinAry.getString(0);
					goCompare(gtin);
				}else
				{
					//获取各个gtin 的数据 并展示到list view里
					gtinList = new ArrayList<String>();
					for(int i=0; i<gtinAry.length(); i++)
					{
						gtinList.add(getGtinUrl(gtinAry.getString(i)));
					}
					new LoadGtinInfoTask().execute();
				}
			}
		} catch (JSONException e) {
			// Any shape mismatch, such as info not being an object, is shown as a failed load.
			mHandler.sendEmptyMessage(2); 
		}
	}
	
	class LoadGtinInfoTask extends AsyncTask<String, Integer, String>
	{

		@Override
		protected String doInBackground(String... params) {
			// The lookups run one after another on this single background thread, so rows appear
			// in gtin order.
			for(int i=0; i<gtinList.size(); i++)
			{
				// Each request adds at most one row, which setGtinInfo hands to the UI thread.
				setGtinInfo(gtinList.get(i));
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The runnables that setGtinInfo posted were queued on the UI thread before this
			// callback, so every row is already in data when the footer is hidden.
			mAdapter.notifyDataSetChanged();
			mHandler.sendEmptyMessage(1); 
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * 跳转到购物比价页面
	 * @param gtin
	 */
	private void goCompare(String gtin){
		DebugLog.d(Tag, "gtin = " + gtin);
		Intent intent = new Intent();
		intent.setClass(mActivity, CompareActivity.class);
		// CLEAR_TOP together with finish below keeps Back from returning to this results screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("gtin", gtin);
		intent.putExtra("iscompare", true);
		// 978/0978 开头的为图书
		if(gtin.startsWith("978") || gtin.startsWith("0978")) {
			intent.putExtra("cat_id", "10");
		} else {
			intent.putExtra("cat_id", "96");
		}
		mActivity.startActivity(intent);
		mActivity.finish();
	}
	
	
	/**
	 * 获取gtin的url
	 * @param gtin
	 * @return
	 */
	private String getGtinUrl(String gtin){
		StringBuffer sb = new StringBuffer();
		sb.append(ApiUtils.getProdInfo());
		sb.append("gtin=" + gtin);
		sb.append("&thumbnails=160");
		sb.append(Utils.addLogInfo());
		// The fl list limits the reply to the four fields that setGtinInfo reads.
		sb.append("&fl=gtin,reference_price,image_url,title");
		return sb.toString();
	}
	
	
	/**
	 * 获取各个gtin的图片、商品名称以及最低价格
	 * @param url
	 */
	private void setGtinInfo(String url){
		JSONObject json = NetworkUtil.doGet(url);
		// A lookup with no answer ends in the failed panel.
		if (json == null) {
			mHandler.sendEmptyMessage(2);
			return;
		}
		try {
			if(json.has("info"))
			{
				JSONObject info = json.getJSONObject("info");
				Map<String,String> item = new HashMap<String, String>();
				
				// Each field defaults to an empty string, so the adapter never formats a null for
				// a missing value.
				item.put("image_url", ""); 
				if(info.has("image_url"))
				{
					item.put("image_url", info.getString("image_url"));
				}
				
				item.put("title", "");
				if(info.has("title"))
				{
					item.put("title", info.getString("title"));
				}
				
				item.put("price", "");
				if(info.has("reference_price"))
				{
					// reference_price is whole cents: "1999" gives 19.99. String.format uses the
					// default locale, so some locales print 19,99.
					int price = Integer.parseInt(info.getString("reference_price"));
					item.put("price", String.format("%.2f", price/100f));
				}
				
				// gtin is required here: if it is missing, getString throws, the row is dropped
				// and the error is only logged.
				item.put("gtin", info.getString("gtin")); 
				
				//放进集合
				final Map<String,String> row = item;
				// setGtinInfo runs on a background thread, so the row is handed to the UI thread,
				// which is the only place data and the adapter change.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						data.add(row);
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		} catch (JSONException e) {
			DebugLog.e(Tag, e.toString());
		}
	}
	
	// 1: 加载成功，2: 加载失败，3: 网络不可用，4: 搜索结果为空
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 1:
				dealLoadSuccess();
				break;
			case 2:
				mActivity.dealLoadFailed();
				break;
			case 3:
				mActivity.dealNetworkUnvailable();
				break;
			case 4:
				mActivity.dealSeachEmpty();
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	
	/**
	 * 商品加载完成，移除footer
	 */
	private void dealLoadSuccess(){
		mFooterViewLayout.setVisibility(View.GONE);
	}
	
	
	class SnapSearchAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row; callers read data directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.search_snap_list_item, null);
				mHolder = new ViewHolder();
				mHolder.itemImg = (ImageView)convertView.findViewById(R.id.search_list_item_image);
				mHolder.itemName = (TextView)convertView.findViewById(R.id.search_list_item_name);
				mHolder.itemPrice = (TextView)convertView.findViewById(R.id.search_list_item_price);
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder)convertView.getTag();
			}
			
			String nameFmt = getResources().getString(R.string.search_list_item_name);
			// Rows are numbered from one, so position 0 is shown as item 1.
			mHolder.itemName.setText(String.format(nameFmt, position + 1, data.get(position).get("title")));
			
			String priceFmt = getResources().getString(R.string.search_list_item_price);
			mHolder.itemPrice.setText(String.format(priceFmt, data.get(position).get("price")));
			
			String imageUrl = data.get(position).get("image_url");
			// An empty URL skips the download, leaving the image view as inflated or recycled.
			if(imageUrl != null && !imageUrl.equals(""))
			{
				mDownloader.DisplayImage(imageUrl, mHolder.itemImg);
			}
			return convertView;
		}
		
		
	}
	
	class ViewHolder{
		ImageView itemImg;
		TextView itemName;
		TextView itemPrice;
	}

	class mySnapItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DebugLog.d(Tag, "position = " + position);
			// The loading footer follows the data and opens nothing.
			if (position < data.size()) {
				goCompare(data.get(position).get("gtin"));
			}
		}
		
	}
}
