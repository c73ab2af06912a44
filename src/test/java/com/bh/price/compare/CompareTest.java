/*
 * Drives barcode entry, the compare screen and its tabs under Robolectric, with answers from
 * PriceServer and the caller's history read back from State. The helpers chain: scan fills in and
 * submits ScanActivity, started waits for and removes the next started intent, compare builds
 * CompareActivity and waits for its final list, and row, line and click read or tap list rows past
 * the headers. Because the screen polls with delayed messages, most waits go through until, which
 * moves the main looper's clock on before each check. The @After hook clears PriceServer.downPath
 * and logs out, so every test starts from a visitor with the server answering.
 */
package com.bh.price.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.bh.price.browser.BrowserActivity;
import com.bh.price.home.HomeActivity;
import com.bh.price.search.FirstInBarcodeActivity;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.UserStateUtil;
import com.google.zxing.client.android.ScanActivity;
import com.priletra.price.AppRun;
import com.priletra.price.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.PriceServer;
import stub.State;

/** Barcode entry and the compare screen, against the stand-in's catalogue. */
public class CompareTest extends AppRun {
	/**
	 * Two GTINs the server knows. ALMANAC has offers with shop links and more than one offer from
	 * its first store; the first offer of PRIMES has no link, which
	 * buyOpensTheShopOrSaysTheLinkIsMissing relies on.
	 */
	static final String ALMANAC = "9781845127367", PRIMES = "9781339062518";
	final Application app = RuntimeEnvironment.getApplication();

	/** Waits with the looper's clock running, so the screen's delayed polls come due. */
	static void until(BooleanSupplier condition) {
		// waitFor keeps calling this until it returns true, and assertTrue fails the test if it
		// gives up. Each call first lets 100 ms of looper time pass, so messages posted with a
		// delay come due before the condition is read.
		assertTrue(waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		}));
	}

	/** Barcode entry as home and the drawer open it, with the code typed and OK pressed. */
	ScanActivity scan(String code) {
		// The implicit SCAN action, limited to the app's package, must resolve to ScanActivity.
		// This checks the manifest's filter before the activity is built with that same intent.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN").setPackage("com.priletra.price");
		assertEquals(ScanActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
		((TextView) scan.findViewById(R.id.scan_code)).setText(code);
		// Pressing OK submits the code. Whatever the screen then starts or toasts is read
		// afterwards through started or toast.
		scan.findViewById(R.id.scan_ok).performClick();
		return scan;
	}

	Intent started() {
		// The peek leaves the intent queued while waiting, and get then removes it, so the next
		// call only sees a later start.
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Opens the compare screen directly, without the isscan extra that barcode entry adds.
	 * pointsOncePerProductAndDayWithinTheDailyLimit counts on this path earning no points.
	 */
	Intent byGtin(String gtin) {
		return new Intent(app, CompareActivity.class).putExtra("gtin", gtin).putExtra("iscompare", true);
	}

	/** The compare screen once its final list is in (the loading footer goes then). */
	static CompareActivity compare(Intent intent) {
		// setup runs create, start and resume, so the screen's requests are already on their way
		// when it returns.
		CompareActivity compare = Robolectric.buildActivity(CompareActivity.class, intent).setup().get();
		until(() -> list(compare).getFooterViewsCount() == 0);
		return compare;
	}

	static ListView list(CompareActivity compare) {
		return compare.findViewById(R.id.priceoz_details_mainlist);
	}

	static View row(ListView list, int i) {
		// Adapter positions include the header views, so row i is bound at i plus the header
		// count. Passing null as the old view builds a fresh row each time instead of reading a
		// child already on screen.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	/** The shown texts of these views, joined by "|". */
	static String line(View v, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			TextView t = v.findViewById(id);
			// A view that is not VISIBLE still adds its separator but no text. So a row without
			// More offers ends in a trailing "|".
			sb.append(sb.length() > 0 ? "|" : "").append(t.getVisibility() == View.VISIBLE ? t.getText() : "");
		}
		return sb.toString();
	}

	static void click(ListView list, int i) {
		// The view, the header-adjusted position and the id i are passed to the item-click
		// listener the way a tap would pass them.
		list.performItemClick(row(list, i), i + list.getHeaderViewsCount(), i);
	}

	static String toast() {
		// Tests that expect one toast after another call ShadowToast.reset first, since an older
		// toast would end this wait at once.
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** As the login screen stores the user; "0" logs out. */
	static void logIn(String userId) throws Exception {
		// Only user_id varies. The name and email are fixed because no test reads them.
		UserStateUtil.setLoginPreference(new JSONObject().put("user_id", userId).put("user_name", "t").put("email", "t@example.com"));
	}

	@After
	public void logOut() throws Exception {
		// Reset after every test. Otherwise the product-info outage from
		// offersStillLoadWhenTheProductInfoFails, and a logged-in id, would carry into the next
		// test's answers, points and history.
		PriceServer.downPath = null;
		logIn("0");
	}

	@Test
	public void knownBarcodeOpensCompareAndIsOfferedNextTime() {
		ScanActivity scan = scan(ALMANAC);
		Intent intent = started();
		assertEquals(CompareActivity.class.getName(), intent.getComponent().getClassName());
		// Barcode entry passes the code as gtin, flags the start with isscan, and closes itself.
		assertTrue(ALMANAC.equals(intent.getStringExtra("gtin")) && intent.getBooleanExtra("isscan", false) && scan.isFinishing());
		// Entry is opened again, with an empty code submitted. Its field's suggestions must now
		// end with the code just used.
		AutoCompleteTextView field = scan("").findViewById(R.id.scan_code);
		assertEquals(ALMANAC, field.getAdapter().getItem(field.getAdapter().getCount() - 1));
	}

	@Test
	public void barcodeChecks() {
		// Only the code with a space gets the "no spaces" message. Every other code, the empty one
		// included, is refused as unknown. startsWith allows more text after each message, and the
		// code itself labels a failure.
		String[] codes = {"978 1845127367", "97818451", "", "9781845127368", "6901234567892"};
		for (String code : codes) {
			ShadowToast.reset();
			scan(code);
			assertTrue(code, toast().startsWith(code.contains(" ") ? "A barcode has no spaces" : "This is not a barcode we know"));
		}
		// None of the refused codes started another screen.
		assertNull(shadowOf(app).getNextStartedActivity());
		// Cancel closes the entry screen even with text typed in.
		ScanActivity scan = scan("x");
		scan.findViewById(R.id.scan_cancel).performClick();
		assertTrue(scan.isFinishing());
	}

	/** Home's scan button opens the first-use guide until "try it" has been pressed once. */
	@Test
	public void firstScanFromHomeShowsTheGuideUntilTried() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.scan_it).performClick();
		// The guide is built from the intent that home really started.
		FirstInBarcodeActivity guide = Robolectric.buildActivity(FirstInBarcodeActivity.class, started()).setup().get();
		guide.findViewById(R.id.back).performClick();
		// Back closes the guide without starting anything and without counting as tried, so the
		// next scan press opens the guide again.
		assertTrue(guide.isFinishing() && shadowOf(app).peekNextStartedActivity() == null);
		home.findViewById(R.id.scan_it).performClick();
		guide = Robolectric.buildActivity(FirstInBarcodeActivity.class, started()).setup().get();
		assertTrue(texts(guide).contains("Try it"));
		// Try it closes the guide and starts the SCAN intent, which must resolve to ScanActivity.
		// After that, home starts SCAN directly.
		guide.findViewById(R.id.priceoz_try_it).performClick();
		assertTrue(guide.isFinishing());
		assertEquals(ScanActivity.class.getName(), app.getPackageManager().resolveActivity(started(), 0).activityInfo.name);
		home.findViewById(R.id.scan_it).performClick();
		assertEquals("com.google.zxing.client.android.SCAN", started().getAction());
		scan(ALMANAC);
		assertEquals(ALMANAC, started().getStringExtra("gtin"));
	}

	@Test
	public void comparesScannedProductFromTheStart() throws Exception {
		logIn("4710"); // the compare history is kept per caller
		scan(ALMANAC);
		CompareActivity compare = compare(started());
		// The header must show the name, the lowest price and the offer count, in that order and
		// on separate lines.
		assertTrue(texts(compare).contains("The Lighthouse Keeper's Almanac\nFrom ￥19.90\nPrices (5)"));
		// The rows come cheapest first (19.90, 36.50, 41.50). Only the first has a More offers
		// link, so the others end in an empty part.
		int[] ids = {R.id.item_price, R.id.item_seller, R.id.item_type, R.id.item_business, R.id.item_shipping, R.id.item_more};
		assertEquals("￥19.90|Northwind Books|E-book|Sold by the store|Download|More offers", line(row(list(compare), 0), ids));
		assertEquals("￥36.50|Taobao|New|Marketplace seller|Free shipping|", line(row(list(compare), 1), ids));
		assertEquals("￥41.50|Quickcart|New|Marketplace seller|Shipping 5.00|", line(row(list(compare), 2), ids));
		assertEquals(View.GONE, row(list(compare), 0).findViewById(R.id.item_title_layout).getVisibility()); // books hide the title
		// Opening the screen put the product at the head of this caller's history on the server.
		assertEquals(ALMANAC, State.history.get("4710").get(0).optString("gtin"));
	}

	@Test
	public void unknownBarcodeClosesCompare() {
		// An unknown GTIN makes the screen finish itself once the answer arrives, which is why
		// until waits for it.
		CompareActivity compare = Robolectric.buildActivity(CompareActivity.class, byGtin("4006381333931")).setup().get();
		until(compare::isFinishing);
		assertEquals("This barcode is not valid", toast());
	}

	@Test
	public void closingTheScreenStopsTheSearch() {
		// The screen is closed straight after creation. Pending work is then let run: a settle,
		// ten seconds of looper time, and another settle. The list must keep its one loading
		// footer, which shows that no result was bound to the closed screen.
		CompareActivity compare = Robolectric.buildActivity(CompareActivity.class, byGtin(ALMANAC)).setup().get();
		compare.findViewById(R.id.back).performClick();
		settle(3000); // register and product info answer after the screen closed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		settle(2000);
		assertEquals(1, list(compare).getFooterViewsCount());
	}

	@Test
	public void detailTabShowsTheProductPage() {
		CompareActivity compare = compare(byGtin(ALMANAC));
		compare.findViewById(R.id.compare_detail_layout).performClick();
		WebView web = row(list(compare), 0).findViewById(R.id.detail_webview);
		// getLastLoadData gives the HTML handed to loadData. The title in it is HTML-escaped, with
		// the apostrophe as &#39;, and the date is written in Chinese date form.
		String html = shadowOf(web).getLastLoadData().data;
		assertTrue(html, html.contains("<h3>The Lighthouse Keeper&#39;s Almanac</h3>") && html.contains("2012年09月14日"));
		// Uri.decode undoes any percent-encoding in the page before the description is searched
		// for.
		assertTrue(Uri.decode(html).contains("A year of tides, storms and small repairs, told by the last keeper of a northern light."));
	}

	@Test
	public void historyTabShowsPricesTrendAndCurve() {
		CompareActivity compare = compare(byGtin(ALMANAC));
		compare.findViewById(R.id.compare_history_layout).performClick();
		View row = row(list(compare), 0);
		// The row's fields, in order: date, today's price, highest, lowest and trend text.
		assertEquals("2012-09-14|Today: ￥41.00|Highest: ￥48.00|Lowest: ￥39.90|The price is going up", line(row, R.id.history_date,
				R.id.history_current_price, R.id.history_max_price, R.id.history_min_price, R.id.history_trend));
		// A positive width means the curve was sized for its data points. The empty history in
		// historyStatusTexts gets a negative, wrap_content width instead.
		assertTrue(row.findViewById(R.id.price_curve).getLayoutParams().width > 0);
		// the list binds the row again, as on a later layout pass: the curve still has its dates to draw
		list(compare).getAdapter().getView(list(compare).getHeaderViewsCount(), row, list(compare));
		// Drawing on a 1000 by 400 bitmap after the row was bound again must not throw.
		row.findViewById(R.id.price_curve).draw(new Canvas(Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void offersStillLoadWhenTheProductInfoFails() {
		PriceServer.downPath = "/api/prod_info"; // both tries at the product info fail
		CompareActivity compare = compare(byGtin(ALMANAC));
		// The list holds rows beyond its headers, so the offers were bound while product info
		// failed. The product title stays empty.
		assertTrue(list(compare).getCount() > list(compare).getHeaderViewsCount());
		assertEquals("", ((TextView) compare.findViewById(R.id.details_prod_title)).getText().toString());
	}

	@Test
	public void moreOffersSheetListsTheStoresOffers() {
		CompareActivity compare = compare(byGtin(ALMANAC));
		// Tapping the first row, which has More offers, opens a sheet with that store's offers
		// instead of a shop. The sheet's title reads "store: count offers".
		click(list(compare), 0);
		until(() -> compare.findViewById(R.id.compare_more_title) != null);
		assertEquals("Northwind Books: 3 offers", line(compare.findViewById(R.id.compare_content), R.id.compare_more_title));
		ListView more = compare.findViewById(R.id.priceoz_details_morelist);
		// Row 1 of the sheet is the used copy at 22.00.
		assertEquals("￥22.00|Second Shelf|Used", line(row(more, 1), R.id.item_price, R.id.item_seller, R.id.item_type));
		// MotionEvent.obtain with all zeros is ACTION_DOWN at 0,0. Delivered to the quit area, it
		// closes the sheet.
		compare.findViewById(R.id.more_compare_quit_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 0, 0, 0));
		until(() -> compare.findViewById(R.id.compare_more_title) == null);
		// After the sheet is reopened, tapping its row 2 opens the browser on that offer's link,
		// titled with the store's name.
		click(list(compare), 0);
		until(() -> compare.findViewById(R.id.priceoz_details_morelist) != null);
		click(compare.findViewById(R.id.priceoz_details_morelist), 2);
		Intent shop = started();
		assertEquals(BrowserActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("http://www.shop.example/store/101/NB10231.htm|Northwind Books", shop.getStringExtra("url") + "|"
				+ shop.getStringExtra("title"));
	}

	@Test
	public void buyOpensTheShopOrSaysTheLinkIsMissing() {
		// A row with a link starts BrowserActivity with url, rate, sku and title extras.
		click(list(compare(byGtin(ALMANAC))), 1);
		Intent shop = started();
		assertEquals(BrowserActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("http://www.shop.example/taobao/i3812045567.htm|5.00|3812045567|Taobao", shop.getStringExtra("url") + "|"
				+ shop.getStringExtra("rate") + "|" + shop.getStringExtra("sku") + "|" + shop.getStringExtra("title"));
		// The first PRIMES offer has no link, so it only shows a toast and starts no screen.
		click(list(compare(byGtin(PRIMES))), 0);
		assertEquals("This link can't be opened", toast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void loggedInScanEarnsPoints() throws Exception {
		// A logged-in user's scan earns points, reported by toast once the compare screen's
		// results are in.
		logIn("4711");
		scan(ALMANAC);
		compare(started());
		assertEquals("Scanned! You earned 4 points", toast());
	}

	@Test
	public void pointsOncePerProductAndDayWithinTheDailyLimit() throws Exception {
		logIn("4712");
		compare(byGtin(PRIMES)); // not from barcode entry: no points
		// Five add_point calls made by hand, PRIMES among them, each accepted. After these,
		// ALMANAC is refused for the daily limit.
		String[] earlier = {PRIMES, "9780753842195", "8842167305183", "6938124750621", "6938124750935"};
		for (String gtin : earlier) {
			JSONObject done = NetworkUtil.doGet("http://api.priletra.example/api/add_point?&gtin=" + gtin + "&user_id=4712");
			assertEquals("OK", done.getJSONObject("info").getString("add_point_msg"));
		}
		// PRIMES gets the repeat message rather than the limit message, so the repeat check wins
		// over the limit.
		String[][] cases = {{PRIMES, "You already scanned this barcode today"}, {ALMANAC, "You reached today's scan limit"}};
		for (String[] c : cases) {
			// Cleared so the first case's toast cannot satisfy the second wait.
			ShadowToast.reset();
			scan(c[0]);
			compare(started());
			assertEquals(c[1], toast());
		}
	}

	@Test
	public void classificationAndPriceTypeTexts() {
		// Built without waiting for the list, since only the two text mappers are called.
		CompareActivity compare = Robolectric.buildActivity(CompareActivity.class, byGtin(ALMANAC)).setup().get();
		StringBuilder shown = new StringBuilder();
		// Unknown, empty and null item types all give an empty string. Any price type other than
		// marketplace, the empty one included, reads as sold by the store.
		for (String type : new String[] {"new", "used", "ebook", "rental", "other", "", null}) {
			shown.append(compare.getItemType(type)).append('|');
		}
		for (String type : new String[] {"marketplace", "self", "default", ""}) {
			shown.append(compare.getPriceType(type)).append('|');
		}
		assertEquals("New|Used|E-book|Rental|Other|||Marketplace seller|Sold by the store|Sold by the store|Sold by the store|",
				shown.toString());
	}

	@Test
	public void historyStatusTexts() throws Exception {
		String[] expected = {"No price trend yet", "The price is at its lowest", "The price is going down", "The price is steady",
				"The price is going up", "The price is at its highest", "The price keeps changing", "No price trend yet"};
		// Status 0 and status 7 share the "no trend" text. Each status gets a fresh adapter
		// holding one history entry.
		for (int status = 0; status <= 7; status++) {
			CompareHistoryAdapter adapter = new CompareHistoryAdapter(app);
			// The JSON uses single quotes and unquoted keys, which org.json's lenient parser
			// accepts.
			adapter.parseHistory(new JSONObject("{info:{dt_created:'2014-05-05 10:00:00'},price_history:{'buy|fixed|all|physical|all':"
					+ "{today_price:'1.00',max_price:'2.00',min_price:'1.00',status:'" + status + "'}}}"));
			assertEquals(expected[status], line(adapter.getView(0, null, null), R.id.history_trend));
		}
		CompareHistoryAdapter empty = new CompareHistoryAdapter(app);
		// price_history given as the string '[]' means no history. The row then shows the date
		// part of dt_created, a bare currency sign, and no trend text.
		empty.parseHistory(new JSONObject("{info:{dt_created:'2014-05-05 10:00:00'},price_history:'[]'}"));
		View row = empty.getView(0, null, null);
		assertEquals("2014-05-05|Today: ￥|", line(row, R.id.history_date, R.id.history_current_price, R.id.history_trend));
		assertTrue(row.findViewById(R.id.price_curve).getLayoutParams().width < 0); // no curve data: wrap_content
	}
}
