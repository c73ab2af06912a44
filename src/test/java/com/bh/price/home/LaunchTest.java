/*
 * Drives the app's launcher under Robolectric and checks where each start leads: the first-run
 * guide, the home screen, the visitor and session handshake, the upgrade dialog with its download
 * notifications, and the offline path. Each test sets static switches on HomeUtil and BaseApi
 * before launching. The @After method puts the BaseApi switches back so later tests see the usual
 * values. Started activities are taken from the shadow application's queue. Taking an intent
 * removes it, so a later null read proves that only one start happened.
 */
package com.bh.price.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.priletra.price.AppRun;
import com.priletra.price.R;
import com.bh.price.upgrade.AppDownloader;
import com.bh.price.util.HomeUtil;
import com.bh.price.util.UserStateUtil;
import com.bh.price.util.Utils;

import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import stub.BaseApi;
import stub.State;

/** The launch, the guide, the session and the upgrade check, from the launcher. */
public class LaunchTest extends AppRun {
	/**
	 * Set before each test by application(). The helpers read the package manager and the
	 * started-activity queue from it.
	 */
	private Application app;

	@Before
	public void application() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts PriceOzActivity with the package's launcher intent, so it gets the same action and
	 * category as a tap on the app icon. setup() takes it through create, start and resume.
	 */
	private Activity launch() {
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(PriceOzActivity.class, main).setup().get();
	}

	/**
	 * The start can come from later work, so this first waits until the queue has an entry without
	 * taking it, then removes and returns that intent.
	 */
	private Intent waitForStart() {
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void firstRunShowsTheGuideThenHome() {
		// First use sends the launch to the guide. A newest version of 1 equals the installed
		// version that the upgrade message reports ("you have 1"), so no upgrade dialog appears.
		HomeUtil.setFitstUse(true);
		BaseApi.latestVersion = 1;
		Activity priceOz = launch();
		Intent guide = waitForStart();
		assertEquals(WelcomeActivity.class.getName(), guide.getComponent().getClassName());
		// The launcher hands off to the guide and finishes itself.
		assertTrue(priceOz.isFinishing());

		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, guide).setup().get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.view_pager);
		ViewGroup dots = (ViewGroup) welcome.findViewById(R.id.indicator_layout_id);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		// Each page must select exactly its own dot: on page 1, dot 1 is selected and dots 0 and 2
		// are not.
		for (int page = 0; page < 3; page++) {
			pager.setCurrentItem(page, false);
			// Lets pending main-thread work run before the dot states are read.
			settle(100);
			for (int i = 0; i < 3; i++) {
				assertEquals(i == page, dots.getChildAt(i).isSelected());
			}
		}
		// Paging through the three pages alone must not leave the guide.
		assertNull(shadowOf(app).getNextStartedActivity());
		// one more swipe on the last page leaves the guide
		pager.beginFakeDrag();
		// Six moves of -50 pixels, 300 in all, drag leftward past the last page.
		for (int move = 0; move < 6; move++) {
			pager.fakeDragBy(-50);
		}
		pager.endFakeDrag();
		Intent again = waitForStart();
		assertEquals(PriceOzActivity.class.getName(), again.getComponent().getClassName());
		settle(300);
		assertNull(shadowOf(app).getNextStartedActivity()); // started once for the one swipe
		// Leaving the guide clears the first-use flag, so the next launch skips it.
		assertFalse(HomeUtil.isFirstUse());

		// Relaunching with the intent the guide sent shows the brand text and then moves on to
		// HomeActivity.
		Activity later = Robolectric.buildActivity(PriceOzActivity.class, again).setup().get();
		assertTrue(texts(later).contains("Priletra"));
		assertEquals(HomeActivity.class.getName(), waitForStart().getComponent().getClassName());
	}

	@After
	public void standInDefaults() {
		// Puts back the values the other tests rely on: newest version 2, an optional upgrade, and
		// apkBytesSent -1, which gives a complete download in the mandatory test.
		BaseApi.latestVersion = 2;
		BaseApi.isMandatory = "n";
		BaseApi.apkBytesSent = -1;
	}

	@Test
	public void sessionAtStartGetsVisitorThenSession() throws Exception {
		// a fresh install: no visitor stored
		waitFor(() -> !UserStateUtil.getSessionId().equals("0"));
		String visitor = UserStateUtil.getVisitorId(), session = UserStateUtil.getSessionId();
		assertNotEquals("0", visitor);
		// The visitor must be known to the server, and the session record must name that visitor
		// and carry the date the app stored.
		assertTrue(State.visitors.containsKey(visitor));
		assertEquals(visitor, State.sessions.get(session).getString("visitor_id"));
		assertEquals(State.sessions.get(session).getString("session_date"), UserStateUtil.getSessionDate());

		app.onCreate(); // a later start keeps the visitor, with a new session
		waitFor(() -> !UserStateUtil.getSessionId().equals(session));
		assertEquals(visitor, UserStateUtil.getVisitorId());
		assertEquals(visitor, State.sessions.get(UserStateUtil.getSessionId()).getString("visitor_id"));
		// The logging query carries both ids next to each other, session first, each bounded by
		// "&".
		assertTrue(Utils.addLogInfo().contains("&session_id=" + UserStateUtil.getSessionId() + "&visitor_id=" + visitor + "&"));
	}

	/**
	 * Shared setup for the upgrade tests: not a first run, the server one version ahead, and a
	 * mandatory flag of "y" or "n". It waits for the dialog because it appears after launch()
	 * returns. It also checks what both kinds share: the version message, and that the dialog
	 * cannot be cancelled.
	 */
	private AlertDialog upgradeDialog(String mandatory) {
		HomeUtil.setFitstUse(false);
		BaseApi.latestVersion = 2;
		BaseApi.isMandatory = mandatory;
		launch();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Version 2 is out (you have 1)"));
		assertFalse(shadowOf(dialog).isCancelable());
		return dialog;
	}

	@Test
	public void optionalUpgradeCanBeCancelled() {
		AlertDialog dialog = upgradeDialog("n");
		assertEquals("New version", shadowOf(dialog).getTitle());
		assertEquals("Upgrade", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// Declining the upgrade still leads home and shows the cancelled toast.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(HomeActivity.class.getName(), waitForStart().getComponent().getClassName());
		assertEquals(app.getString(R.string.download_cancel), ShadowToast.getTextOfLatestToast());
		// the app's background tasks still run once the dialog has shown
		boolean[] ran = new boolean[1];
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) { return null; }
			protected void onPostExecute(Void none) { ran[0] = true; }
		}.execute();
		// The one-element array lets the lambda read the flag that the anonymous task sets.
		assertTrue(waitFor(() -> ran[0]));
	}

	@Test
	public void mandatoryUpgradeDownloadsTheNewVersion() throws Exception {
		AlertDialog dialog = upgradeDialog("y");
		assertEquals("You must upgrade", shadowOf(dialog).getTitle());
		assertEquals("Known", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// A mandatory upgrade hides the cancel button, leaving only the positive one.
		assertNotEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(HomeActivity.class.getName(), waitForStart().getComponent().getClassName());
		assertEquals(app.getString(R.string.downloading_background), ShadowToast.getTextOfLatestToast());

		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The finished download posts its notification under the logo drawable's id, and the
		// progress notification under NOTIFY_ID must be gone by then.
		assertTrue(waitFor(() -> notifications.getNotification(R.drawable.priceoz_logo) != null));
		assertNull(notifications.getNotification(AppDownloader.NOTIFY_ID)); // the progress is over
		Notification done = notifications.getNotification(R.drawable.priceoz_logo);
		assertEquals(app.getString(R.string.download_success), done.tickerText);
		// Tapping the notification must open the saved file through ACTION_VIEW with the
		// package-archive MIME type.
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file is read as a zip, and its entry must name the version-2 package. This
		// shows the bytes came from the newest version.
		try (ZipFile apk = new ZipFile(install.getData().getPath())) {
			assertTrue(new String(apk.getInputStream(apk.getEntry("stand-in.txt")).readAllBytes()).contains("priletra-2.apk"));
		}
	}

	/** A package cut short, or gone by the time it is asked for, is a failed download, offered for no install. */
	@Test
	public void aDownloadThatBreaksOffOrIsGoneFails() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);
		// Stops the transfer after 4096 bytes.
		BaseApi.apkBytesSent = 4096;
		upgradeDialog("y").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> notifications.getNotification(R.drawable.priceoz_logo) != null));
		assertEquals(app.getString(R.string.download_falied), notifications.getNotification(R.drawable.priceoz_logo).tickerText);

		// Clears the first failure's notification, so the second wait cannot pass on it.
		manager.cancelAll();
		BaseApi.apkBytesSent = -1;
		AlertDialog dialog = upgradeDialog("y");
		BaseApi.latestVersion = 3; // version 2's package is replaced before the tap
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> notifications.getNotification(R.drawable.priceoz_logo) != null));
		assertEquals(app.getString(R.string.download_falied), notifications.getNotification(R.drawable.priceoz_logo).tickerText);
	}

	@Test
	public void offlineLaunchGoesHome() {
		HomeUtil.setFitstUse(false);
		// A null active network means the device is offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch();
		assertEquals(HomeActivity.class.getName(), waitForStart().getComponent().getClassName());
		// Offline, the launch still reaches HomeActivity and shows the no-network toast.
		assertEquals(app.getString(R.string.priceoz_network_unaval), ShadowToast.getTextOfLatestToast());
	}
}
