package com.priletra.price;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a device would (`mvn -q test -Dtest=Start`): the application from the
 * manifest, the launcher activity, then each activity the app starts in turn, printing what each
 * screen shows. It asserts nothing.
 */
public class Start extends AppRun {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Null when the manifest has no launcher activity, and then nothing runs.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (intent != null) {
			ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
			Class<? extends Activity> screen = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
			// Each screen is built from the intent that started it, so its extras arrive.
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			// Gives background requests three seconds before the screen is read.
			settle(3000);
			System.out.println("== " + screen.getSimpleName());
			System.out.print(texts(activity));
			// The latest dialog may belong to an earlier screen; it is printed only while still
			// showing.
			if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
				System.out.print("[dialog]\n" + texts(ShadowDialog.getLatestDialog()));
			}
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
			}
			// Takes the next started intent off the queue. Null, when the screen started nothing,
			// ends the run.
			intent = shadowOf(app).getNextStartedActivity();
		}
	}
}
