/*
 * Shows search results for a query passed in the starting intent and hands the search itself to a
 * shared SearchController. onCreate prepares the image disk cache and downloader, binds the
 * controller to this activity and wires the views. It then registers the result container and
 * passes the intent to the controller. The deal methods replace the result view with a network,
 * load-failure or empty-result panel.
 */
package com.bh.price.search;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;
import com.bh.price.cache.ImageDownloader;
import com.bh.price.control.search.SearchController;
import com.bh.price.log.DebugLog;

public class SearchResultsActivity extends BaseActivity 
                                   implements View.OnClickListener {
	
	private static final String Tag = "SearchResultsActivity";
	
	private SearchController mController = null;
	
	private SearchView mSearchView = null;
	private View networkUnvailableLayout = null;
	private View loadFailedLayout = null;
	private View emptySearch = null;
	
	
	private ImageDownloader mDownloader = null;
	
	private String keyWords = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The cache and downloader are prepared before super.onCreate, so both exist before any
		// other setup in this method runs.
		ImageDownloader.initDiskCache(this, "search");
		mDownloader = new ImageDownloader();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_results);
		// The controller comes from a static getter and is given this activity as its context.
		mController = SearchController.getController();
		mController.setContext(this);
		
		initViews();
		
		initData();
	}
	
	private void initViews(){
		mSearchView = (SearchView)findViewById(R.id.search_root_view);
		
		networkUnvailableLayout = findViewById(R.id.network_unavailable_layout);
		networkUnvailableLayout.setOnClickListener(this);
		
		loadFailedLayout = findViewById(R.id.reload_layout);
		emptySearch = findViewById(R.id.priceoz_search_empty_layout);
		
		findViewById(R.id.priceoz_search_again).setOnClickListener(this);
		
		findViewById(R.id.back).setOnClickListener(this);
	}
	
	/**
	 * The query extra sets keyWords and the header text; the value extra is only logged. If query
	 * is absent, keyWords stays empty.
	 */
	private void initData(){
		Intent mIntent = getIntent();
		if(mIntent.hasExtra("query"))
		{
			keyWords = getIntent().getStringExtra("query");
			((TextView)findViewById(R.id.search_key)).setText(keyWords);
		}
		if(mIntent.hasExtra("value"))
		{
			String value = mIntent.getStringExtra("value");
			Log.d(Tag, "results ---- > "+value);
		}
		
		// The result view is registered before controll receives the full intent.
		mController.registerRootViewContainer(mSearchView);
		mController.controll(mIntent);
	}
	
	public ImageDownloader getImageDownloader(){
		return mDownloader;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Each deal method hides the result view and shows one panel. It does not hide the other
	 * panels.
	 */
	public void dealNetworkUnvailable(){
		mSearchView.setVisibility(View.GONE);
		networkUnvailableLayout.setVisibility(View.VISIBLE);
	}
	
	public void dealLoadFailed(){
		mSearchView.setVisibility(View.GONE);
		loadFailedLayout.setVisibility(View.VISIBLE);
	}
	
	public void dealSeachEmpty(){
		mSearchView.setVisibility(View.GONE);
		emptySearch.setVisibility(View.VISIBLE);
		// An empty keyword uses the simple message string. keyWords is still passed as a format
		// argument, but it is empty then.
		if(!keyWords.equals(""))
			((TextView)emptySearch.findViewById(R.id.search_empty_info)).setText(String.format(getResources().getString(R.string.snapit_search_no_match_message), keyWords));
		else
			((TextView)emptySearch.findViewById(R.id.search_empty_info)).setText(String.format(getResources().getString(R.string.snapit_search_no_match_message_simple), keyWords));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key clears the controller through removeAll before finishing, and
		// super.onKeyDown still runs afterwards. The on-screen back button only finishes.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			DebugLog.d(Tag, "back");
			mController.removeAll();
			finish();
		}
			
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.priceoz_search_again:
			finish();
			break;
		case R.id.network_unavailable_layout:
			// The network panel opens the system settings screen instead of retrying.
			Intent mSetting = new Intent(Settings.ACTION_SETTINGS);
			startActivity(mSetting);
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
}
