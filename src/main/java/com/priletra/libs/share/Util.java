package com.priletra.libs.share;

import android.content.Context;
import android.graphics.Bitmap;

import com.bh.price.util.NetworkUtil;
import com.bh.price.util.UserStateUtil;
import com.bh.price.util.Utils;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * The share library's requests, handed on to the app's own utilities.
 */
public final class Util {
	/**
	 * The context is not used; the app's own addLogInfo takes no arguments.
	 */
	public static String addLogInfo(Context context) {
		return Utils.addLogInfo();
	}

	public static String createSignature(String url) {
		return Utils.createSignature(url);
	}

	public static JSONObject doGet(String url) {
		return NetworkUtil.doGet(url);
	}

	/**
	 * The context is not used; the user id comes from the app's stored login state.
	 */
	public static String getUserId(Context context) {
		return UserStateUtil.getUserId();
	}

	/**
	 * The bitmap as PNG bytes, recycling it afterwards when asked.
	 */
	public static byte[] getBitmapBytes(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality is ignored for PNG. The whole image ends up in the stream before any recycling.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		// Once needRecycle is true the caller must not draw or compress this bitmap again.
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
