/*
 * Exercises the slide-in menu view on a live HomeActivity. The test builds the menu the way
 * inflation would and seeds the cache with a file of known size. It then opens the menu, uses each
 * item and checks the effect. The steps share one test because each relies on what the previous
 * one left, such as the menu being open or closed.
 */
package com.bh.price.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bh.price.cache.CacheManager;
import com.bh.price.setting.SettingsActivity;
import com.priletra.price.AppRun;
import com.priletra.price.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** MenuBar is a view for HomeActivity's layouts; this is its example: the home screen holds it and drives it. */
public class MenuBarTest extends AppRun {

	/**
	 * Removes the next started activity and returns its class name. It throws if nothing was
	 * started.
	 */
	private static String started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void slideInMenu() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Drops the starts HomeActivity made while being set up, so started() later sees only the
		// menu's.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		CacheManager cache = CacheManager.getInstance(home);
		cache.clearCache();
		File cached = new File(cache.getCacheDir("home"), "picture");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			// After the clear, 3072 zero bytes in this file make the size label read 3.0K, that is
			// 3072 / 1024.
			out.write(new byte[3072]);
		}

		// What the layout inflater does for a layout naming the view: construct it, then finish its inflation.
		MenuBar menu = new MenuBar(home, Robolectric.buildAttributeSet().build());
		menu.onFinishInflate();
		home.addContentView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Starts hidden, so openMenu has something to reveal.
		menu.setVisibility(View.GONE);
		TextView size = (TextView) menu.findViewById(R.id.cache_size_lable);
		View outside = menu.findViewById(R.id.priceoz_menu_outside);
		assertEquals("3.0K", size.getText().toString());

		menu.openMenu();
		assertTrue(menu.isMenuShowing());
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertTrue(waitFor(() -> outside.getVisibility() == View.VISIBLE)); // once the slide-in ends

		// Clear cache: the spinner stands in for the arrow, then the new size shows.
		menu.findViewById(R.id.priceoz_menu_clear_cache).performClick();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.priceoz_menu_item_progress).getVisibility());
		assertTrue(waitFor(() -> "0.0K".equals(size.getText().toString())));
		// Clearing deletes the file itself, not only the label's number.
		assertFalse(cached.exists());
		assertEquals(View.GONE, menu.findViewById(R.id.priceoz_menu_item_progress).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.cache_priceoz_arrow_right).getVisibility());

		// A touch beside the menu closes it.
		outside.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(menu.isMenuShowing());
		assertEquals(View.GONE, menu.getVisibility());
		assertFalse(outside.isShown());

		// Reopened before each item because tapping an item closes the menu, as the check after
		// the settings tap shows.
		menu.showMenu();
		menu.findViewById(R.id.priceoz_menu_settings).performClick();
		assertEquals(SettingsActivity.class.getName(), started());
		assertFalse(menu.isMenuShowing());

		menu.showMenu();
		menu.findViewById(R.id.priceoz_menu_change_country).performClick();
		assertEquals(ChangeCountryActivity.class.getName(), started());

		menu.showMenu();
		// Quit must both attempt an exit, as exits() reports, and finish the home activity.
		assertTrue(exits(() -> menu.findViewById(R.id.priceoz_menu_quit_app).performClick()));
		assertTrue(home.isFinishing());
	}
}
