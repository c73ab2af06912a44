/*
 * A LinearLayout meant for scan search results; its constructor stores the context, the intent,
 * fill-width layout params and a layout inflater, then calls init, which adds nothing to the
 * layout.
 */
package com.bh.price.search.scanit;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.bh.price.search.SearchResultsActivity;

public class ScanSearchResultView extends LinearLayout{
	private final static String Tag = "ScanSearchResultView";
	private Intent searchIntent = null;
	private Context mContext = null;
	private SearchResultsActivity mActivity = null;
	private LinearLayout.LayoutParams params = null;
	private LayoutInflater mInflater = null;

	public ScanSearchResultView(Context context, Intent intent) {
		super(context);
		mContext = context;
		searchIntent = intent;
		// The cast means the context must be a SearchResultsActivity, or construction throws
		// ClassCastException.
		mActivity = (SearchResultsActivity)mContext;
		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}
	
	public void init(){
		
		
	}

}
