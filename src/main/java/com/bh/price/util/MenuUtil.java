/*
 * Reads a menu XML resource into MenuItem objects by walking the pull parser's events and picking
 * out each item tag in document order.
 */
package com.bh.price.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.bh.price.android.drawer.MenuItem;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public final class MenuUtil {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	/**
	 * The items of a menu resource, in order, with their id, title and icon.
	 */
	public static ArrayList<MenuItem> parseXml(Context context, int menuRes) {
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		XmlResourceParser parser = context.getResources().getXml(menuRes);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					// A title given as a string resource is looked up; otherwise the literal
					// attribute text is used, which is null when the item has no title.
					int title = parser.getAttributeResourceValue(ANDROID_NS, "title", 0);
					items.add(new MenuItem(parser.getAttributeResourceValue(ANDROID_NS, "id", 0),
							title != 0 ? context.getString(title) : parser.getAttributeValue(ANDROID_NS, "title"),
							parser.getAttributeResourceValue(ANDROID_NS, "icon", MenuItem.DEFAULT_ICON_VALUE)));
				}
			}
		} catch (Exception e) {
			// A parse error is only logged, so the caller gets the items read before it.
			e.printStackTrace();
		} finally {
			parser.close();
		}
		return items;
	}
}
