/*
 * Exercises home as a visitor whose comparison history lives in State under the visitor id. Before
 * each test it waits for a real visitor id, empties the RecentProductController singleton, and
 * takes that visitor's history list. compared then pushes catalogue products onto that list before
 * open builds home and waits for the rows. Tests drive the recent list and its paging, the clear
 * button, the drawer, back and quit, and the search, scan, snap and say buttons. They read started
 * screens from the activity's shadow.
 */
package com.bh.price.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.priletra.price.AppRun;
import com.priletra.price.R;
import com.bh.price.android.drawer.MenuDrawer;
import com.bh.price.compare.CompareActivity;
import com.bh.price.control.home.RecentProductController;
import com.bh.price.search.FirstInBarcodeActivity;
import com.bh.price.search.say.SpeechActivity;
import com.bh.price.setting.SettingsActivity;
import com.bh.price.util.UserStateUtil;
import com.bh.price.util.Utils;
import com.flurry.android.FlurryAgent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;

import stub.Catalogue;
import stub.PriceServer;
import stub.State;

/** The home screen's jobs, from HomeActivity as the manifest starts it. */
public class HomeTest extends AppRun {
	/**
	 * State's list for this visitor. compared writes into it directly, and home's requests read
	 * it.
	 */
	private List<JSONObject> history;
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;
	private ListView list;

	@Before
	public void visitorWithHistory() {
		// The visitor id may still read "0" at first. The history must be keyed by the real id.
		waitFor(() -> !UserStateUtil.getVisitorId().equals("0"));
		RecentProductController.getInstance().clearAll(); // rows an earlier test's home left
		history = State.listOf(State.history, UserStateUtil.getVisitorId());
	}

	/** The catalogue's products from..to-1 compared in turn, recorded newest first as prod_register does. */
	private void compared(int from, int to) throws Exception {
		for (int i = from; i < to; i++) {
			// i modulo the catalogue size cycles through the products, and " #i" on the name tells
			// repeats apart. The save day is 10+i, so item 13 is dated the 23rd, as
			// recentComparisonsLoadInPages expects.
			JSONObject p = Catalogue.products.get(i % Catalogue.products.size());
			history.add(0, new JSONObject().put("gtin", p.getString("gtin")).put("name", p.getString("name") + " #" + i)
					.put("image_url", p.getString("image_url")).put("save_time", "2026-12-" + (10 + i) + " 10:00:00"));
		}
	}

	/** Opens home and waits for the list to hold that many rows. */
	private void open(int rows) {
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
		list = (ListView) home.findViewById(R.id.recent_products_list_view);
		assertTrue(waitFor(() -> list.getCount() == 1 + rows + 2)); // with the list header and two footers
		settle(300);
	}

	private ImageView image(int position) {
		// getChildAt counts from the first visible row, so the adapter position is shifted by
		// getFirstVisiblePosition.
		return (ImageView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.history_item_img);
	}

	/** The activity the last action started. */
	private Intent started() {
		// The peek leaves the intent queued, so a later call still sees an earlier start unless
		// the queue is cleared. null means nothing was started.
		return shadowOf(home).peekNextStartedActivity();
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}

	/**
	 * Fourteen rows stored, with the first answer holding 12 and the controller expecting more.
	 */
	@Test
	public void recentComparisonsLoadInPages() throws Exception {
		compared(0, 14);
		UserStateUtil.setImageSetting(true); // images on Wi-Fi only, and this device is on mobile data
		open(12);
		String shown = texts(home);
		// The newest row is #13, with its GTIN and save time under the name.
		assertTrue(shown, shown.contains(Catalogue.products.get(0).getString("name") + " #13\n9781845127367\n2026-12-23 10:00:00"));
		assertTrue(RecentProductController.getInstance().isMore());

		list.setSelection(list.getCount() - 1); // scrolled to the end
		assertTrue(waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1));
		PriceServer.down = true; // the next page does not arrive: a later scroll asks for it again
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// After the failed request, isMore is true again and the row count is unchanged, so the
		// next scroll retries the page.
		assertTrue(waitFor(() -> RecentProductController.getInstance().isMore()));
		PriceServer.down = false;
		assertEquals(1 + 12 + 2, list.getCount());
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(waitFor(() -> list.getCount() == 1 + 14 + 2));
		assertFalse(RecentProductController.getInstance().isMore()); // start 24 is past total_row 14
		// #0, the oldest, arrives with the second page.
		assertTrue(texts(home).contains(" #0\n"));
		list.setSelection(0);
		assertTrue(waitFor(() -> list.getFirstVisiblePosition() == 0));
		// Row 1 still shows the loading placeholder drawable.
		assertEquals(R.drawable.grid_item_loading_picture, shadowOf(image(1).getDrawable()).getCreatedFromResId());

		UserStateUtil.setImageSetting(false); // images on any network
		// Pausing and resuming reloads from the first page, so the count drops back to 12 rows.
		// With images allowed on any network, row 1's placeholder is replaced.
		controller.pause().resume();
		assertTrue(waitFor(() -> list.getCount() == 1 + 12 + 2));
		assertTrue(waitFor(() -> shadowOf(image(1).getDrawable()).getCreatedFromResId() != R.drawable.grid_item_loading_picture));
	}

	@Test
	public void emptyAndFailedAnswersShowTheEmptyFooter() {
		// With no history, the empty footer shows and the clear button is gone.
		open(0);
		assertTrue(home.findViewById(R.id.history_empty).isShown());
		assertEquals(View.GONE, home.findViewById(R.id.home_clear_recent_product_button).getVisibility());

		// With no active network, resuming shows the network toast and keeps the empty footer.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		controller.pause().resume();
		assertEquals(home.getString(R.string.state_network_unval), ShadowToast.getTextOfLatestToast());
		assertTrue(home.findViewById(R.id.history_empty).isShown());
	}

	@Test
	public void tapOnARowOpensCompareAndHeaderOrFooterTapsNothing() throws Exception {
		compared(3, 5); // a book (978...), then a CD
		open(2);
		for (int position : new int[] {0, 3, 4}) { // the list header, the empty footer, the load-more footer
			tap(list, position);
		}
		// None of the header or footer positions started anything.
		assertNull(started());
		// Position 1 is the newest row, the CD. Its compare intent carries the gtin, iscompare and
		// a cat_id, and the book at position 2 gets a different cat_id.
		tap(list, 1);
		Intent cd = started();
		assertEquals(CompareActivity.class.getName(), cd.getComponent().getClassName());
		assertEquals("8842167305183", cd.getStringExtra("gtin"));
		assertTrue(cd.getBooleanExtra("iscompare", false));
		assertEquals("96", cd.getStringExtra("cat_id"));
		tap(list, 2);
		Intent book = started();
		assertEquals("9780991468300", book.getStringExtra("gtin"));
		assertEquals("10", book.getStringExtra("cat_id"));
	}

	@Test
	public void clearEmptiesTheList() throws Exception {
		compared(0, 2);
		open(2);
		home.findViewById(R.id.home_clear_recent_product_button).performClick();
		// Clear asks first. Confirming leaves only the header and two footers, shows a toast and
		// the empty footer, and hides the clear button.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.home_clear_all_message), shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> list.getCount() == 1 + 0 + 2));
		assertEquals(home.getString(R.string.home_clear_all_toast_message), ShadowToast.getTextOfLatestToast());
		assertTrue(home.findViewById(R.id.history_empty).isShown());
		assertEquals(View.GONE, home.findViewById(R.id.home_clear_recent_product_button).getVisibility());
	}

	private MenuDrawer drawer() {
		// MenuDrawer is found as the first child of the content frame.
		return (MenuDrawer) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void key(int code) {
		// A down then up pair, as a real key press sends, then a short settle for the drawer to
		// react.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle(100);
	}

	@Test
	public void drawerOpensClosesAndStartsItsItems() {
		open(0);
		MenuDrawer drawer = drawer();
		ListView menu = (ListView) home.findViewById(R.id.menu_list);
		// The menu button and the MENU key toggle the drawer. BACK closes it without raising the
		// quit dialog.
		home.findViewById(R.id.home_menu_btn).performClick();
		assertTrue(drawer.isMenuVisible());
		assertTrue(waitFor(() -> texts(home).contains("Home\nScan\nSay\nSettings\nQuit\n")));
		key(KeyEvent.KEYCODE_MENU);
		assertFalse(drawer.isMenuVisible());
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(drawer.isMenuVisible());
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(drawer.isMenuVisible());
		assertNull(ShadowDialog.getLatestDialog()); // no quit dialog while the drawer was open

		drawer.openMenu();
		tap(menu, 0); // the header, outside its rows
		assertTrue(drawer.isMenuVisible());
		tap(menu, 1); // home
		assertFalse(drawer.isMenuVisible());
		assertNull(started());
		drawer.openMenu();
		tap(menu, 2); // scan
		assertFalse(drawer.isMenuVisible());
		assertEquals(FirstInBarcodeActivity.class.getName(), started().getComponent().getClassName()); // a fresh install
		drawer.openMenu();
		tap(menu, 3); // say
		assertFalse(drawer.isMenuVisible());
		IntentForResult say = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(SpeechActivity.class.getName(), say.intent.getComponent().getClassName());
		// Say is started for a result with request code 5, the same code as home's say button.
		assertEquals(5, say.requestCode);
		drawer.openMenu();
		// Earlier starts are cleared so that the null check below sees only what the footer tap
		// started.
		shadowOf(home).clearNextStartedActivities();
		tap(menu, 4); // the footer, outside its two rows
		assertTrue(drawer.isMenuVisible());
		assertNull(started());

		// The drawer's settings row starts SettingsActivity and closes the drawer.
		home.findViewById(R.id.menu_setting_layout).performClick();
		assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
		assertFalse(drawer.isMenuVisible());
	}

	/** Quitting ends the process (System.exit, which is stopped here). */
	private void quits(View button) {
		// exits runs the click and reports whether it tried to end the process.
		assertTrue("the app did not quit", exits(button::performClick));
		assertTrue(home.isFinishing());
	}

	@Test
	public void backAsksBeforeQuitting() {
		open(0);
		// The first BACK opens the quit dialog, and cancel dismisses it with home still open. A
		// second BACK opens it again, and OK quits.
		key(KeyEvent.KEYCODE_BACK);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(texts(ask).contains(home.getString(R.string.app_quit_msg)));
		ask.findViewById(R.id.priceoz_dialog_cancel_btn_id).performClick();
		assertFalse(ask.isShowing());
		assertFalse(home.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		quits(ShadowDialog.getLatestDialog().findViewById(R.id.priceoz_dialog_ok_btn_id));
	}

	@Test
	public void drawerQuitRowQuits() {
		open(0);
		quits(home.findViewById(R.id.menu_quit_layout));
	}

	/** The system search dialog's host: what startSearch is given. */
	@Implements(SearchManager.class)
	public static class SearchHost extends ShadowSearchManager {
		/**
		 * Static fields keep the last startSearch arguments for the test to read.
		 */
		static String query;
		static Bundle appData;
		static ComponentName from;

		@Implementation
		protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
				Bundle appSearchData, boolean globalSearch) {
			// Records the arguments instead of opening a search UI.
			query = initialQuery;
			appData = appSearchData;
			from = launchActivity;
		}
	}

	@Test
	@Config(shadows = SearchHost.class)
	public void homeButtonsStartSearchScanSnapAndSay() {
		// The last edited words come back as the search field's text, and as the search's initial
		// query and its appData "data".
		Utils.setLastEditWords("espresso grinder");
		open(0);
		EditText search = (EditText) home.findViewById(R.id.home_search);
		assertEquals("espresso grinder", search.getText().toString());
		search.performClick();
		assertEquals("espresso grinder", SearchHost.query);
		assertEquals("espresso grinder", SearchHost.appData.getString("data"));
		assertEquals(HomeActivity.class.getName(), SearchHost.from.getClassName());
		// home_view is hidden while search is up, and the click adds the 1001 event to
		// FlurryAgent.events.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.home_view).getVisibility());
		assertTrue(FlurryAgent.events.contains(home.getString(R.string.fluerry_event_1001)));

		home.findViewById(R.id.scan_it).performClick();
		assertEquals(FirstInBarcodeActivity.class.getName(), started().getComponent().getClassName());

		// MediaHost answers for MediaStore's authority while snap runs. The path it records must
		// end with snap_temp.jpg.
		Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
		home.findViewById(R.id.snap_it).performClick();
		IntentForResult snap = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, snap.intent.getAction());
		// Snap asks for a camera capture for a result, with request code 16.
		assertEquals(16, snap.requestCode);
		assertTrue(MediaHost.scanned.endsWith("/snap_temp.jpg"));

		home.findViewById(R.id.say_it).performClick();
		IntentForResult say = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(SpeechActivity.class.getName(), say.intent.getComponent().getClassName());
		assertEquals(5, say.requestCode);
	}
}
