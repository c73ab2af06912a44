/*
 * End-to-end tests of the home screen's voice and photo searches, run under Robolectric with
 * stubbed search and price servers. Each test starts from a freshly set-up HomeActivity, feeds it
 * a recogniser answer or a camera picture through speak or snap, then builds the
 * SearchResultsActivity that home asked to start and checks its list, panels and the screens its
 * rows open. SearchApi.asked records every search request, so assertions read its last entry for
 * the path, start offset and sort. PriceServer.down and the default country code are shared static
 * state, so serverUp puts them back after each test.
 */
package com.bh.price.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.bh.price.compare.CompareActivity;
import com.bh.price.home.HomeActivity;
import com.bh.price.search.say.SpeechActivity;
import com.bh.price.sku.SkuActivity;
import com.bh.price.util.LocalUtil;
import com.priletra.price.AppRun;
import com.priletra.price.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import stub.SearchApi;
import stub.PriceServer;

public class VoiceAndPhotoSearchTest extends AppRun {
	/**
	 * Shared by every test: started-activity intents are read from this application's shadow, not
	 * from the activity that started them.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private HomeActivity home;

	@Before
	public void openHome() {
		// Request history is static and would otherwise carry over between tests, making last()
		// and the request counts wrong.
		SearchApi.asked.clear();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Drops whatever home's own setup started, so the next started activity is the one a test
		// triggers.
		shadowOf(app).clearNextStartedActivities();
	}

	@After
	public void serverUp() {
		PriceServer.down = false;
		LocalUtil.setDefaultCountryCode("zh-CN");
	}

	/** The screen HomeActivity opens for a result, built as the system would. */
	private SearchResultsActivity opened() {
		Intent next = shadowOf(app).getNextStartedActivity();
		// Fails early if home started any screen other than the results screen.
		assertEquals(SearchResultsActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SearchResultsActivity.class, next).setup().get();
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, and the event lands at (1,1), inside the
		// button, so it counts as a touch on it.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	/** say_it opens SpeechActivity for result 5; holding the button listens, the recogniser hears the words. */
	private void speak(String... heard) {
		home.findViewById(R.id.say_it).performClick();
		Intent speech = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(SpeechActivity.class.getName(), speech.getComponent().getClassName());
		SpeechActivity say = Robolectric.buildActivity(SpeechActivity.class, speech).setup().get();
		View button = say.findViewById(R.id.priceoz_say_search_btn_id);
		touch(button, MotionEvent.ACTION_DOWN);
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// The press must already have started listening, which the recogniser's last intent shows.
		assertEquals("android.speech.action.RECOGNIZE_SPEECH", shadowOf(recognizer).getLastRecognizerIntent().getAction());
		touch(button, MotionEvent.ACTION_UP);
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(heard)));
		// An empty word list is reported as ERROR_NO_MATCH instead of as an empty result set, so
		// the no-words path can be tested too.
		if (heard.length > 0) {
			shadowOf(recognizer).triggerOnResults(results);
		} else {
			shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		}
		assertTrue(say.isFinishing());
		// Clears anything started while the speech screen ran, so opened() sees only what home
		// starts once it gets the result.
		shadowOf(app).clearNextStartedActivities();
		// Hands the speech screen's result code and data back to home, as the system would on
		// finish.
		shadowOf(home).receiveResult(speech, shadowOf(say).getResultCode(), shadowOf(say).getResultIntent());
	}

	/** The results list inside the search screen's root view (the say or snap view). */
	private static ListView list(SearchResultsActivity results) {
		View view = ((ViewGroup) results.findViewById(R.id.search_root_view)).getChildAt(0);
		// Child 0 of the root is either the ListView itself or a group whose second child is the
		// list.
		return (ListView) (view instanceof ListView ? view : ((ViewGroup) view).getChildAt(1));
	}

	private static JSONObject last() {
		// The most recent request the search stub saw; throws if nothing was asked.
		return SearchApi.asked.get(SearchApi.asked.size() - 1);
	}

	private static void scrollToEnd(ListView list) {
		// The list's scroll listener is read by reflection and called by hand with
		// SCROLL_STATE_IDLE, because setSelection alone does not report a scroll-state change to
		// it.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		list.setSelection(list.getCount() - 1);
		// Waits until the last row is really visible, so the listener sees the end of the list
		// when it runs.
		assertTrue(waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1));
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void spokenWordsAreSearchedAndListedTenAtATime() throws Exception {
		speak("electronics");
		SearchResultsActivity results = opened();
		ListView list = list(results);
		// Eleven rows: ten results from the first page plus the footer row.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 11));
		assertEquals("/api/search10", last().getString("path"));
		list.setSelection(0);
		assertTrue(waitFor(() -> list.getFirstVisiblePosition() == 0));
		// The full text is printed as the failure message when the start of the screen does not
		// match.
		assertTrue(texts(results), texts(results).startsWith("Back\nYou said: electronics\n1. Aurora 10-inch Tablet 32GB\n￥1499.00\n"));
		PriceServer.down = true; // the next page fails: a later scroll asks for it again
		scrollToEnd(list);
		settle(500);
		PriceServer.down = false;
		// The failed page adds no rows, so the count stays at ten results plus the footer.
		assertEquals(11, list.getAdapter().getCount());
		SearchApi.asked.clear();
		scrollToEnd(list);
		// The retried page adds four results: fourteen rows plus the footer makes fifteen.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 15));
		// The second page starts at offset 10, right after the first ten results, and keeps the
		// relevance sort.
		assertEquals("10", last().getString("start"));
		assertEquals("relevancerank", last().getString("sort"));
		scrollToEnd(list);
		settle(500);
		// One request since the clear: the page that loaded. Scrolling to the end again asks for
		// nothing more.
		assertEquals(1, SearchApi.asked.size());
		// Position 13 is the fourteenth, last result, and its product page URL carries that
		// result's spid.
		list.performItemClick(list.getChildAt(0), 13, 13);
		Intent sku = shadowOf(app).getNextStartedActivity();
		assertEquals(SkuActivity.class.getName(), sku.getComponent().getClassName());
		assertEquals("http://www.pricewatch.example/api/sku?spid=s1083", sku.getStringExtra("api_url"));
	}

	@Test
	public void aSpokenProductOpensCompare() throws Exception {
		speak("sourdough", "sour dough");
		SearchResultsActivity results = opened();
		ListView list = list(results);
		// Two rows: the single match plus the footer.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
		assertTrue(texts(results), texts(results).contains("1. Practical Sourdough\n￥40.00\nBy Tomas Reyes\n"));
		list.performItemClick(list.getChildAt(1), 1, 1); // the footer row opens nothing
		assertNull(shadowOf(app).getNextStartedActivity());
		// Tapping the product row opens the comparison screen with its GTIN in the API URL, the
		// search flag and the product's basic info.
		list.performItemClick(list.getChildAt(1), 0, 0);
		Intent compare = shadowOf(app).getNextStartedActivity();
		assertEquals(CompareActivity.class.getName(), compare.getComponent().getClassName());
		assertTrue(compare.getStringExtra("api_url").contains("gtin=9780753842195"));
		assertTrue(compare.getBooleanExtra("isSearch", false));
		assertEquals("Practical Sourdough", ((ProdBasicInfo) compare.getSerializableExtra("basic_info")).getName());
	}

	@Test
	public void withoutASearchTypeTheCountrySettingChoosesAndNoMatchIsEmpty() throws Exception {
		// With the default zh-CN country the voice search goes to /api/tsearch; after switching to
		// en-US the same words go to /api/search.
		speak("zzzz");
		SearchResultsActivity results = opened();
		View empty = results.findViewById(R.id.priceoz_search_empty_layout);
		assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE));
		assertEquals("/api/tsearch", last().getString("path"));
		assertTrue(texts(results).contains("No products match\nSearch again\n"));
		results.findViewById(R.id.priceoz_search_again).performClick();
		// Search again closes the results screen.
		assertTrue(results.isFinishing());
		LocalUtil.setDefaultCountryCode("en-US");
		speak("zzzz");
		SearchResultsActivity other = opened();
		assertTrue(waitFor(() -> other.findViewById(R.id.priceoz_search_empty_layout).getVisibility() == View.VISIBLE));
		assertEquals("/api/search", last().getString("path"));
	}

	@Test
	public void noNetworkAndAFailedServerShowTheirPanels() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Takes the active network away. It is restored before the server-failure half of the
		// test.
		shadowOf(cm).setActiveNetworkInfo(null);
		speak("kettle");
		SearchResultsActivity offline = opened();
		View panel = offline.findViewById(R.id.network_unavailable_layout);
		assertTrue(waitFor(() -> panel.getVisibility() == View.VISIBLE));
		// When offline, the results root is hidden and the no-network panel stands alone.
		assertEquals(View.GONE, offline.findViewById(R.id.search_root_view).getVisibility());
		panel.performClick();
		// The panel opens the system settings screen.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		shadowOf(cm).setActiveNetworkInfo(network);
		PriceServer.down = true;
		speak("kettle");
		SearchResultsActivity failed = opened();
		// With a network but no server, the reload panel is shown in place of the empty one.
		assertTrue(waitFor(() -> failed.findViewById(R.id.reload_layout).getVisibility() == View.VISIBLE));
	}

	@Test
	public void noWordsOrBackReturnNothingToSearch() {
		speak();
		// A recogniser error returns nothing to search, so home starts no results screen.
		assertNull(shadowOf(app).getNextStartedActivity());
		home.findViewById(R.id.say_it).performClick();
		Intent speech = shadowOf(home).getNextStartedActivityForResult().intent;
		SpeechActivity say = Robolectric.buildActivity(SpeechActivity.class, speech).setup().get();
		View button = say.findViewById(R.id.priceoz_say_search_btn_id);
		touch(button, MotionEvent.ACTION_DOWN);
		Intent listening = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
		touch(button, MotionEvent.ACTION_CANCEL); // a parent took the gesture: the next press listens again
		touch(button, MotionEvent.ACTION_DOWN);
		// A new recognizer intent after the second press shows that cancel ended the first session
		// instead of leaving it running.
		assertNotSame(listening, shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
		say.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(say.isFinishing());
		// Back closes the speech screen with RESULT_CANCELED, so home gets nothing to search.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(say).getResultCode());
	}

	/**
	 * snap_it asks the camera for result 16; the camera writes a picture of the given colours in
	 * bands, top to bottom. Robolectric's decoder, asked for a third of the size, crops the top-left
	 * third where a device scales the whole picture, so the bands stand there again, a third as tall.
	 * With no colours there is no picture, and the decoder answers null as a device's does.
	 */
	private void snap(int... colours) throws Exception {
		// Makes the decoder return null for a missing or unreadable file, as the no-picture case
		// needs.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Registers MediaHost under the media authority, the provider used for the camera's output
		// location.
		Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
		home.findViewById(R.id.snap_it).performClick();
		Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
		shadowOf(app).clearNextStartedActivities();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Removes a picture left by an earlier snap in the same test, so snap() with no colours
		// really leaves no file.
		photo.delete();
		if (colours.length > 0) {
			BufferedImage picture = new BufferedImage(900, 900, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 900; x++) {
				for (int y = 0; y < 900; y++) {
					// Band index is row * colours.length / 900, with top-left rows taken three
					// times as fast. With three colours, y = 100 gives band 0 across most of the
					// picture but band 1 inside the top-left third, since 300 * 3 / 900 is 1. The
					// crop therefore shows all the bands.
					picture.setRGB(x, y, colours[(x < 300 && y < 300 ? y * 3 : y) * colours.length / 900]);
				}
			}
			ImageIO.write(picture, "jpg", photo);
		}
		// The camera reports success with no data; home reads the picture from the output file it
		// chose.
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
	}

	@Test
	public void aPhotoOfOneProductOpensItsComparison() throws Exception {
		snap(0xd62728);
		SearchResultsActivity results = opened();
		// A single match makes the results screen start the comparison itself, so the test waits
		// for that start and then sees the results screen finishing.
		assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent compare = shadowOf(app).getNextStartedActivity();
		assertEquals(CompareActivity.class.getName(), compare.getComponent().getClassName());
		assertEquals("9780753842195", compare.getStringExtra("gtin"));
		assertEquals("10", compare.getStringExtra("cat_id"));
		assertTrue(results.isFinishing());
	}

	@Test
	public void aPhotoOfSeveralProductsListsThem() throws Exception {
		snap(0x2ca02c, 0x2ca02c, 0xe377c2);
		SearchResultsActivity results = opened();
		ListView list = list(results);
		// Two recognised products plus the footer row make three.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));
		assertTrue(texts(results), texts(results).contains("1. A Short Walk Through Prime Numbers\n￥39.00\n2. Wooden Marble Run 60 Pieces\n￥299.00\n"));
		list.performItemClick(list.getChildAt(2), 2, 2); // the footer row opens nothing
		assertNull(shadowOf(app).getNextStartedActivity());
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The second row opens its product by GTIN.
		assertEquals("6939152077469", shadowOf(app).getNextStartedActivity().getStringExtra("gtin"));
	}

	@Test
	public void aPhotoOfNothingKnownIsEmptyAndNoPhotoOrAnswerFails() throws Exception {
		// A white picture finds no products, so the empty panel shows.
		snap(0xffffff);
		SearchResultsActivity nothing = opened();
		assertTrue(waitFor(() -> nothing.findViewById(R.id.priceoz_search_empty_layout).getVisibility() == View.VISIBLE));
		// With no picture the search fails, and so does a picture sent while the server is down:
		// both show the reload panel.
		snap();
		SearchResultsActivity missing = opened();
		assertTrue(waitFor(() -> missing.findViewById(R.id.reload_layout).getVisibility() == View.VISIBLE));
		PriceServer.down = true;
		snap(0xd62728);
		SearchResultsActivity down = opened();
		assertTrue(waitFor(() -> down.findViewById(R.id.reload_layout).getVisibility() == View.VISIBLE));
	}
}
