package com.bh.price.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The search screen's root, which SearchController fills with the view of the search type.
 */
public class SearchView extends LinearLayout {
	/**
	 * For building the view in code.
	 */
	public SearchView(Context context) {
		super(context);
	}

	/**
	 * Needed to inflate this view from layout XML.
	 */
	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
