/*
 * Keeps one shared controller that replaces the content of a registered SearchView container with
 * a result view chosen by the search type in an Intent. Callers get the instance with
 * getController, then call setContext and registerRootViewContainer before controll or removeAll.
 * Both of those use the root view, and the context is passed to every result view that controll
 * builds. Each controll call clears the container and adds a newly built view, so only one result
 * view is shown at a time. A string type extra picks keyword, scan, snap or voice results, and any
 * unknown type falls back to keyword results.
 */
package com.bh.price.control.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.bh.price.home.Constants;
import com.bh.price.search.KeySearchNewView;
import com.bh.price.search.KeySearchView;
import com.bh.price.search.SearchView;
import com.bh.price.search.say.SaySearchResultsView;
import com.bh.price.search.scanit.ScanSearchResultView;
import com.bh.price.search.snapit.SnapSearchResultsView;

import java.util.HashMap;

public class SearchController {
	
	private static final String Tag = "SearchController";
	/**
	 * The single shared instance, created on the first getController call.
	 */
	private static SearchController mController = null;
	
	private Context mContext = null;
	private SearchView mRootView = null;
	// 放置入各个搜索结果
	private HashMap<Integer, View> mViewList = new HashMap<Integer, View>();
	
	private KeySearchView mKeySearchView = null;
	private ScanSearchResultView mScanResultsView = null;
	private SnapSearchResultsView mSnapSearchResultsView = null;
	private SaySearchResultsView mSaySearchResultsView = null;
	private KeySearchNewView mSearchNewView = null; //new Search

	/**
	 * Layout params that fill the parent, used when adding scan, snap and say views. Keyword views
	 * are added without them, so they get the container's default params.
	 */
	private LinearLayout.LayoutParams mLayoutParams = null;
	
	/**
	 * controll does not read these int codes; it dispatches on the string values in
	 * Constants.SearchType.
	 */
	public interface SearchType {
		/** 1为关键字搜索 */
		int SearchByKeyword = 1;
		/** 2为扫描搜索 */
		int SearchByScan = 2;
		/** 第3为图片搜索 */
		int SearchBySnap = 3;
		/** 4为语音搜索 */
		int SearchbySay = 4;
	}

	@SuppressLint("UseSparseArrays")
	private SearchController() {
		mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Returns the shared instance and creates it on the first call. The instance keeps whatever
	 * context and container were set last.
	 */
	public static SearchController getController() {
		if (mController == null) {
			mController = new SearchController();
		}
		return mController;
	}

	/**
	 * 设置上下文
	 * 
	 * @param con
	 */
	public void setContext(Context con) {
		mContext = con;
	}

	/**
	 * 注册整个布局的容器
	 * 
	 * @param rootContainer
	 */
	public void registerRootViewContainer(SearchView rootContainer) {
		mRootView = rootContainer;
	}

	/**
	 * 注册对应的搜索结果View
	 * 
	 * @param sView
	 *            注册进入的View
	 * @param searchType
	 *            对应的搜索的类型
	 */
	public void registerSearchResultsView(View sView, int searchType) {
		// Registering again with the same type replaces the earlier view for that key.
		mViewList.put(searchType, sView);
	}

	/**
	 * Clears every child of the root container. If registerRootViewContainer was never called,
	 * mRootView is null and this throws.
	 */
	public void removeAll() {
		mKeySearchView = null;
		mRootView.removeAllViews();
	}

	/**
	 * 控制请求的跳转
	 * 
	 * @param intent
	 */
	public void controll(Intent intent) {
		// 没有类型参数时，仅处理搜索动作并按关键字搜索
		if(!intent.hasExtra(Constants.SEARCH_INTENT_TYPE)){
			// Without a type extra, only ACTION_SEARCH intents are handled; any other action
			// returns and the shown view does not change.
			if (!intent.getAction().equals(Intent.ACTION_SEARCH)) {
				return;
			}
			// Writes the keyword type into the caller's own intent, so the view built below
			// receives that intent with the extra added.
			intent.putExtra(Constants.SEARCH_INTENT_TYPE, Constants.SearchType.SEARCH_OF_KEY);
		}
		String type = intent.getStringExtra(Constants.SEARCH_INTENT_TYPE);
		// Each branch clears the container first and then builds a new view from the intent, so
		// earlier result views are dropped rather than reused.
		if (type.equals(Constants.SearchType.SEARCH_OF_KEY)) {
			//new search
			mRootView.removeAllViews();
			mSearchNewView = new KeySearchNewView(mContext, intent);
			mSearchNewView.setOrientation(LinearLayout.VERTICAL);
			mRootView.addView(mSearchNewView);
		} else if (type.equals(Constants.SearchType.SEARCH_OF_SCAN)) {
			mRootView.removeAllViews();
			mScanResultsView = new ScanSearchResultView(mContext, intent);
			mScanResultsView.setOrientation(LinearLayout.VERTICAL);
			mRootView.addView(mScanResultsView, mLayoutParams);
		} else if (type.equals(Constants.SearchType.SEARCH_OF_SNAP)) {
			mRootView.removeAllViews();
			// Snap and say views get no setOrientation call, unlike keyword and scan views.
			mSnapSearchResultsView = new SnapSearchResultsView(mContext, intent);
			mRootView.addView(mSnapSearchResultsView, mLayoutParams);
		} else if (type.equals(Constants.SearchType.SEARCH_OF_SAY)) {
			mRootView.removeAllViews();
			mSaySearchResultsView = new SaySearchResultsView(mContext, intent);
			mRootView.addView(mSaySearchResultsView, mLayoutParams);
		} else {
			//new search
			mRootView.removeAllViews();
			// Any type string that matches none of the four known values gets the same keyword
			// view as SEARCH_OF_KEY.
			mSearchNewView = new KeySearchNewView(mContext, intent);
			mSearchNewView.setOrientation(LinearLayout.VERTICAL);
			mRootView.addView(mSearchNewView);
		}
	}
}
