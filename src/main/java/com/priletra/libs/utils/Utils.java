package com.priletra.libs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class Utils {
	/**
	 * Whether the package is installed on the device.
	 */
	public static boolean isAvilible(Context context, String packageName) {
		try {
			// Any exception counts as not installed, not only a missing package.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Draws the drawable at its own size into a new bitmap.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Drawables with no intrinsic size report -1, and createBitmap rejects sizes below 1. Such
		// a drawable gives a 1x1 bitmap here.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bmp;
	}
}
