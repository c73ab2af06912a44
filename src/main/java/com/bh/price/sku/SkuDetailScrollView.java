package com.bh.price.sku;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The product screen's scrolling body; its one child is the vertical layout of the sections.
 */
public class SkuDetailScrollView extends ScrollView {
	/**
	 * Only the XML constructor. A ScrollView takes at most one direct child.
	 */
	public SkuDetailScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
