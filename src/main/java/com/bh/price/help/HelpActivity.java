/*
 * Shows a titled page in a ProgressWebView with JavaScript enabled. onCreate inflates the layout
 * and wires the views before reading the title_name and url extras, because initData writes to
 * both the title view and the web view. Links tapped in the page load in the same web view, and
 * the back button finishes the activity.
 */
package com.bh.price.help;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.priletra.libs.share.ProgressWebView;
import com.priletra.price.BaseActivity;
import com.priletra.price.R;
import com.bh.price.util.CustomToast;
import com.bh.price.util.NetworkUtil;

public class HelpActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = "HelpActivity";
	
	private TextView mTitleText = null;
	private ProgressWebView mWebView = null;
	private String mCurrentUrl = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		this.initViews();
		this.initData();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		findViewById(R.id.back).setOnClickListener(this);
		
		mTitleText = (TextView) findViewById(R.id.help_title);
		
		mWebView = (ProgressWebView) findViewById(R.id.browser_webview);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		mWebView.setWebViewClient(new myWebViewClient());
		
	}
	
	private void initData() {
		String name = getIntent().getStringExtra("title_name");
		// A missing or empty title falls back to the default help title string.
		if(name == null || name.equals("")) {
			name = getResources().getString(R.string.help_title_default);
		}
		mTitleText.setText(name);
		
		// Web View here
		mCurrentUrl = getIntent().getStringExtra("url");
		// The network is checked before the URL, so an offline user sees the network message even
		// when no URL was given. Nothing is loaded in either error case.
		if (!NetworkUtil.isNetworkAvailable()) {
			CustomToast.showBottomToast(R.string.priceoz_network_unaval);
		} else if(mCurrentUrl == null || mCurrentUrl.equals("")) {
			CustomToast.showBottomToast(R.string.net_url_error);
		} else {
			mWebView.loadUrl(mCurrentUrl);
		}
	}
	
	private class myWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads the URL in this web view and returns true to tell WebView the app handled it,
			// so navigation stays inside the activity.
			mWebView.loadUrl(url);
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;

		default:
			break;
		}
	}
	
}
