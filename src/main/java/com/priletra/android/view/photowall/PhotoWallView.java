/*
 * Makes MultiColumnListView available under another type name, passing each of the three standard
 * view constructors straight to the superclass.
 */
package com.priletra.android.view.photowall;

import android.content.Context;
import android.util.AttributeSet;

public class PhotoWallView extends MultiColumnListView {

	public PhotoWallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PhotoWallView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoWallView(Context context) {
		super(context);
	}

}
