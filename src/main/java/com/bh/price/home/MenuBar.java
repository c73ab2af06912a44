/*
 * Slide-in side menu hosted by a HomeActivity. onFinishInflate inflates the menu layout, makes
 * touches on the outside area close the menu, wires the items and shows the current cache size.
 * The isMenuShowing flag guards openMenu and closeMenu, so a repeated call does not restart an
 * animation, and showMenu toggles between them. Opening refreshes the cache size on a background
 * task. Clearing the cache swaps the arrow for a progress bar while the work runs, then reads the
 * size again.
 */
package com.bh.price.home;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priletra.price.R;
import com.bh.price.setting.SettingsActivity;
import com.bh.price.util.HomeUtil;

public class MenuBar extends LinearLayout {
	private static final String Tag = "MenuBar";

	private View mMenuBarContent = null;

	private View mMenuBarOutside = null;

	private View mMenuContentLayout = null;

	private TextView mCacheSizeText = null;

	private ProgressBar mClearCacheBar = null;

	private ImageView mCacheArrowRight = null;

	private boolean isMenuShowing = false;

	private HomeActivity mHomeActivity = null;

	private LayoutParams mParams = null;
	
	private Animation mLeftInAnim;
	
	private Animation mLeftOutAnim;

	public MenuBar(Context context) {
		super(context);

		// The context must be a HomeActivity; the cast throws otherwise.
		mHomeActivity = (HomeActivity) getContext();
		
		mLeftInAnim = AnimationUtils.loadAnimation(mHomeActivity, R.anim.menu_left_in_anim);
		mLeftOutAnim = AnimationUtils.loadAnimation(mHomeActivity, R.anim.menu_left_out_anim);
	}

	public MenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		mHomeActivity = (HomeActivity) getContext();
		
		mLeftInAnim = AnimationUtils.loadAnimation(mHomeActivity, R.anim.menu_left_in_anim);
		mLeftOutAnim = AnimationUtils.loadAnimation(mHomeActivity, R.anim.menu_left_out_anim);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mMenuBarContent = inflate(getContext(), R.layout.priceoz_menu_layout,
				null);
		mMenuContentLayout = mMenuBarContent
				.findViewById(R.id.priceoz_menu_content_layout);

		mParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		addView(mMenuBarContent, mParams);
		mMenuBarOutside = mMenuBarContent
				.findViewById(R.id.priceoz_menu_outside);

		// Any touch on the outside area closes the menu and is consumed there.
		mMenuBarOutside.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				closeMenu();
				return true;
			}
		});

		initMenu();
	}

	/**
	 * Reads and formats the cache size off the UI thread; onPostExecute then sets the label on the
	 * UI thread.
	 */
	class RefreshTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			float size = mHomeActivity.getCacheSize();
			String cacheSize = HomeUtil.getCacheFormat(size);

			return cacheSize;
		}

		@Override
		protected void onPostExecute(String result) {
			mCacheSizeText.setText(result);
			super.onPostExecute(result);
		}

	}

	public void openMenu() {
		// Setting the flag before the animation starts keeps a second call from starting another
		// open.
		if (!isMenuShowing) {
			isMenuShowing = true;
			startOpenMenuAnim();
			new RefreshTask().execute();
		}
	}

	public void closeMenu() {
		if (isMenuShowing) {
			isMenuShowing = false;
			startCloseMenuAnim();
		}
	}

	public void showMenu() {
		if (isMenuShowing) {
			closeMenu();
		} else {
			openMenu();
		}
	}

	public boolean isMenuShowing() {
		return isMenuShowing;
	}

	/**
	 * The panel becomes visible at once, and the outside area is shown only when the slide-in
	 * animation ends.
	 */
	private void startOpenMenuAnim() {
		setVisibility(View.VISIBLE);
		setAnimation(mLeftInAnim);
		mLeftInAnim.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				mMenuBarOutside.setVisibility(View.VISIBLE);
			}
		});
		mLeftInAnim.start();
	}

	/**
	 * The panel is hidden at once, and the outside area is hidden when the slide-out animation
	 * starts.
	 */
	private void startCloseMenuAnim() {
		setVisibility(View.GONE);
		setAnimation(mLeftOutAnim);
		mLeftOutAnim.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				mMenuBarOutside.setVisibility(View.GONE);	
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		mLeftOutAnim.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	/**
	 * Must run after the menu layout is added, because the items are found in it.
	 */
	private void initMenu() {
		findViewById(R.id.priceoz_menu_settings).setOnClickListener(
				new myMenuListener());
		findViewById(R.id.priceoz_menu_home).setOnClickListener(
				new myMenuListener());
		findViewById(R.id.priceoz_menu_signin).setOnClickListener(
				new myMenuListener());
		findViewById(R.id.priceoz_menu_account).setOnClickListener(
				new myMenuListener());
		findViewById(R.id.priceoz_menu_clear_cache).setOnClickListener(
				new myMenuListener());
		findViewById(R.id.priceoz_menu_change_country).setOnClickListener(
				new myMenuListener());
		findViewById(R.id.priceoz_menu_quit_app).setOnClickListener(
				new myMenuListener());

		mCacheSizeText = (TextView) mMenuContentLayout
				.findViewById(R.id.cache_size_lable);
		mCacheArrowRight = (ImageView) mMenuContentLayout
				.findViewById(R.id.cache_priceoz_arrow_right);
		mClearCacheBar = (ProgressBar) mMenuContentLayout
				.findViewById(R.id.priceoz_menu_item_progress);

		// The first cache size is read on the UI thread during inflation; later refreshes go
		// through RefreshTask.
		float size = mHomeActivity.getCacheSize();
		String cacheSize = HomeUtil.getCacheFormat(size);
		mCacheSizeText.setText(cacheSize);
	}

	class myMenuListener implements View.OnClickListener {

		public void onClick(View v) {
			// Only clear cache, change country, settings and quit have cases here.
			switch (v.getId()) {
			case R.id.priceoz_menu_clear_cache:
				clearCache();
				break;

			case R.id.priceoz_menu_change_country:
				changeCountry();
				break;

			case R.id.priceoz_menu_settings:
				goSettings();
				break;

			case R.id.priceoz_menu_quit_app:
				quitApp();
				break;
			}
		}
	}

	private void clearCache() {
		new ClearCacheTask().execute();
	}

	private void changeCountry() {
		// The menu is closed after the new screen is launched.
		Intent intent = new Intent(mHomeActivity, ChangeCountryActivity.class);
		mHomeActivity.startActivity(intent);
		closeMenu();
	}

	private void goSettings() {
		Intent intent = new Intent(mHomeActivity, SettingsActivity.class);
		mHomeActivity.startActivity(intent);
		closeMenu();
	}

	private void quitApp() {
		mHomeActivity.quitApp();
	}

	/**
	 * onPreExecute swaps the arrow for the progress bar on the UI thread, the clear runs in the
	 * background, and onPostExecute restores the arrow and reads the new size on the UI thread.
	 */
	class ClearCacheTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			mHomeActivity.clearCache();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mCacheArrowRight.setVisibility(View.VISIBLE);
			mClearCacheBar.setVisibility(View.GONE);

			float size = mHomeActivity.getCacheSize();
			String cacheSize = HomeUtil.getCacheFormat(size);
			mCacheSizeText.setText(cacheSize);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			mCacheArrowRight.setVisibility(View.INVISIBLE);
			mClearCacheBar.setVisibility(View.VISIBLE);

			super.onPreExecute();
		}

	}

}
