/*
 * Checks the country picker. It lists two countries with a check on the stored one. Picking a
 * different country stores its code and restarts the app at PriceOzActivity, while picking the
 * stored one only closes the screen. row reads a list child's name and adds " *" when its check
 * mark is visible. exits reports whether the action tried to end the process, which the restart
 * does. The second pass fails if picking the stored country does the same.
 */
package com.bh.price.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bh.price.util.LocalUtil;
import com.priletra.price.AppRun;
import com.priletra.price.R;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ChangeCountryActivityTest extends AppRun {

	private static String row(ListView list, int i) {
		View item = list.getChildAt(i);
		boolean checked = item.findViewById(R.id.country_list_item_selected).getVisibility() == View.VISIBLE;
		return ((TextView) item.findViewById(R.id.country_list_item_name)).getText() + (checked ? " *" : "");
	}

	@Test
	public void changeCountry() {
		assertEquals("zh-CN", LocalUtil.getDefaultCountryCode());
		ChangeCountryActivity screen = Robolectric.buildActivity(ChangeCountryActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.priceoz_country_list);
		assertEquals(2, list.getChildCount());
		assertEquals("China *", row(list, 0));
		assertEquals("United States", row(list, 1));

		// The stored country starts as zh-CN, shown as China, so picking row 1 is a change.
		assertTrue(exits(() -> list.performItemClick(list.getChildAt(1), 1, 1)));
		assertEquals("en-US", LocalUtil.getDefaultCountryCode());
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PriceOzActivity.class.getName(), restart.getComponent().getClassName());
		// CLEAR_TOP makes the restart finish any screens above PriceOzActivity in the task.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());

		// Opened again: the check is on the stored country, and choosing it again just closes.
		screen = Robolectric.buildActivity(ChangeCountryActivity.class).setup().get();
		ListView again = (ListView) screen.findViewById(R.id.priceoz_country_list);
		assertEquals("China", row(again, 0));
		assertEquals("United States *", row(again, 1));
		if (exits(() -> again.performItemClick(again.getChildAt(1), 1, 1))) {
			fail("the stored country restarted the app");
		}
		assertTrue(screen.isFinishing());
		assertEquals("en-US", LocalUtil.getDefaultCountryCode());
	}
}
