package com.priletra.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bh.price.browser.BrowserActivity;
import com.bh.price.browser.ProgressWebview;
import com.bh.price.util.UserStateUtil;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.PriceServer;
import stub.State;

/** The shopping browser, started as the compare screen's buy button starts it. */
public class BrowserTest extends AppRun {
	static final String SHOP = "http://www.shop.example/store/101/NB10231.htm";

	BrowserActivity activity;
	ProgressWebview web;

	@Before
	public void clean() {
		State.reset();
	}

	BrowserActivity open(String url) {
		// The loaded URL's visitor_id and the per-visitor lists read through State.listOf both use
		// this id, so the activity is opened only once the id is set.
		waitFor(() -> !UserStateUtil.getVisitorId().equals("0")); // the application has its visitor id
		Intent buy = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
		buy.putExtra("url", url);
		buy.putExtra("rate", "6");
		buy.putExtra("sku", "NB10231");
		buy.putExtra("title", "Northwind Books");
		buy.putExtra("cashback_type", "cashback");
		// setup() takes the activity through create, start, resume and visible, so the extras have
		// been read when get() returns.
		activity = Robolectric.buildActivity(BrowserActivity.class, buy).setup().get();
		web = activity.findViewById(R.id.browser_webview);
		return activity;
	}

	/** What the device's WebView does once the page is in: title, progress 100, page finished. */
	String pageLoaded(String title) {
		// Robolectric's WebView only records loadUrl and calls none of its clients itself, so this
		// waits for the first loadUrl and then makes the calls a device would.
		assertTrue(waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
		// This is the URL last passed to loadUrl; it is also what onPageFinished gets and what the
		// collect test strips to compare.
		String page = web.getUrl();
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		shadowOf(web).getWebViewClient().onPageFinished(web, page);
		return page;
	}

	/** A call from the page's script through a bridge: the WebView lets through only @JavascriptInterface methods. */
	void callFromPage(String bridge, String method, String arg) throws Exception {
		// The shadow keeps each object given to addJavascriptInterface under its name; the method
		// must take one String, else getMethod throws.
		Object target = shadowOf(web).getJavascriptInterface(bridge);
		java.lang.reflect.Method m = target.getClass().getMethod(method, String.class);
		// A method without the annotation is not called, as page script could not reach it on a
		// device.
		if (m.isAnnotationPresent(JavascriptInterface.class)) {
			m.invoke(target, arg);
		}
	}

	int icon() {
		ImageView collect = activity.findViewById(R.id.browser_collection);
		// Robolectric records the resource id each Drawable was made from, so the button's state
		// reads as store_collection (not collected) or store_collected.
		return shadowOf(collect.getBackground()).getCreatedFromResId();
	}

	List<JSONObject> collection() {
		return State.listOf(State.collections, UserStateUtil.getVisitorId());
	}

	String toastAfterTap() {
		// Clearing first lets waitFor tell this tap's toast from an earlier one.
		ShadowToast.reset();
		activity.findViewById(R.id.browser_collection).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	String header() {
		return ((TextView) activity.findViewById(R.id.cash_back_proprotion)).getText().toString();
	}

	@Test
	public void opensTheShopPageWithSkuCashbackBasisAndLogFields() {
		open(SHOP);
		assertTrue(waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
		// The app adds sku, the rate extra as estimated_cashback_basis_point (6) and its log
		// fields with &; user_id is 0 with no one signed in. session_id varies, so everything from
		// it on is cut, and visitor_id and device_imei are checked on the next line.
		assertEquals(SHOP + "&sku=NB10231&estimated_cashback_basis_point=6&v=a&app=price&user_id=0&session_id=",
				shadowOf(web).getLastLoadedUrl().replaceFirst("&session_id=.*", "&session_id="));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("&visitor_id=" + UserStateUtil.getVisitorId() + "&device_imei="));
		// Before any page is in, the header shows the title extra.
		assertEquals("Northwind Books", header());

		// ProgressWebview's first child is its progress bar: visible at 40, gone at 100.
		ProgressBar bar = (ProgressBar) web.getChildAt(0);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(40, bar.getProgress());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, bar.getVisibility());

		activity.findViewById(R.id.back).performClick();
		assertTrue(activity.isFinishing());
	}

	/** Once a page is in, its cashback line: the store's top rate in cash or points, or a Taobao item's rate times the user's. */
	@Test
	public void theCashbackLineOfAStorePageAndOfTaobaoItems() throws Exception {
		open(SHOP);
		pageLoaded("NB10231");
		assertTrue(waitFor(() -> header().equals("Cashback up to 6.0%"))); // Northwind Books, 6%
		List<JSONObject> clicks = State.listOf(State.clicks, UserStateUtil.getVisitorId());
		assertTrue(waitFor(() -> clicks.size() == 1)); // a product page, logged as clicked
		assertTrue(collection().isEmpty());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// A link inside the page, handed to the client as a device's WebView would hand it on a
		// tap.
		client.shouldOverrideUrlLoading(web, "http://www.shop.example/store/104/QC55120.htm");
		pageLoaded("QC55120");
		assertTrue(waitFor(() -> header().equals("Points up to 2.0x"))); // Quickcart pays 2% in points
		// its page type is in (its click is logged) before the next page: the type's task sets it when it ends
		assertTrue(waitFor(() -> clicks.size() == 2));

		client.shouldOverrideUrlLoading(web, "http://www.shop.example/taobao/i3812049921.htm");
		// Right after the link, before the new page is in, the header falls back to the plain
		// line.
		assertEquals("Shop with cashback", header());
		pageLoaded("riverside_reads");
		// commission_rate 501 (5.01% of 45.50), times this user's 70%
		assertTrue(waitFor(() -> header().equals("Cashback: 3.5%")));
		assertTrue(waitFor(() -> icon() == R.drawable.store_collection));
		assertEquals("Added to your collection", toastAfterTap());
		JSONObject item = collection().get(0);
		// commission 2.28 is 45.50 × 5.01% = 2.27955, rounded to two places.
		assertEquals("2.28|501|45.50|http://www.shop.example/taobao/i3812049921.htm?ali_trackid=2:mm_pricewatch:3812049921",
				item.getString("commission") + "|" + item.getString("commission_rate") + "|" + item.getString("promotion_price")
						+ "|" + item.getString("url_order"));

		client.shouldOverrideUrlLoading(web, "http://www.shop.example/taobao/i3812050318.htm"); // a seller with no cashback
		pageLoaded("vinyl_and_more");
		assertTrue(waitFor(() -> header().equals("No cashback on this page")));
	}

	@Test
	public void anEmptyOrNullUrlToastsAndCloses() {
		// An empty url and the text "null" are both refused the same way, and the activity
		// finishes at once.
		for (String url : new String[] {"", "null"}) {
			ShadowToast.reset();
			open(url);
			assertEquals("This link can't be opened", ShadowToast.getTextOfLatestToast());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void linksTaobaoAppDownloads() {
		open(SHOP);
		pageLoaded("NB10231");
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, "taobao://item.taobao.com/item.htm?id=3812045567");
		assertNull(shadowOf(activity).getNextStartedActivity());

		PackageInfo taobao = new PackageInfo();
		taobao.packageName = "com.taobao.taobao";
		// With a package named com.taobao.taobao in Robolectric's package manager, the same link
		// opens as ACTION_VIEW carrying the link as its data.
		shadowOf(activity.getPackageManager()).installPackage(taobao);
		client.shouldOverrideUrlLoading(web, "taobao://item.taobao.com/item.htm?id=3812045567");
		Intent app = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, app.getAction());
		assertEquals("taobao://item.taobao.com/item.htm?id=3812045567", app.getDataString());

		// A store's front page rather than a product page: it loads in the WebView, the header
		// stays plain and the collect button is hidden.
		client.shouldOverrideUrlLoading(web, "http://www.shop.example/store/101/");
		assertEquals("http://www.shop.example/store/101/", shadowOf(web).getLastLoadedUrl());
		assertEquals("Shop with cashback", header());
		assertEquals(View.GONE, activity.findViewById(R.id.browser_collection).getVisibility());

		// A download is handed to the system as ACTION_VIEW on its url rather than fetched in the
		// app.
		shadowOf(web).getDownloadListener().onDownloadStart("http://www.shop.example/app.apk", "", "", "", 10);
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://www.shop.example/app.apk", download.getDataString());
	}

	@Test
	public void collectsAndUncollectsThePage() throws Exception {
		open(SHOP);
		String page = pageLoaded("The Lighthouse Keeper's Almanac");
		assertTrue(waitFor(() -> icon() == R.drawable.store_collection));
		// Once the page is in, the app loads a getImages script; its answer comes back through the
		// Android bridge, which setImageUrl plays below.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:(function getImages()"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.browser_collection).getVisibility());
		callFromPage("Android", "setImageUrl", "http://www.pricewatch.example/img/250x250/9781845127367.jpg");

		assertEquals("Added to your collection", toastAfterTap());
		assertEquals(R.drawable.store_collected, icon());
		JSONObject item = collection().get(0);
		// The stored url is the page's url without the log fields the app appended; sku and the
		// basis point stay.
		assertEquals(page.replaceAll("&(v|app|user_id|session_id|visitor_id|device_imei)=[^&]*", ""), item.getString("url"));
		assertEquals("The Lighthouse Keeper's Almanac", item.getString("url_title"));
		assertEquals("http://www.pricewatch.example/img/250x250/9781845127367.jpg", item.getString("url_image_url"));

		assertEquals("Removed from your collection", toastAfterTap());
		assertEquals(R.drawable.store_collection, icon());
		assertTrue(collection().isEmpty());
	}

	@Test
	public void aCollectedPageShowsCollectedOnItsNextVisit() {
		open(SHOP);
		pageLoaded("NB10231");
		assertTrue(waitFor(() -> icon() == R.drawable.store_collection));
		toastAfterTap();
		// The collected state outlives the activity: a fresh one on the same url shows
		// store_collected once its lookup ends.
		activity.finish();

		open(SHOP);
		pageLoaded("NB10231");
		assertTrue(waitFor(() -> icon() == R.drawable.store_collected));
		assertEquals("Removed from your collection", toastAfterTap());
		assertTrue(collection().isEmpty());
	}

	@Test
	public void theToggleTellsWhenTheServerIsUnreachable() throws Exception {
		open(SHOP);
		pageLoaded("NB10231");
		// Each failed add or remove gives its own toast and leaves the icon as it was; the one add
		// that succeeds in between leaves exactly one item.
		whileServerDown(() -> {
			assertEquals("Could not add it to your collection", toastAfterTap());
			assertEquals(R.drawable.store_collection, icon());
		});
		assertEquals("Added to your collection", toastAfterTap());
		whileServerDown(() -> {
			assertEquals("Could not remove it", toastAfterTap());
			assertEquals(R.drawable.store_collected, icon());
		});
		assertEquals(1, collection().size());
	}

	/** Runs the steps while the stand-in server is down: no request gets a JSON answer, so the app's requests give null. */
	public static void whileServerDown(Runnable steps) {
		// down is static and seen by every request; finally restores it so a failing assertion in
		// steps leaves later tests with a server.
		PriceServer.down = true;
		try {
			steps.run();
		} finally {
			PriceServer.down = false;
		}
	}
}
