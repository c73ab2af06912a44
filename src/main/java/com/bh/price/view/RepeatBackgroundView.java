/*
 * Turns the background given at inflation into a bitmap and sets it back as a BitmapDrawable that
 * repeats along both axes, so the image tiles across the whole view.
 */
package com.bh.price.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.priletra.libs.utils.Utils;

public class RepeatBackgroundView extends View {

	/**
	 * Tag for the log line that reports the bitmap width.
	 */
	private static final String Tag = "RepeatBackgroundView";

	public RepeatBackgroundView(Context context) {
		super(context);
		init();
	}

	public RepeatBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RepeatBackgroundView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private Drawable mBackgroundDrawable = null;
	private Bitmap bmp = null;

	private void init() {
		// Reads the background at construction, so a background set later in code is not tiled. If
		// no background is set in XML, there is nothing to tile.
		mBackgroundDrawable = getBackground();
		if (mBackgroundDrawable == null) return;
		bmp = Utils.drawableToBitmap(mBackgroundDrawable);
		Log.d(Tag, "picture width = " + bmp.getWidth());
		// mBackgroundDrawable still holds the original drawable after this replaces the
		// background.
		BitmapDrawable tiledDrawable = new BitmapDrawable(bmp);
		// REPEAT on both axes tiles the bitmap horizontally and vertically.
		tiledDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		setBackgroundDrawable(tiledDrawable);
	}
}
