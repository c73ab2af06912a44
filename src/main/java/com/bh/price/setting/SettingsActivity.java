/*
 * A settings screen with a version check, an image-mode switch, cache clearing and an expandable
 * Wi-Fi introduction, plus a back button. Clicks on the rows are routed through onClick. Cache
 * clearing runs in ClearCacheTask, which shows a progress indicator, clears the cache off the UI
 * thread, then re-reads and formats the cache size. The version check sets up the shared
 * CheckForUpgrade instance and runs startCheck in the background, and replies come back through
 * mHandler. The image-mode switch writes its state to UserStateUtil and updates its label at once.
 */
package com.bh.price.setting;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;
import com.bh.price.cache.CacheManager;
import com.bh.price.home.Constants;
import com.bh.price.log.DebugLog;
import com.bh.price.upgrade.CheckForUpgrade;
import com.bh.price.upgrade.Consts;
import com.bh.price.util.CustomToast;
import com.bh.price.util.FlurryUtil;
import com.bh.price.util.HomeUtil;
import com.bh.price.util.UserStateUtil;
import com.bh.price.util.VersionUtil;
import com.bh.price.view.SwitchButton;

public class SettingsActivity extends BaseActivity implements View.OnClickListener{
	private final static String Tag = "SettingsActivity";
	private IntroductionView mSettingParentView = null;
	private LinearLayout mSettingWifiIntroLayout = null;
	private View mUpgradeLayout = null;
	private View mWifiLayout = null;
	private View mIntroLayout = null;
	private View mCacheLayout = null;
	private TextView mVersionText = null;// 当前版本号
	private TextView mIntroInfoText = null;// 显示Wi-Fi简介
	private TextView mCacheSize = null;
	private TextView mWifiInfo = null;
	private SwitchButton mWifiSwitchButton = null;
	/**
	 * A shared singleton; its handler and context are set anew on each check, so the last screen
	 * to start a check receives its replies.
	 */
	CheckForUpgrade upgrade = CheckForUpgrade.getInstance();
	private LayoutInflater mInflater = null;
	private LinearLayout.LayoutParams mParams = null;
	private CacheManager mCacheManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCacheManager = CacheManager.getInstance(this);
		setContentView(R.layout.activity_settings);
		mInflater = getLayoutInflater();
		initViews();
		FlurryUtil.onPageView();
	}

	private void initViews() {
		mSettingWifiIntroLayout = (LinearLayout) findViewById(R.id.setting_wifi_intro_layout);
		mUpgradeLayout = findViewById(R.id.priceoz_upgrade_layout);

		mVersionText = (TextView) findViewById(R.id.priceoz_upgrade_current_version);
		mVersionText.setText(VersionUtil.getVersionName());
		mWifiLayout = findViewById(R.id.priceoz_wifi_layout);

		mWifiSwitchButton = (SwitchButton) mWifiLayout.findViewById(R.id.priceoz_wifi_switch_btn);
		mWifiInfo = (TextView) mWifiLayout.findViewById(R.id.priceoz_wifi_info);
		// The switch is set from the stored setting before its listener is attached further down,
		// so this initial setChecked does not write the setting back.
		mWifiSwitchButton.setChecked(UserStateUtil.getImageSetting());
		if(UserStateUtil.getImageSetting())
		{
			mWifiInfo.setText(getResources().getString(R.string.priceoz_wifimode_opened));
		}else
		{
			mWifiInfo.setText(getResources().getString(R.string.priceoz_wifimode_closed));
		}
		DebugLog.d(Tag, "img_set=" + UserStateUtil.getImageSetting());
		// The introduction layout is inflated once here and only attached when the Wi-Fi row is
		// tapped.
		mIntroLayout = mInflater.inflate(R.layout.settings_introduction, null);
		mSettingParentView = (IntroductionView) mIntroLayout.findViewById(R.id.setting_parent_view);
		mIntroInfoText = (TextView) mIntroLayout.findViewById(R.id.setting_intro_info);
		
		mCacheLayout = findViewById(R.id.priceoz_clearcache_layout);
		mCacheSize = (TextView)mCacheLayout.findViewById(R.id.priceoz_cache_size);
		// The size is read on the UI thread at startup, and again after each clear.
		float size = getCacheSize();
		String cacheSize = HomeUtil.getCacheFormat(size);
		mCacheSize.setText(cacheSize);
		mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		mUpgradeLayout.setOnClickListener(this);
		mWifiLayout.setOnClickListener(this);
		mCacheLayout.setOnClickListener(this);
		mWifiSwitchButton.setOnCheckedChangeListener(new mySwitcherListener());
		findViewById(R.id.back).setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.priceoz_upgrade_layout:
			checkingVersion();
			break;
		case R.id.priceoz_clearcache_layout:
			new ClearCacheTask().execute();
			break;
		case R.id.priceoz_wifi_layout:
			showWifiIntroInfo();
			break;
		case R.id.back:
			finish();
			break;
		}
	}
	
	
	private void checkingVersion(){
		// The handler must be set before the check starts, or messages such as "already latest"
		// (UPGRADE_LATEST) would reach a previous handler.
		upgrade.setHandler(mHandler);
		upgrade.setContext(SettingsActivity.this);
		//设置升级信息
		upgrade.setAppUpdateInfo(Constants.StringConst.APP_UPGRADE_NAME, 
				Constants.StringConst.APP_UPGRADE_OS, 
				Constants.StringConst.APP_UPGRADE_COUNTRY);
		// startCheck runs on a background thread; any reply the user sees comes through mHandler.
		new CheckVersionTask().execute("");
	}
	
	
	private void showWifiIntroInfo(){
		// The flag mirrors whether mIntroLayout is attached, so taps alternate between adding and
		// removing it; adding it twice would throw because the view would already have a parent.
		if(!mSettingParentView.isShowing())
		{
			mIntroInfoText.setText(getResources().getString(R.string.priceoz_wifi_intro));
			mSettingWifiIntroLayout.addView(mIntroLayout, mParams);
			mSettingParentView.setShowing(true);
		}else
		{
			mSettingWifiIntroLayout.removeView(mIntroLayout);
			mSettingParentView.setShowing(false);
		}
	}

	class CheckVersionTask extends AsyncTask<String, String, String>{
		
		@Override
		protected String doInBackground(String... params) {
			upgrade.startCheck();
			return null;
		}
		
	}
	
    class ClearCacheTask extends AsyncTask<Void, Integer, String>{

		@Override
		protected String doInBackground(Void... params) {
			clearCache();
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Reverses onPreExecute: the arrow comes back, the spinner hides and the freshly read
			// size is shown.
			findViewById(R.id.cache_priceoz_arrow_right).setVisibility(View.VISIBLE);
			findViewById(R.id.clear_cache_progress).setVisibility(View.GONE);
			float size = getCacheSize();
			String cacheSize = HomeUtil.getCacheFormat(size);
			mCacheSize.setText(cacheSize);
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the clear starts, swapping the arrow for a progress
			// spinner while keeping its space.
			findViewById(R.id.cache_priceoz_arrow_right).setVisibility(View.INVISIBLE);
			findViewById(R.id.clear_cache_progress).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
    	
    }
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only UPGRADE_LATEST (app already up to date) is handled; other upgrade messages are ignored.
			case Consts.UPGRADE_LATEST:
				// app已是最新版本的提示
				CustomToast.showBottomToast(Constants.StringConst.APP_LATEST);
				break;

			}
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * 清除缓存
	 */
	public void clearCache(){
		mCacheManager.clearCache();
	}
	
	/**
	 * Returns the raw size from CacheManager; HomeUtil.getCacheFormat turns it into display text.
	 */
	public float getCacheSize(){
		return mCacheManager.getCacheSize();
	}
	
	class mySwitcherListener implements CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The stored setting and the label are updated together, so the text always matches
			// the switch.
			if(isChecked)
			{
				DebugLog.d(Tag, "state = " + isChecked);
				UserStateUtil.setImageSetting(true);
				mWifiInfo.setText(getResources().getString(R.string.priceoz_wifimode_opened));
			}else
			{
				DebugLog.d(Tag, "state = " + isChecked);
				UserStateUtil.setImageSetting(false);
				mWifiInfo.setText(getResources().getString(R.string.priceoz_wifimode_closed));
			}
		}
		
	}
}
