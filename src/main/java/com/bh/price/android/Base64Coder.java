package com.bh.price.android;

import android.util.Base64;

public final class Base64Coder {
	/**
	 * Base64 of the bytes, broken into lines of 76 characters.
	 */
	public static String encodeLines(byte[] in) {
		// DEFAULT inserts a newline every 76 characters and one after the last line.
		return Base64.encodeToString(in, Base64.DEFAULT);
	}
}
