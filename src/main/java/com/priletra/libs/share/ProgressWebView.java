/*
 * Installs its own WebChromeClient at construction so page-load progress reaches the inherited
 * updateProgress.
 */
package com.priletra.libs.share;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.bh.price.browser.ProgressWebview;

/**
 * A ProgressWebview that drives its own progress bar, for callers that set no WebChromeClient.
 */
public class ProgressWebView extends ProgressWebview {
	public ProgressWebView(Context context) {
		super(context);
		init();
	}

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// A WebChromeClient set later by a caller replaces this one, and the bar then stops
		// updating unless that client forwards progress itself.
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				updateProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
	}
}
