/*
 * Checks HelpActivity, opened by its HELP action with a url extra. It covers the title, the page
 * the WebView loads, how links inside the page are followed, and the two cases that load nothing.
 * open builds and resumes the activity straight from the intent. An empty url and a missing
 * network both leave the WebView unloaded and show a toast, each with its own string. The network
 * case sets the ConnectivityManager's active network to null and restores it in finally, so later
 * tests keep their connection.
 */
package com.bh.price.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.priletra.price.AppRun;
import com.priletra.price.BaseApplication;
import com.priletra.price.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HelpActivityTest extends AppRun {
	private static final String PAGE = "http://m.priletra.com/help/cashback.html";

	private static HelpActivity open(String url) {
		Intent intent = new Intent("com.priletra.price.action.HELP").putExtra("url", url);
		return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
	}

	@Test
	public void helpPage() {
		HelpActivity help = open(PAGE);
		assertEquals(help.getString(R.string.help_title_default), ((TextView) help.findViewById(R.id.help_title)).getText().toString());
		WebView web = (WebView) help.findViewById(R.id.browser_webview);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		// The client returns true, taking the link over itself, and loads it in the same WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.priletra.com/help/orders.html"));
		assertEquals("http://m.priletra.com/help/orders.html", shadowOf(web).getLastLoadedUrl());
		help.findViewById(R.id.back).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void noUrlOrNoNetwork() {
		HelpActivity help = open("");
		assertNull(shadowOf((WebView) help.findViewById(R.id.browser_webview)).getLastLoadedUrl());
		// A missing url has its own message, separate from the no-network one.
		assertEquals(help.getString(R.string.net_url_error), ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) BaseApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo active = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			help = open(PAGE);
			assertNull(shadowOf((WebView) help.findViewById(R.id.browser_webview)).getLastLoadedUrl());
			assertEquals(help.getString(R.string.priceoz_network_unaval), ShadowToast.getTextOfLatestToast());
		} finally {
			shadowOf(cm).setActiveNetworkInfo(active);
		}
	}
}
