/*
 * Tests the product page and the screens it leads to: buy links, the similar-offers panel, the
 * shop web page with its browsing bar and collection button, and store details, all against stub
 * servers. Product pages are opened by spid through SkuApi.apiUrl, and started screens are read
 * from the application's shadow queue and then built from that intent. Buy events reach
 * SkuApi.logs, collections reach State.collections, and PriceServer.down switches the server off
 * for the failure tests. The After method restores the server and the default locale that one test
 * changes.
 */
package com.bh.price.sku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bh.price.browser.BrowserActivity;
import com.bh.price.browser.MerchantDetailActivity;
import com.bh.price.browser.ShopWebView;
import com.bh.price.util.UserStateUtil;
import com.priletra.price.AppRun;
import com.priletra.price.account.LoginActivity;
import com.priletra.price.R;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.SkuApi;
import stub.PriceServer;
import stub.State;

public class SkuActivityTest extends AppRun {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test instance is made, so serverBack can restore the locale that the
	 * German-locale test changes.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void serverBack() {
		PriceServer.down = false;
		Locale.setDefault(locale);
	}

	private <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The product page as search results open it, once loaded with its similar count. */
	private SkuActivity open(String spid) {
		SkuActivity a = start(SkuActivity.class, new Intent(app, SkuActivity.class).putExtra("api_url", SkuApi.apiUrl(spid)));
		// The similar-count line appears only once the page has loaded, so returning after it
		// means the page is ready for clicks.
		assertTrue(waitFor(() -> texts(a).contains(" items in other stores")));
		return a;
	}

	private Intent next(Class<?> screen) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Takes the next started intent off the queue and fails if it is for another screen.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static int drawn(View image) {
		// The resource id that the image's drawable was created from, used to tell icon states
		// apart.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static boolean logged(String type, String spid) {
		// The list is locked while scanning, so entries can be matched on type and spid in a
		// consistent view.
		synchronized (SkuApi.logs) {
			for (JSONObject l : SkuApi.logs) {
				if (l.optString("type").equals(type) && l.optString("spid").equals(spid)) return true;
			}
		}
		return false;
	}

	/** The shown row holding this text: the nearest parent that takes clicks. */
	private static View row(View root, String text) {
		if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) {
			View v = root;
			while (!v.hasOnClickListeners()) v = (View) v.getParent();
			return v;
		}
		// Depth-first over the children, returning the first match found.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = row(((ViewGroup) root).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void pushedProductShowsItsOfferShopAndPriceTrend() {
		Intent push = new Intent("com.priletra.price.action.DETAIL").addCategory("com.priletra.price")
				.putExtra("api_url", "http://www.pricewatch.example/api/sku?store_id=101&sku=NB10231");
		// The push action and category resolve to the product page through the manifest.
		assertEquals(SkuActivity.class.getName(), app.getPackageManager().resolveActivity(push, 0).activityInfo.name);
		SkuActivity a = start(SkuActivity.class, push);
		// The expected totals are read from the API URL's store_id and sku, without a spid.
		assertTrue(waitFor(() -> texts(a).contains("4 items in other stores")));
		String t = texts(a);
		assertTrue(t, t.contains("Sold: \n340\nCollected: \n0\nThe Lighthouse Keeper's Almanac\n￥39.80\nWas \n￥48.00\nLowest price ever\n"));
		assertTrue(t, t.contains("当前价:￥39.80\n最高价:￥48.00\n最低价:￥39.80\n收录日期:\n2014-01-06\nThe price is at its lowest\n"));
		assertTrue(t, t.contains("Northwind Books\nLocation: Beijing\nPositive ratings: 94.0%\n"));
		assertTrue(t, t.contains("Item as described: \n4.7\n持平\nSeller service: \n4.6\n持平\nDelivery speed: \n4.5\n"));
		assertEquals(R.drawable.seller_3_2, drawn(a.findViewById(R.id.sku_seller_ratimg)));
		// A positive width shows the price curve was laid out with its data.
		assertTrue(a.findViewById(R.id.price_curve).getLayoutParams().width > 0); // the curve got its five points
	}

	@Test
	public void buyOpensTheTaobaoClickLinkAndLogsIt() throws Exception {
		SkuActivity a = open("s1005");
		assertEquals(R.drawable.seller_3_4, drawn(a.findViewById(R.id.sku_seller_ratimg))); // a Taobao seller's credit
		a.findViewById(R.id.sku_buy_bar).performClick();
		Intent buy = next(BrowserActivity.class);
		// The buy URL is a redirect carrying the store id and the encoded item link.
		assertEquals("http://www.pricewatch.example/url3?store_id=7116&tu=" + URLEncoder.encode(
				"http://www.shop.example/taobao/i3812045567.htm?ali_trackid=2:mm_pricewatch:3812045567", "UTF-8"), buy.getStringExtra("url"));
		assertEquals("5", buy.getStringExtra("rate"));
		assertEquals("3812045567", buy.getStringExtra("sku"));
		assertEquals("cash", buy.getStringExtra("cashback_type"));
		assertTrue(waitFor(() -> logged("buy", "s1005")));
	}

	@Test
	public void otherStoresBuyThroughTheirOrderLinkAndNoLinkWarns() throws Exception {
		open("s1001").findViewById(R.id.sku_go_buy).performClick();
		assertEquals("http://www.pricewatch.example/url3?store_id=101&tu="
				+ URLEncoder.encode("http://www.shop.example/store/101/NB10231.htm", "UTF-8"), next(BrowserActivity.class).getStringExtra("url"));
		open("s1022").findViewById(R.id.sku_buy_bar).performClick();
		// A product with no order link starts nothing, shows a toast and logs no buy.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("This link can't be opened", ShadowToast.getTextOfLatestToast());
		assertFalse(logged("buy", "s1022"));
	}

	@Test
	public void similarPanelListsTheOtherOffersWithTheirSavingOrExtraCost() {
		// With a decimal comma locale the prices must still be written with a point, as in 36.50.
		Locale.setDefault(Locale.GERMANY); // a device whose numbers have a decimal comma
		SkuActivity a = open("s1001");
		a.findViewById(R.id.similar).performClick();
		// Each offer shows its difference from this page's 39.80: 36.50 saves 3.3, 41.50 costs 1.7
		// more, and 22.00 saves 17.8.
		assertTrue(waitFor(() -> texts(a).contains("36.50\n省:￥3.3\n")));
		String t = texts(a);
		assertTrue(t, t.contains("The same item in other stores\n￥\n41.50\n贵:￥1.7\nSold: \n340\n￥\n22.00\n省:￥17.8\n"));
		assertTrue(t, t.contains("最高价:￥48.00\n最低价:￥39.80\n"));
		long now = SystemClock.uptimeMillis();
		// A touch down on the back area alone closes the panel.
		a.findViewById(R.id.similar_back_layout).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(waitFor(() -> !texts(a).contains("The same item in other stores")));

		a.findViewById(R.id.similar).performClick();
		assertTrue(waitFor(() -> row(a.getWindow().getDecorView(), "36.50") != null));
		// Tapping an offer row opens the browser on that store's link and closes the panel.
		row(a.getWindow().getDecorView(), "36.50").performClick();
		Intent buy = next(BrowserActivity.class);
		assertEquals("http://www.shop.example/url3?store_id=7116&tu=" + Uri.encode("http://www.shop.example/taobao/i3812045567.htm"),
				buy.getStringExtra("url"));
		assertEquals("5.0", buy.getStringExtra("rate"));
		assertTrue(waitFor(() -> !texts(a).contains("The same item in other stores")));
	}

	@Test
	public void storeOpensTheShopPageWithItsBarAndStoreInfo() throws Exception {
		SkuActivity a = open("s1005");
		a.findViewById(R.id.sku_shop_name).performClick();
		Intent store = next(ShopWebView.class);
		String link = "http://www.pricewatch.example/url3?store_id=7116&tu="
				+ URLEncoder.encode("http://www.shop.example/taobao/shop/inkwell_corner.htm?ali_trackid=2:mm_pricewatch:shop", "UTF-8");
		assertEquals(link, store.getStringExtra("url"));
		ShopWebView shop = start(ShopWebView.class, store);
		assertTrue(waitFor(() -> texts(shop).contains("Taobao\n—全场返5.0%\n")));
		WebView web = shop.findViewById(R.id.browser_webview);
		// The shop page loads the store link with extra query parameters appended.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(link + "&v=a&app=price"));

		// The device follows the link to the shop's page, then to an item and back.
		String page = "http://www.shop.example/taobao/shop/inkwell_corner.htm", item = "http://www.shop.example/taobao/i3812045567.htm";
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The web view is driven by hand: a page finished, history entries pushed, and a link
		// followed through the client, as a device would report them.
		client.onPageFinished(web, page + "?ali_trackid=2:mm_pricewatch:shop");
		shadowOf(web).pushEntryToHistory(page);
		client.shouldOverrideUrlLoading(web, item);
		assertEquals(item, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(item);
		client.onPageFinished(web, item);
		// With an item in history the back icon shows it can go back; after going back the forward
		// icon is lit instead.
		assertEquals(R.drawable.web_can_back, drawn(shop.findViewById(R.id.web_back_icon)));
		shop.findViewById(R.id.web_back_layout).performClick();
		client.onPageFinished(web, page);
		assertEquals(R.drawable.web_back_icon, drawn(shop.findViewById(R.id.web_back_icon)));
		assertEquals(R.drawable.web_can_forward, drawn(shop.findViewById(R.id.web_forward_icon)));
		shop.findViewById(R.id.web_forward_layout).performClick();
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		shop.findViewById(R.id.web_refresh_layout).performClick();
		// Refresh reloads the page now shown.
		assertEquals(page, shadowOf(web).getLastLoadedUrl());

		shop.findViewById(R.id.shop_info).performClick();
		Intent info = next(MerchantDetailActivity.class);
		assertEquals("7116", info.getStringExtra("store_id"));
		MerchantDetailActivity detail = start(MerchantDetailActivity.class, info);
		assertTrue(waitFor(() -> texts(detail).contains("Taobao\nTaobao\nCashback on everything\n5.0\n%\nThis month ")));
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.web_b2c_store_info)).getLastLoadDataWithBaseURL().data
				.contains("Cashback is paid once Taobao confirms the order."));
	}

	/** The shop page after the device has loaded it. */
	private ShopWebView shopPage(Intent intent, String page) {
		ShopWebView shop = start(ShopWebView.class, intent);
		WebView web = shop.findViewById(R.id.browser_webview);
		// Reports the tracked shop link as finished, so the collection button knows which page is
		// shown.
		shadowOf(web).getWebViewClient().onPageFinished(web, page + "?ali_trackid=2:mm_pricewatch:shop");
		return shop;
	}

	@Test
	public void shopCollectAsksLoginThenAddsAndRemovesThePage() throws Exception {
		open("s1032").findViewById(R.id.sku_shop_parent).performClick();
		Intent intent = next(ShopWebView.class);
		String page = "http://www.shop.example/taobao/shop/riverside_reads.htm";
		ShopWebView shop = shopPage(intent, page);
		shop.findViewById(R.id.web_collection_layout).performClick();
		assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());
		// Without a login, collecting asks the user to log in and opens the login screen with
		// CLEAR_TOP.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next(LoginActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// What the login screen keeps of the account it logged in.
		UserStateUtil.setLoginPreference(new JSONObject().put("user_id", "sku-collector").put("user_name", "Sam").put("email", "sam@example.com"));
		ShopWebView first = shopPage(intent, page);
		first.findViewById(R.id.web_collection_layout).performClick();
		assertTrue(waitFor(() -> "Added to your collection".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(R.drawable.web_collected_icon, drawn(first.findViewById(R.id.web_collection_icon)));
		// The collection stored for the account keeps the shop page without its tracking query.
		assertEquals(page, State.collections.get("sku-collector").get(0).optString("url"));

		ShopWebView again = shopPage(intent, page);
		// Reopening the page reads the collection state back, and the icon shows it is already
		// collected.
		assertTrue(waitFor(() -> drawn(again.findViewById(R.id.web_collection_icon)) == R.drawable.web_collected_icon));
		again.findViewById(R.id.web_collection_layout).performClick();
		assertTrue(waitFor(() -> "Removed from your collection".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(R.drawable.web_collection_icon, drawn(again.findViewById(R.id.web_collection_icon)));
		// Removing it leaves that account's collection empty.
		assertTrue(State.collections.get("sku-collector").isEmpty());
	}

	@Test
	public void unreachableServerShowsThePromptAndATapLoadsAgain() {
		PriceServer.down = true;
		SkuActivity a = start(SkuActivity.class, new Intent(app, SkuActivity.class).putExtra("api_url", SkuApi.apiUrl("s1011")));
		ViewGroup loading = a.findViewById(R.id.loadingInfo);
		// The loading row is as wide as its container.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, loading.getChildAt(0).getLayoutParams().width); // the loading row fills its view
		assertTrue(waitFor(() -> a.findViewById(R.id.network_prompt).isShown()));
		// While the prompt shows, the product content stays hidden until a tap reloads with the
		// server back.
		assertFalse(a.findViewById(R.id.sku_detail_content).isShown());
		PriceServer.down = false;
		a.findViewById(R.id.network_prompt).performClick();
		assertTrue(waitFor(() -> texts(a).contains("Practical Sourdough\n￥56.00\n")));
		assertFalse(a.findViewById(R.id.network_prompt).isShown());
	}

	@Test
	public void storeInfoFailureShowsThePromptAndATapLoadsAgain() {
		PriceServer.down = true;
		Intent intent = new Intent(app, MerchantDetailActivity.class).putExtra("store_id", "104").putExtra("store_name", "Quickcart");
		MerchantDetailActivity detail = start(MerchantDetailActivity.class, intent);
		// A failed store-info load shows the prompt and hides the body; a tap with the server back
		// loads the store's name and cashback rate.
		assertTrue(waitFor(() -> detail.findViewById(R.id.network_prompt).isShown()));
		assertFalse(detail.findViewById(R.id.content_body).isShown());
		PriceServer.down = false;
		detail.findViewById(R.id.network_prompt).performClick();
		assertTrue(waitFor(() -> texts(detail).contains("Quickcart\nCashback on everything\n2.0\n")));
	}
}
