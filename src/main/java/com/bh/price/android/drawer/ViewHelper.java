/*
 * Static helpers that return a view's edges. When MenuDrawer.USE_TRANSLATIONS is set, the
 * translation offset is included, so the positions follow where the view is drawn rather than
 * where it was laid out.
 */
package com.bh.price.android.drawer;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

/**
 * A helper for accessing View positions. When MenuDrawer.USE_TRANSLATIONS is
 * set, the view's translation is added to its layout position.
 */
final class ViewHelper {

	/**
	 * The private constructor keeps the class from being instantiated; only its static methods are
	 * used.
	 */
	private ViewHelper() {
	}

	@SuppressLint("NewApi")
	public static int getLeft(View v) {
		if (MenuDrawer.USE_TRANSLATIONS) {
			// The int cast truncates toward zero, so a left of 10 plus a translation of 2.7
			// returns 12.
			return (int) (v.getLeft() + v.getTranslationX());
		} else {
			return v.getLeft();
		}
	}

	@SuppressLint("NewApi")
	public static int getTop(View v) {
		if (MenuDrawer.USE_TRANSLATIONS) {
			return (int) (v.getTop() + v.getTranslationY());
		} else {
			return v.getTop();
		}
	}

	@SuppressLint("NewApi")
	public static int getRight(View v) {
		if (MenuDrawer.USE_TRANSLATIONS) {
			return (int) (v.getRight() + v.getTranslationX());
		} else {
			return v.getRight();
		}
	}

	@SuppressLint("NewApi")
	public static int getBottom(View v) {
		if (MenuDrawer.USE_TRANSLATIONS) {
			return (int) (v.getBottom() + v.getTranslationY());
		} else {
			return v.getBottom();
		}
	}

	/**
	 * Returns LAYOUT_DIRECTION_LTR on every API level.
	 */
	public static int getLayoutDirection(View v) {
		if (Build.VERSION.SDK_INT >= 18) {
		}
		return View.LAYOUT_DIRECTION_LTR;
	}
}
