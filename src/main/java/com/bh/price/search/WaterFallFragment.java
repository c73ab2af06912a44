/*
 * Shows the host activity's results in a multi-column photo wall with a load-more footer. The host
 * must be a KeySearchResultsActivity. onCreate takes the host's downloader and onActivityCreated
 * builds the adapter from the host's data. Load-more requests and item clicks are passed back to
 * the host, and clicks carry their position. refreshData rebuilds the adapter from the host's
 * current list, and loadCompleted ends a load-more round.
 */
package com.bh.price.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priletra.android.view.photowall.MultiColumnListView;
import com.priletra.android.view.photowall.PLA_AdapterView;
import com.priletra.android.view.photowall.PhotoWallView;
import com.priletra.price.R;
import com.bh.price.cache.ImageDownloader;
import com.bh.price.view.LoadingInfoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WaterFallFragment extends Fragment {
	
	private static final String Tag = "WaterFallFragment";
	
	private PhotoWallView mPhotoWallView = null; 
	private PhotoWallAdapter mAdapter = null;
	private ImageDownloader mDownloader = null;
	
	private List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
	
	private KeySearchResultsActivity mActivity = null;
	
	private View mLoadinglayout = null;
	
	private View mFooterView = null;
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The loading panel is shown and hidden within this same call, so it only wraps the
		// adapter setup.
		mLoadinglayout.setVisibility(View.VISIBLE);
		
		// The list returned by the host replaces the fragment's initial empty list.
		dataList = mActivity.getDataForWaterFall();
		mAdapter = new PhotoWallAdapter(mActivity, mDownloader, dataList);
		mPhotoWallView.setAdapter(mAdapter);
		
		mLoadinglayout.setVisibility(View.GONE);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The cast fails with ClassCastException under any other host activity. The downloader is
		// taken before super.onCreate.
		mActivity = (KeySearchResultsActivity)getActivity();
		mDownloader = mActivity.getDownloader();
		super.onCreate(savedInstanceState);
    }  
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	final View mWaterFallView = inflater.inflate(R.layout.waterfall_layout, null);
    	// The footer is inflated here and attached in initViews, before onActivityCreated sets the
    	// adapter.
    	mFooterView = inflater.inflate(R.layout.ios_listview_footer, null);
    	
    	initViews(mWaterFallView);
    	
    	return mWaterFallView;
	}
    
    private void initViews(View rootView){
    	mPhotoWallView = (PhotoWallView) rootView.findViewById(R.id.waterfall_list);
    	mPhotoWallView.addFooterView(mFooterView);
    	mLoadinglayout = ((LoadingInfoView)rootView.findViewById(R.id.loading_layout));
    	//设置加载提示
    	((LoadingInfoView)mLoadinglayout).init("加载中...");
    	
    	// Reaching the end asks the host to load more. loadCompleted closes that round through
    	// onLoadMoreComplete.
    	mPhotoWallView.setOnLoadMoreListener(new MultiColumnListView.OnLoadMoreListener() {
    		
			@Override
			public void onLoadMore() {
				mActivity.loadMore();	
			}
		});
    	
		mPhotoWallView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			
			public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is passed to the host unchanged.
				mActivity.jumpToCommodityInfo(position);				
			}
			
		});
    
    }
    
    //加载请求完成
    public void loadCompleted(){
    	mPhotoWallView.onLoadMoreComplete();
    	
    }
    
    /**
     * A new adapter is built instead of updating the old one, so the wall is reset to the host's
     * current list.
     */
    public void refreshData(){
    	mLoadinglayout.setVisibility(View.VISIBLE);
    	
		dataList = mActivity.getDataForWaterFall();
		mAdapter = new PhotoWallAdapter(mActivity, mDownloader, dataList);
		mPhotoWallView.setAdapter(mAdapter);
		
		mLoadinglayout.setVisibility(View.GONE);
    	
    }
       
    @Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void closeFragment(){
		// The removal uses the fragment manager this fragment is attached to, and commit schedules
		// it.
		FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction(); 
		fragmentTransaction.remove(this);
		fragmentTransaction.commit();
	}
	
	public void setFooterViewVisible(int visiblity){
		// The footer is null until onCreateView runs, so calls made before that are ignored.
		if(mFooterView != null){
			mFooterView.setVisibility(visiblity);
		}	
	}

}
