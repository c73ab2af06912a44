/*
 * Runs keyword searches end to end against the stub search server. An ACTION_SEARCH reaches
 * SearchResultsActivity, which finishes after starting either KeySearchResultsActivity or, for a
 * barcode, CompareActivity. The stub logs each request as a JSON object in SearchApi.asked. Tests
 * clear that log, then read it to check the path, category, paging start and sort key.
 * PriceServer.down and downPath make requests fail. The results screen's list, waterfall, sort
 * labels, filter screen and error panels are checked through the data it exposes and the text it
 * shows.
 */
package com.bh.price.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bh.price.compare.CompareActivity;
import com.bh.price.sku.SkuActivity;
import com.bh.price.util.Utils;
import com.priletra.android.view.photowall.PhotoWallView;
import com.priletra.price.AppRun;
import com.priletra.price.R;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stub.SearchApi;
import stub.PriceServer;

public class KeywordSearchTest extends AppRun {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clearLog() {
		// Empties the request log, so asked.get(0) means this test's first request.
		SearchApi.asked.clear();
	}

	@After
	public void serverUp() {
		// Brings the server back for the next test, even when a failure test stopped early.
		PriceServer.down = false;
		PriceServer.downPath = null;
	}

	/** The search host's ACTION_SEARCH to SearchResultsActivity, and the screen that one opens. */
	private Intent searchFor(String words) {
		// Limited to the app's package, so resolution can only match the app's own handler.
		Intent intent = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName())
				.putExtra(SearchManager.QUERY, words);
		assertEquals(SearchResultsActivity.class.getName(),
				app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// The dispatcher finishes as soon as it forwards, so its one started intent is the result.
		assertTrue(Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get().isFinishing());
		return shadowOf(app).getNextStartedActivity();
	}

	private KeySearchResultsActivity search(String words) {
		Intent next = searchFor(words);
		assertEquals(KeySearchResultsActivity.class.getName(), next.getComponent().getClassName());
		KeySearchResultsActivity results = Robolectric.buildActivity(KeySearchResultsActivity.class, next).setup().get();
		// Ready once the loading layout is gone and the heading starts with the quoted words, as
		// in "electronics"(14 results).
		assertTrue(waitFor(() -> idle(results) && ((TextView) results.findViewById(R.id.search_key)).getText().toString()
				.startsWith("\"" + words + "\"")));
		return results;
	}

	private void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Registers a connected Wi-Fi network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static boolean idle(Activity results) {
		// The results screen counts as idle when its loading layout is GONE.
		return results.findViewById(R.id.loading_layout).getVisibility() == View.GONE;
	}

	private static JSONObject last() {
		// Newest logged request. It throws if nothing was logged.
		return SearchApi.asked.get(SearchApi.asked.size() - 1);
	}

	private static Map<String, String> row(KeySearchResultsActivity results, int i) {
		// Reads the activity's loaded data rather than its views, so it counts items whichever
		// view is shown.
		return results.getDataForWaterFall().get(i);
	}

	private static void click(KeySearchResultsActivity results, int id) {
		// Clears the log first, so the wait ends only on this click's request and its answer.
		SearchApi.asked.clear();
		results.findViewById(id).performClick();
		assertTrue(waitFor(() -> !SearchApi.asked.isEmpty() && idle(results)));
	}

	@Test
	public void keywordsAskTheSearchOfTheirCategoryAndListTwelve() throws Exception {
		onWifi(); // images load on Wi-Fi only by default
		KeySearchResultsActivity results = search("electronics");
		// The first request is the setup call to /api/load. The last one, the list request, goes
		// to /api/search10 with browse_id 31 from the first item.
		assertEquals("/api/load", SearchApi.asked.get(0).getString("path"));
		assertEquals("1", SearchApi.asked.get(0).getString("use_new"));
		assertEquals("/api/search10", last().getString("path"));
		assertEquals("31", last().getString("browse_id"));
		assertEquals("0", last().getString("start"));
		assertEquals("electronics", Utils.getLastEditWords());
		ListView list = results.findViewById(R.id.search_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The adapter counts one footer row, so a count of 13 means 12 items.
		assertEquals(12, list.getAdapter().getCount() - 1);
		String shown = texts(results);
		// The heading reports 14 results, but the first page lists 12.
		assertTrue(shown, shown.startsWith("Back\n\"electronics\"(14 results)\nPrice\nSales\n"));
		assertTrue(shown, shown.contains("USB-C Power Bank 10000mAh\n￥99.00\nBrand: Voltbay\nCondition: New\n"));
		ImageView image = list.getChildAt(0).findViewById(R.id.search_list_item_image);
		// The image counts as loaded when its bitmap is 160 pixels wide.
		assertTrue(waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 160));
	}

	@Test
	public void eachSearchTypeGoesToItsZone() throws Exception {
		KeySearchResultsActivity books = search("sourdough");
		// This keyword's zone uses /api/search and shows title, price, author and GTIN.
		assertEquals("/api/search", last().getString("path"));
		assertEquals("Practical Sourdough\nFrom ￥40.00\nBy Tomas Reyes\n9780753842195\n",
				texts(books).substring(texts(books).indexOf("Practical")));
		clearLog();
		KeySearchResultsActivity taobao = search("hearthline");
		assertEquals("/api/tsearch", last().getString("path"));
		assertEquals("42", last().getString("tbrowse_id"));
		assertEquals("hearthline", last().getString("query"));
		assertEquals(2, taobao.getDataForWaterFall().size());
		assertEquals("Tmall", row(taobao, 0).get("store_name"));
		assertEquals("Taobao", row(taobao, 1).get("store_name")); // sent without store_name
		assertEquals(View.VISIBLE, taobao.findViewById(R.id.fragment_container).getVisibility());
		clearLog();
		// An unknown keyword falls back to /api/tsearch and shows the no-result panel with that
		// zone's four sort labels.
		KeySearchResultsActivity unknown = search("zzzz");
		assertEquals("/api/tsearch", last().getString("path"));
		assertEquals(View.VISIBLE, unknown.findViewById(R.id.no_result_layout).getVisibility());
		assertTrue(texts(unknown).contains("\"zzzz\"\nBest match\nPrice\nRating\nSales\nNo products match\n"));
	}

	@Test
	public void sortLabelsSendTheirKeysAndTheListComesBackInThatOrder() throws Exception {
		KeySearchResultsActivity results = search("electronics");
		// The price label toggles. The first tap sends "price" and lists 89.00 first, and the
		// second sends "-price" and lists 1520.00 first.
		click(results, R.id.price_sort);
		assertEquals("price", last().getString("sort"));
		assertEquals("89.00", row(results, 0).get("price"));
		click(results, R.id.price_sort);
		assertEquals("-price", last().getString("sort"));
		assertEquals("1520.00", row(results, 0).get("price"));
		click(results, R.id.sales_sort);
		assertEquals("salesrank", last().getString("sort"));
		assertEquals("USB-C Power Bank 10000mAh", row(results, 0).get("name"));
		// The other zone has its own labels and keys: credit_desc and relevancerank.
		KeySearchResultsActivity taobao = search("kitchen");
		click(taobao, R.id.credit_sort);
		assertEquals("credit_desc", last().getString("sort"));
		assertEquals("Cast Iron Skillet 26cm", row(taobao, 0).get("name"));
		click(taobao, R.id.complex_sort);
		assertEquals("relevancerank", last().getString("sort"));
	}

	@Test
	public void scrollingToTheEndOfTheListLoadsTheNextPageOnly() throws Exception {
		KeySearchResultsActivity results = search("electronics");
		ListView list = results.findViewById(R.id.search_list);
		// The list's scroll listener is read by reflection, so the test can fire idle-scroll
		// events directly.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		list.setSelection(list.getCount() - 1);
		assertTrue(waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1));
		PriceServer.down = true; // the next page fails: a later scroll asks for it again
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle(500);
		PriceServer.down = false;
		// The failed page added nothing: still 12 items plus the footer.
		assertEquals(13, list.getAdapter().getCount());
		SearchApi.asked.clear();
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The retry brings the last 2 of 14 from start 12, keeping the salesrank sort.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 15));
		assertEquals("12", last().getString("start"));
		assertEquals("salesrank", last().getString("sort"));
		list.setSelection(list.getCount() - 1);
		assertTrue(waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1));
		// With all 14 loaded, another idle scroll sends nothing, so the log keeps only the one
		// page request.
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle(500);
		assertEquals(1, SearchApi.asked.size());
	}

	@Test
	public void theWaterfallShowsTheSameItemsAndStopsAtTheLastPage() throws Exception {
		KeySearchResultsActivity results = search("electronics");
		// Switching to the waterfall hides the list.
		results.findViewById(R.id.switch_icon).performClick();
		assertEquals(View.GONE, results.findViewById(R.id.search_list).getVisibility());
		PhotoWallView wall = results.findViewById(R.id.waterfall_list);
		assertTrue(waitFor(() -> wall.getHeight() > 0));
		// Twelve prices, one per item on the first page.
		assertEquals(12, prices(results));
		SearchApi.asked.clear();
		// Scrolling far past the bottom loads the second page: 12 + 2 = 14.
		wall.scrollTo(0, 100000);
		assertTrue(waitFor(() -> prices(results) == 14));
		assertEquals("12", last().getString("start"));
		// Once all 14 are shown, further scrolling sends no request.
		wall.scrollTo(0, 200000);
		settle(500);
		assertEquals(1, SearchApi.asked.size());
	}

	private static int prices(Activity activity) {
		// Counts prices by the "\n￥" separator: n separators give n + 1 parts. The -1 limit keeps
		// trailing empty parts, so the count stays exact.
		return texts(activity).split("\n￥", -1).length - 1;
	}

	@Test
	public void aProductOpensCompareAndAnOfferTheSkuScreen() throws Exception {
		KeySearchResultsActivity books = search("sourdough");
		ListView list = books.findViewById(R.id.search_list);
		// Position 1 is the footer after the single item, and clicking it starts nothing.
		list.performItemClick(null, 1, 1); // the footer
		assertNull(shadowOf(app).getNextStartedActivity());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent compare = shadowOf(app).getNextStartedActivity();
		assertEquals(CompareActivity.class.getName(), compare.getComponent().getClassName());
		assertEquals("9780753842195", compare.getStringExtra("gtin"));
		assertTrue(compare.getBooleanExtra("iscompare", false));
		// The compare screen gets the item's GTIN, the compare flag, an api url carrying that
		// GTIN, and the searched keyword.
		assertTrue(compare.getStringExtra("api_url").contains("gtin=9780753842195"));
		assertEquals("sourdough", compare.getStringExtra("keyword"));
		KeySearchResultsActivity taobao = search("hearthline");
		PhotoWallView wall = taobao.findViewById(R.id.waterfall_list);
		assertTrue(waitFor(() -> wall.getHeight() > 0));
		// The wall's first child holds the columns, and the second column's first view is the
		// second item.
		ViewGroup columns = (ViewGroup) ((ViewGroup) wall.getChildAt(0)).getChildAt(0);
		((ViewGroup) columns.getChildAt(1)).getChildAt(0).performClick(); // the second item
		Intent sku = shadowOf(app).getNextStartedActivity();
		assertEquals(SkuActivity.class.getName(), sku.getComponent().getClassName());
		// That item opens SkuActivity with its own sku api url.
		assertEquals("http://www.pricewatch.example/api/sku?spid=s1102", sku.getStringExtra("api_url"));
	}

	@Test
	public void theFilterScreenOffersTheFacetsAndSearchesAgainFromTheFirstPage() throws Exception {
		KeySearchResultsActivity results = search("electronics");
		// Loads the second page first, so 14 rows exist. Only 4 rows after filtering then shows
		// the list was replaced, not extended.
		results.loadMore();
		assertTrue(waitFor(() -> results.getDataForWaterFall().size() == 14));
		SearchFilterActivity filter = openFilter(results);
		// Every facet starts at All.
		assertEquals("electronics—Filter\nDone\nCategory\nAll\nBrand\nAll\nStore\nAll\nCondition\nAll\nSeller\nAll\n",
				texts(filter).substring(texts(filter).indexOf("electronics")));
		choose(filter, R.id.filter_type3_layout, "Bluebird Electronics");
		choose(filter, R.id.filter_type4_layout, "New");
		filter.findViewById(R.id.done).performClick();
		assertTrue(filter.isFinishing());
		Intent chosen = shadowOf(filter).getResultIntent();
		// The store travels in filter_string2 and the condition in filter_string, each term ending
		// in a comma.
		assertEquals("store_id=102,", chosen.getStringExtra("filter_string2"));
		assertEquals("condition:new,", chosen.getStringExtra("filter_string"));
		SearchApi.asked.clear();
		// Hands the filter's result back as the answer to the results screen's own request.
		shadowOf(results).receiveResult(shadowOf(results).getNextStartedActivity(), Activity.RESULT_OK, chosen);
		assertTrue(waitFor(() -> !SearchApi.asked.isEmpty() && idle(results)));
		// The filtered search restarts at 0 in the same category and replaces the 14 rows with 4.
		assertEquals("0", last().getString("start"));
		assertEquals("31", last().getString("browse_id"));
		assertEquals(4, results.getDataForWaterFall().size());
		assertEquals("\"electronics\"(4 results)", ((TextView) results.findViewById(R.id.search_key)).getText().toString());
	}

	@Test
	public void aTaobaoCategoryFilterIsSentAsTbrowseId() throws Exception {
		KeySearchResultsActivity results = search("kitchen");
		SearchFilterActivity filter = openFilter(results);
		choose(filter, R.id.filter_type1_layout, "Sports");
		filter.findViewById(R.id.done).performClick();
		Intent chosen = shadowOf(filter).getResultIntent();
		// A category in this zone is sent as tbrowse_id 63, and with no other facet chosen,
		// filter_string stays empty.
		assertEquals("tbrowse_id=63,", chosen.getStringExtra("filter_string2"));
		assertEquals("", chosen.getStringExtra("filter_string"));
		SearchApi.asked.clear();
		shadowOf(results).receiveResult(shadowOf(results).getNextStartedActivity(), Activity.RESULT_OK, chosen);
		assertTrue(waitFor(() -> !SearchApi.asked.isEmpty() && idle(results)));
		assertEquals("63", last().getString("tbrowse_id"));
		assertEquals("Mountain Trail Running Shoes", row(results, 0).get("name"));
	}

	/**
	 * The filter screen is started for a result, and its intent is peeked so the test can build
	 * that screen.
	 */
	private SearchFilterActivity openFilter(KeySearchResultsActivity results) {
		results.findViewById(R.id.filter_icon).performClick();
		Intent intent = shadowOf(results).peekNextStartedActivityForResult().intent;
		assertEquals(SearchFilterActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SearchFilterActivity.class, intent).setup().get();
	}

	private static void choose(SearchFilterActivity filter, int row, String name) {
		filter.findViewById(row).performClick();
		// Each facet row opens a list dialog. The item whose text equals name is clicked, and a
		// missing name fails the test.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(name)) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(name + " not offered");
	}

	@Test
	public void noMatchAndAFailedServerShowTheirPanels() throws Exception {
		// With the server down the first request fails, and the network prompt replaces the
		// content body.
		PriceServer.down = true;
		KeySearchResultsActivity results = Robolectric.buildActivity(KeySearchResultsActivity.class, searchFor("kettle")).setup().get();
		View failed = results.findViewById(R.id.network_prompt);
		assertTrue(waitFor(() -> failed.getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, results.findViewById(R.id.content_body).getVisibility());
		PriceServer.down = false;
		// Tapping the prompt retries, the one matching item loads, and the prompt hides.
		failed.performClick();
		assertTrue(waitFor(() -> results.getDataForWaterFall().size() == 1));
		assertEquals(View.GONE, failed.getVisibility());

		PriceServer.downPath = "/api/tsearch"; // now only the list fails, after the search is set up
		KeySearchResultsActivity again = Robolectric.buildActivity(KeySearchResultsActivity.class, searchFor("kettle")).setup().get();
		View prompt = again.findViewById(R.id.network_prompt);
		assertTrue(waitFor(() -> prompt.getVisibility() == View.VISIBLE));
		PriceServer.downPath = null;
		prompt.performClick();
		assertTrue(waitFor(() -> again.getDataForWaterFall().size() == 1));
		click(again, R.id.price_sort); // the retried search still sorts what was asked
		assertEquals("kettle", last().getString("query"));
		// The first price tap in this zone sends price_asc, where the other zone sends "price".
		assertEquals("price_asc", last().getString("sort"));
	}

	@Test
	public void aBarcodeOpensOnlyTheCompareScreen() {
		// A GTIN as the query skips keyword results. The dispatcher opens only CompareActivity,
		// with the GTIN and cat_id 10.
		Intent compare = searchFor("9780753842195");
		assertEquals(CompareActivity.class.getName(), compare.getComponent().getClassName());
		assertEquals("9780753842195", compare.getStringExtra("gtin"));
		assertEquals("10", compare.getStringExtra("cat_id"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
