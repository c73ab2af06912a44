package com.priletra.price;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.PriceServer;

/**
 * The device's part for the tests and the start: the stand-in server is up before the application
 * starts, the install-time permissions are granted, and the main looper runs while background work
 * goes on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	/**
	 * Runs once per test class, before any test's application is built.
	 */
	@BeforeClass
	public static void startServer() {
		PriceServer.start();
	}

	/** The app's classes that keep the application in a static field when they load. */
	private static final String[] APPLICATION_HOLDERS = { "com.bh.price.util.HomeUtil", "com.bh.price.util.VersionUtil",
			"com.bh.price.util.RawTools", "com.bh.price.util.ApiUtils", "com.bh.price.util.Utils",
			"com.bh.price.util.CustomToast", "com.bh.price.util.NetworkUtil", "com.bh.price.util.UserStateUtil",
			"com.bh.price.util.LocalUtil", "com.priletra.price.account.GetCashbackRate" };

	/**
	 * On a device the application lives as long as the process; Robolectric makes a new one for each
	 * test, so the classes that keep it in a static field are pointed at this test's application.
	 */
	@Before
	public void startAsNewProcess() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (String holder : APPLICATION_HOLDERS) {
			// Class.forName initialises a holder that is not loaded yet, so its static initialiser
			// runs before the field is replaced. A misspelt holder name fails every test here with
			// ClassNotFoundException.
			for (Field field : Class.forName(holder).getDeclaredFields()) {
				// Any static field that can hold the application is replaced, not only those typed
				// Application: a Context or Object field is replaced too.
				if (Modifier.isStatic(field.getModifiers()) && field.getType().isInstance(app)) {
					// Needed for private fields. Setting a static final field still throws
					// IllegalAccessException.
					field.setAccessible(true);
					field.set(null, app);
				}
			}
		}
		// Robolectric treats these as not granted until they are granted here. Each test's new
		// application starts without them.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Each test is a fresh install: the preferences it wrote are cleared, so that the next test's
	 * application, which starts before startAsNewProcess, finds none.
	 */
	@After
	public void uninstall() {
		Application app = RuntimeEnvironment.getApplication();
		// list() gives null when the folder does not exist yet, which counts as no preferences.
		String[] prefs = new File(app.getDataDir(), "shared_prefs").list();
		for (String name : prefs == null ? new String[0] : prefs) {
			// The file name less ".xml" is the preference name. commit() clears at once, before
			// the next test starts. The files stay, but empty.
			app.getSharedPreferences(name.replace(".xml", ""), 0).edit().clear().commit();
		}
	}

	/** Runs the main looper, its clock moving with real time, until the condition holds, or ten seconds have passed; answers the condition. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each pass moves the looper's clock 20 ms and runs what is due. The 20 ms sleep keeps
			// it about level with real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
				// The condition is asked again here, so one that turns true just past the deadline
				// still counts.
				return condition.getAsBoolean();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt status is cleared by the catch and is not set again.
				return condition.getAsBoolean();
			}
		}
	}

	/** Runs the main looper for the given time, letting background work finish. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// This stops at waitFor's ten-second cap, so settle(15000) returns after about 10000 ms.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Runs the action and answers whether it asked to end the process (System.exit), which is stopped. */
	@SuppressWarnings("removal")
	public static boolean exits(Runnable action) {
		SecurityManager before = System.getSecurityManager();
		// From Java 18 on this throws UnsupportedOperationException unless the JVM runs with
		// -Djava.security.manager=allow.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			return false;
		} catch (SecurityException e) {
			// A SecurityException for any other reason gives false rather than being thrown on.
			return e.getMessage().startsWith("exit");
		} finally {
			System.setSecurityManager(before);
		}
	}

	/**
	 * The device's media store, which the system asks for a content uri of a camera's file:// output;
	 * it keeps the path it was asked and answers the file itself.
	 */
	public static class MediaHost extends ContentProvider {
		/**
		 * Static, so it keeps the last path asked of any instance, across tests.
		 */
		public static String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	/** The texts the activity's window shows, one per line. */
	public static String texts(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/** The texts a dialog shows, one per line. */
	public static String texts(Dialog dialog) {
		StringBuilder sb = new StringBuilder();
		collect(dialog.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// isShown is false when the view or any of its ancestors is hidden, so the whole hidden
		// subtree is left out.
		if (!view.isShown()) {
			return;
		}
		// Buttons and edit fields are TextViews too. Empty texts are skipped, and the order is
		// depth-first in child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
