/*
 * Static helpers for share text: they fill placeholders in content templates, pick authorization
 * titles, store per-platform codes in the auth_pref preferences and shorten long names.
 */
package com.priletra.libs.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;
import java.util.Map;

public class ShareTools {
	private static final String Tag = "ShareTools";

	public static void replace(List<Map<String, String>> list, ShareInfo info) {
		Log.d(Tag, "replace");
		for (int i = 0; i < list.size(); i++) {
			String content = list.get(i).get("content");
			content = content.replace("[% title %]", info.getName());
			content = content.replace("[% cashback %]", info.getCashBack()
					+ "元");
			// Runs after the cashback is inserted, so a cashback of "0.0" ends up as "0元". It
			// rewrites every "0.0" in the text so far, while price and rate are inserted later and
			// are left alone.
			if (info.getCashBack().equals("0.0")) {
				content = content.replace("0.0", "0");
			}
			content = content.replace("[% price %]", info.getPrice() + "元");
			content = content.replace("[% rate %]", info.getRate());
			// Writes back into the same map, so the list is changed in place.
			list.get(i).put("content", content);
		}
	}

	/**
	 * 获取授权标题
	 */
	public static String getAuthTitle(int type) {
		String title = "";
		switch (type) {
		case ShareConstant.SHARE_TO_WEIBO:
			// 新浪
			title = "新浪微博授权";
			break;
		case ShareConstant.SHARE_TO_TENCENT_WEIBO:
			// 腾讯
			title = "腾讯微博授权";
			break;
		case ShareConstant.SHARE_TO_QQZOON:
			// 腾讯QQ空间
			title = "QQ空间授权";
			break;
		case ShareConstant.SHARE_TO_RENREN:
			// 人人
			title = "人人授权";
			break;
		case ShareConstant.SHARE_TO_WX:
			// 微信
			title = "微信授权";
			break;
		// Any other type, such as SHARE_TO_CONTACT or SHARE_TO_MAIL, gets an empty title.
		default:
			break;
		}
		return title;
	}

	/**
	 * 微博的验证码
	 */
	public static String getCode(Context mContext, int type) {
		SharedPreferences preferences = mContext.getSharedPreferences(
				"auth_pref", Context.MODE_PRIVATE);
		if (type == ShareConstant.SHARE_TO_WEIBO) {
			return preferences.getString("sina_code", "");
		} else if (type == ShareConstant.SHARE_TO_TENCENT_WEIBO) {
			return preferences.getString("tencent_code", "");
		} else if (type == ShareConstant.SHARE_TO_RENREN) {
			return preferences.getString("renren_code", "");
		}
		// Any other type, or a key that was never stored, gives an empty string.
		return "";
	}

	public static void setCode(Context context, int type, String code) {
		SharedPreferences preferences = context.getSharedPreferences(
				"auth_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = preferences.edit();
		if (type == ShareConstant.SHARE_TO_WEIBO) {
			mEditor.putString("sina_code", code);
		} else if (type == ShareConstant.SHARE_TO_TENCENT_WEIBO) {
			mEditor.putString("tencent_code", code);
		} else if (type == ShareConstant.SHARE_TO_RENREN) {
			mEditor.putString("renren_code", code);
		}
		// commit writes synchronously; for other types it commits an empty edit.
		mEditor.commit();
	}

	public static void majorizationShare(ShareInfo info)
	{
		String name = info.getName();
		// Names under 20 characters stay as they are and longer ones are cut to 18. For example, a
		// 25-character name becomes its first 18 characters, while a 19-character name is kept
		// whole.
		if (name.length() < 20)
		{
			info.setName(name);
		}
		else
		{
			info.setName(name.substring(0, 18));
		}
	}
}
