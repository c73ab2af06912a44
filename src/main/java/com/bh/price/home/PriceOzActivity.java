/*
 * Launch screen that routes the user: on first use it hands off to WelcomeActivity and finishes,
 * otherwise it shows a pre-start layout and, after a 100 ms delay, checks the network and then the
 * app version. The version check runs through the shared CheckForUpgrade instance on an AsyncTask,
 * and its outcome comes back as messages to mHandler, which decides whether to open HomeActivity.
 * Each path that opens another screen finishes this activity, so Back does not return here.
 */
package com.bh.price.home;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;
import com.bh.price.upgrade.CheckForUpgrade;
import com.bh.price.upgrade.Consts;
import com.bh.price.util.CustomToast;
import com.bh.price.util.HomeUtil;
import com.bh.price.util.NetworkUtil;

public class PriceOzActivity extends BaseActivity {

	CheckForUpgrade upgrade = CheckForUpgrade.getInstance();
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// UPGRADE_CANCEL and DOWNLOAD_START show a toast and then open home, UPGRADE_LATEST opens
			// home silently, UPGRADE_SURE leaves this screen up with no further action here.
			if(msg.what == Consts.UPGRADE_CANCEL ){
				CustomToast.showToast(R.string.download_cancel);
				startHomeActivity();
			} else if(msg.what == Consts.UPGRADE_LATEST){
				startHomeActivity();
			} else if(msg.what == Consts.UPGRADE_SURE){
			} else if(msg.what == Consts.DOWNLOAD_START){
				CustomToast.showToast(R.string.downloading_background);
				startHomeActivity();
			}
			super.handleMessage(msg);
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if( HomeUtil.isFirstUse() ){
			Intent welIntent = new Intent(this, WelcomeActivity.class);
			startActivity(welIntent);
			finish();
		} else {
			setContentView(R.layout.priceoz_prestart);
			// Posting through mHandler runs checkAction on the main thread, where it shows a toast
			// or starts HomeActivity.
			mHandler.postDelayed(checkAction, 100);
		}
	}
	
	/**
	 * The three setters run before the task starts so that startCheck uses this activity's
	 * handler, context and app info; the task's String argument is never read.
	 */
	private void checkingVersion(){
		upgrade.setHandler(mHandler);
		upgrade.setContext(this);
		upgrade.setAppUpdateInfo(Constants.StringConst.APP_UPGRADE_NAME,
				Constants.StringConst.APP_UPGRADE_OS, Constants.StringConst.APP_UPGRADE_COUNTRY);
		new CheckVersionTask().execute("");
	}
	
	private void startHomeActivity(){
		Intent intent = new Intent(this, HomeActivity.class); 
		startActivity(intent);
		finish();
	}
	
	class CheckVersionTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			upgrade.startCheck();
			return null;
		}
	}
	
	Runnable checkAction = new Runnable() {
		@Override
		public void run() {
			if (!NetworkUtil.isNetworkAvailable()) {
				CustomToast.showToast(R.string.priceoz_network_unaval );
				startHomeActivity();
			} else {
				checkingVersion();
			}
		}
	};
}
