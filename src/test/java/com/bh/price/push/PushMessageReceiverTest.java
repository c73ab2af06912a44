/*
 * Sends JPush's notification broadcasts to the app and checks which screen each pushed url opens,
 * and with which extras. The arrival broadcast carries the url with a notification id, and the
 * opened broadcast with that same id leads to the start. route() reduces each started intent to
 * its short action, the resolved activity and one extra, so each routing compares as one string.
 */
package com.bh.price.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.bh.price.order.IncomeDetailActivity;
import com.bh.price.order.OrderDetailActivity;
import com.priletra.price.AppRun;
import com.priletra.price.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushMessageReceiverTest extends AppRun {
	/**
	 * Gives each push its own id, so a url from an earlier push cannot answer a later open.
	 */
	private static int nextId = 1;

	/** JPush's two broadcasts for one notification: it arrives with its url, then the user opens it. Answers the started intent. */
	private static Intent pushAndOpen(String url) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int id = nextId++;
		// A null url skips the arrival, so the open carries an id with no url recorded.
		if (url != null) {
			app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).addCategory(app.getPackageName())
					.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, id)
					.putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("url", url).toString()));
			// Broadcasts are delivered on the main looper, so it is idled before the next step.
			shadowOf(Looper.getMainLooper()).idle();
		}
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		// The url is the failure message, naming the route that started nothing.
		assertNotNull(url, started);
		return started;
	}

	private static String target(Intent intent) {
		// Resolves through the package manager, so the check covers which activity the manifest
		// matches to the intent. It keeps the class name after the last dot.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		return info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1);
	}

	private static String route(String url) throws Exception {
		Intent i = pushAndOpen(url);
		// Shows only the first extra present, checked in the order url, api_url, type, order_api.
		String extra = i.hasExtra("url") ? " url=" + i.getStringExtra("url") : i.hasExtra("api_url") ? " api_url=" + i.getStringExtra("api_url")
				: i.hasExtra("type") ? " type=" + i.getStringExtra("type") : i.hasExtra("order_api") ? " order_api=" + i.getStringExtra("order_api") : "";
		// Strips the app's action prefix, so com.priletra.price.action.ORDER becomes ORDER.
		return i.getAction().replace("com.priletra.price.action.", "") + " " + target(i) + extra;
	}

	@Test
	public void routing() throws Exception {
		String api = "http://api.priletra.com/api/user/";
		assertEquals("HELP HelpActivity url=http://m.priletra.com/help/cashback.html", route("http://m.priletra.com/help/cashback.html"));
		assertEquals("DETAIL SkuActivity api_url=http://m.priletra.com/item?sku=NB10231&store_id=101",
				route("http://m.priletra.com/item?sku=NB10231&store_id=101"));
		// Each order-list url maps to its type, and the pending and approved b2c lists share one.
		assertEquals("ORDER OrderDetailActivity type=taobaoke_realtime", route(api + "taobaoke_realtime_orders"));
		assertEquals("ORDER OrderDetailActivity type=taobaoke", route(api + "taobaoke_priletra_orders"));
		assertEquals("ORDER OrderDetailActivity type=b2c", route(api + "b2c_pending_order"));
		assertEquals("ORDER OrderDetailActivity type=b2c", route(api + "b2c_approved_order"));
		// The captured-order url opens the income screen with no extra.
		assertEquals("INCOME IncomeDetailActivity", route(api + "order_captured"));
		assertEquals("ORDER_DETAIL OrderDetailActivity order_api=" + api + "single_order?order_id=77", route(api + "single_order?order_id=77"));
		// A url matching no route falls back to the home screen.
		assertEquals("MAIN HomeActivity", route("http://www.priletra.example/sale"));
		assertEquals("MAIN HomeActivity", route(null)); // opened without its arrival on record
	}

	@Test
	public void orderAndIncomeScreensOpen() {
		Activity order = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent("com.priletra.price.action.ORDER").putExtra("type", "b2c")).setup().get();
		// Each screen shows only its title line.
		assertEquals(order.getString(R.string.menu_lable_order) + "\n", texts(order));
		Activity income = Robolectric.buildActivity(IncomeDetailActivity.class,
				new Intent("com.priletra.price.action.INCOME")).setup().get();
		assertEquals(income.getString(R.string.order_list_cashback) + "\n", texts(income));
	}
}
