/*
 * Tests the settings screen: version and cache-size rows, the Wi-Fi-only image switch, the
 * introduction toggle, cache clearing, the upgrade check and the cache-size text format. Cache
 * files are written straight into CacheManager's folders. Wi-Fi state is faked through the
 * ConnectivityManager shadow, so UserStateUtil's image-loading decision can be checked against it.
 * The static BaseApi.latestVersion chooses whether the upgrade check finds something newer.
 */
package com.bh.price.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.bh.price.cache.CacheManager;
import com.bh.price.util.HomeUtil;
import com.bh.price.util.UserStateUtil;
import com.bh.price.view.SwitchButton;
import com.priletra.price.AppRun;
import com.priletra.price.BaseApplication;
import com.priletra.price.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.BaseApi;

public class SettingsActivityTest extends AppRun {

	private static File cacheFile(String sub, int bytes) throws Exception {
		// Writes a file of the given number of zero bytes into the named cache subfolder; the size
		// shown on screen is counted from such files.
		File f = new File(CacheManager.getInstance(BaseApplication.getInstance()).getCacheDir(sub), "f" + bytes);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[bytes]);
		}
		return f;
	}

	private static void wifi(NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) BaseApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Replaces the Wi-Fi network's info with one whose detailed state matches: CONNECTED for a
		// connected state, DISCONNECTED for anything else.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	@Test
	public void settingsScreen() throws Exception {
		// Starts from an empty cache, so the 2048-byte file alone makes the size 2.0K (2048 /
		// 1024).
		CacheManager.getInstance(BaseApplication.getInstance()).clearCache();
		File cached = cacheFile("home", 2048);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("1.0", ((TextView) settings.findViewById(R.id.priceoz_upgrade_current_version)).getText().toString());
		TextView size = (TextView) settings.findViewById(R.id.priceoz_cache_size);
		assertEquals("2.0K", size.getText().toString());

		// Wi-Fi only is on by default: pictures wait for Wi-Fi.
		SwitchButton wifiSwitch = (SwitchButton) settings.findViewById(R.id.priceoz_wifi_switch_btn);
		TextView info = (TextView) settings.findViewById(R.id.priceoz_wifi_info);
		assertTrue(wifiSwitch.isChecked());
		assertEquals(settings.getString(R.string.priceoz_wifimode_opened), info.getText().toString());
		wifi(NetworkInfo.State.DISCONNECTED);
		assertFalse(UserStateUtil.isLoadingImage());
		wifi(NetworkInfo.State.CONNECTED);
		// With the switch on, images load only while Wi-Fi is connected.
		assertTrue(UserStateUtil.isLoadingImage());
		wifi(NetworkInfo.State.DISCONNECTED);
		wifiSwitch.performClick();
		assertFalse(wifiSwitch.isChecked());
		assertFalse(UserStateUtil.getImageSetting());
		assertEquals(settings.getString(R.string.priceoz_wifimode_closed), info.getText().toString());
		// Switched off, images load even though Wi-Fi is still disconnected.
		assertTrue(UserStateUtil.isLoadingImage());

		// The Wi-Fi row shows and hides the introduction.
		View row = settings.findViewById(R.id.priceoz_wifi_layout);
		row.performClick();
		assertTrue(texts(settings).contains(settings.getString(R.string.priceoz_wifi_intro)));
		row.performClick();
		assertFalse(texts(settings).contains(settings.getString(R.string.priceoz_wifi_intro)));

		// The cache row clears the cache folders and shows the new size.
		settings.findViewById(R.id.priceoz_clearcache_layout).performClick();
		// Clearing may finish later, so the test waits for the size text to read zero before
		// checking that the file is gone and the progress view hidden.
		assertTrue(waitFor(() -> "0.0K".equals(size.getText().toString())));
		assertFalse(cached.exists());
		assertEquals(View.GONE, settings.findViewById(R.id.clear_cache_progress).getVisibility());

		settings.findViewById(R.id.back).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void upgradeRow() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View row = settings.findViewById(R.id.priceoz_upgrade_layout);
		// The check is run once against the same version, then against a newer one.
		BaseApi.latestVersion = 1; // the app's own version
		try {
			row.performClick();
			assertTrue(waitFor(() -> settings.getString(R.string.app_latest).equals(ShadowToast.getTextOfLatestToast())));
			// When the app is up to date, a toast is shown and no dialog.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			BaseApi.latestVersion = 2;
			row.performClick();
			assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
			assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog()).contains("Version 2 is out"));
		} finally {
			// Sets the value back to 2 even when an assertion fails, so later tests see it
			// unchanged.
			BaseApi.latestVersion = 2;
		}
	}

	@Test
	public void unreadableCacheFolder() throws Exception {
		CacheManager cache = CacheManager.getInstance(BaseApplication.getInstance());
		File root = new File(cache.getDir(), "priceoz");
		cache.clearCache();
		// Deletes the now empty subfolders so the root folder itself can be deleted.
		for (File sub : root.listFiles()) {
			sub.delete(); // empty after clearCache
		}
		root.delete();
		assertTrue(root.createNewFile()); // a file where the folder should be: listFiles() gives null
		try {
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			// A null listing counts as zero bytes, and clearCache must still run without throwing.
			assertEquals("0.0K", ((TextView) settings.findViewById(R.id.priceoz_cache_size)).getText().toString());
			cache.clearCache();
		} finally {
			// Removes the placeholder file so later tests can create the folder again.
			root.delete();
		}
	}

	@Test
	public void cacheSizeFormat() {
		// The argument is in kilobytes: below 1024 it is shown with one decimal and K, and from
		// 1024 up it is divided by 1024 with two decimals and M, so 2560 gives 2.50M.
		assertEquals("512.0K", HomeUtil.getCacheFormat(512));
		assertEquals("1.00M", HomeUtil.getCacheFormat(1024));
		assertEquals("2.50M", HomeUtil.getCacheFormat(2560));
	}
}
