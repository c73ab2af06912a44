/*
 * Builds a centred loading row on demand: init creates a horizontal LinearLayout holding a
 * rotating icon and a grey label, then adds it to this RelativeLayout. The two create helpers
 * depend on init having created the params object first, and each resizes that same object to
 * wrap-content before giving it to its child.
 */
package com.bh.price.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priletra.price.R;

public class LoadingInfoView extends RelativeLayout {

	/**
	 * Kept from the constructor because init builds its child views later, outside any
	 * constructor.
	 */
	private Context mContext = null;
	private RelativeLayout.LayoutParams params = null;
	private boolean hasResult = true;
	
	public LoadingInfoView(Context context) {
		super(context);
		mContext = context;
	}
	
	public LoadingInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public LoadingInfoView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
		mContext = context;
	}
		
	/**
	 * Each call adds another row, so calling it twice shows two rows; the text is shown exactly as
	 * passed.
	 */
	public void init(String text) {
		if (hasResult) {
			// The row keeps its own fill-parent copy; the icon and label then set params to
			// wrap-content.
			params = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			LinearLayout layout = new LinearLayout(mContext);
			layout.setLayoutParams(new RelativeLayout.LayoutParams(params));
			layout.setGravity(Gravity.CENTER);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			
			ImageView loading = createImageView();
			layout.addView(loading);
			
			TextView info = createTextView(text);
			layout.addView(info);
			
			addView(layout);
			
		}
		invalidate();
	}
	
	/**
	 * Must only be called from init after params exists, since it writes into params rather than
	 * creating its own.
	 */
	private ImageView createImageView() {
		ImageView img = new ImageView(mContext);
		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;
		// The icon and the label are handed the very same params instance, both at wrap-content.
		img.setLayoutParams(params);
		img.setPadding(2, 2, 2, 2);
		img.setBackgroundResource(R.drawable.loading_icon);
		Animation animation = AnimationUtils.loadAnimation(
				mContext, R.anim.rotate);
		// The rotation starts here, as soon as the icon is created.
		img.startAnimation(animation);
		return img;
	}
	
	private TextView createTextView(String text) {
		TextView tv = new TextView(mContext);
		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;
		tv.setLayoutParams(params);
		// The larger left padding of 10 separates the label from the icon.
		tv.setPadding(10, 2, 2, 2);
		// Opaque grey with red, green and blue each at 112.
		tv.setTextColor(Color.argb(255, 112, 112, 112));
		tv.setText(text);
		tv.setTextSize(15);
		return tv;
	}
	
}
