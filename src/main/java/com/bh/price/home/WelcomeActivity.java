/*
 * First-run guide: a ViewPager shows one full-screen, centre-cropped image per entry in pagesId,
 * with a row of indicator images beneath it, one of which is marked selected for the current page.
 * Scrolling past the last page clears the first-use flag and restarts PriceOzActivity, which then
 * skips this guide. initViews must run before initIndicator, because it sizes mImgsList and builds
 * the page list that the indicator loop counts.
 */
package com.bh.price.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;
import com.bh.price.util.HomeUtil;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity {
	
	private ViewPager mPager = null;
	private LinearLayout mIndicatorLayout = null;
	private List<View> mListViews = null;
	private CustomPagerAdapter mAdapter = null;
	
	/**
	 * Each drawable becomes one page and one indicator, so the page count follows this array's
	 * length.
	 */
	private final int[] pagesId = {R.drawable.wel_1, R.drawable.wel_2,
		R.drawable.wel_3};
	
	private ImageView[] mImgsList = null;
	private boolean hasGuid = false;
	private boolean isLastOne = false; //is scroll to the last one
	private LayoutInflater mInflater = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		initViews();
		initIndicator();
	}
	
	private void initViews(){
		mPager = (ViewPager) findViewById(R.id.view_pager);
		mIndicatorLayout = (LinearLayout) findViewById(R.id.indicator_layout_id);
		
		int size = pagesId.length;
		mListViews = new ArrayList<View>(size);
		mImgsList = new ImageView[size];
		
		for( int i = 0; i < size; i++ ){
			mListViews.add(createPageView(i));
		}
		mAdapter = new CustomPagerAdapter(mListViews);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(changeListener);
	}
	
	private void initIndicator(){
		mInflater = getLayoutInflater();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		for( int i = 0; i< mListViews.size(); i++ ){
			// Inflated without a parent, so the wrap-content params passed to addView set its
			// size.
			ImageView indicator = (ImageView)mInflater.inflate(R.layout.indicator, null);
			mIndicatorLayout.addView(indicator, params);
			mImgsList[i] = indicator;
		}
		// Page 0 is shown first, so its indicator is marked before any page-change callback fires.
		setCurrentIndicator(0);
	}
	
	private View createPageView(int index){
		ImageView img = new ImageView(this);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		img.setLayoutParams(params);
		img.setImageResource(pagesId[index]);
		
		return img;
	}
	
	ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() {
		
		public void onPageSelected(int position) {
			setCurrentIndicator(position);
			System.out.println("onPageSelected --- " + position);
		}
		
		// Leaving the guide takes two scroll callbacks at the last position: the first sets
		// isLastOne, a later one jumps home, once, as the guide is finishing after it. Any callback
		// on an earlier page clears the flag, so one overscroll alone never exits.
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			System.out.println("onPageScrolled --- " + position);
			if( position < mListViews.size() -1 ){
				isLastOne = false;
			} else {
				if( isLastOne && !isFinishing() ){
					jumpToHome();
				}
				if( position == mListViews.size() -1 ){
					isLastOne = true;
				}
			}
		}
		
		public void onPageScrollStateChanged(int state) {
			System.out.println("onPageScrollStateChanged --- " + state);
		}
	};
	
	/**
	 * Marks only the indicator at index as selected and clears the rest; with three pages and
	 * index 1, indicators 0 and 2 are cleared.
	 */
	private void setCurrentIndicator(int index){
		int size = mImgsList.length;
		for( int i = 0; i < size;i++ ){
			if( index == i ){
				mImgsList[i].setSelected(true);
			} else {
				mImgsList[i].setSelected(false);
			}
		}
	}
	
	private void jumpToHome(){
		// The flag is cleared first so that the restarted PriceOzActivity takes its non-first-use
		// branch; CLEAR_TOP closes any activities above a PriceOzActivity already in the task.
		HomeUtil.setFitstUse(false);
		Intent intent = new Intent(this, PriceOzActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
