/*
 * Shows a rating as a horizontal row of full, half and empty star images. The caller sets the star
 * count, the points per star and the current score with the setters, then calls doDraw. doDraw
 * recomputes the three counts in calculate and rebuilds the child ImageViews through getImg. The
 * three drawables are loaded once in init, and every star view of the same kind shares one
 * instance.
 */
package com.bh.price.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priletra.price.R;

public class Stars extends LinearLayout {
	private Drawable starOn = null;
	private Drawable starOff = null;
	private Drawable starHalf = null;
	private int starNum = 5;//星星的总个数
	private int starRate = 5;////一个星星代表的分数
	private int currentRate =0;//当前分数

	private Paint mPaint = null;
	private float strokeWidth = 4;
	private int paddingDef=4;
	private int onNum = 0;
	private int offNum = 0;
	private int halfnum = 0;
	
	private int starWidth=35;
	private int starHeight=35;

	@SuppressLint("NewApi")
	public Stars(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public Stars(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		
	}

	public Stars(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		Log.d("Star", "init====");
		setOrientation(HORIZONTAL);
		starOn = context.getResources().getDrawable(R.drawable.star_on);
		starOff = context.getResources().getDrawable(R.drawable.star_off);
		starHalf = context.getResources().getDrawable(R.drawable.star_half);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setColor(Color.BLACK);
		mPaint.setAlpha(255);
		
		starWidth = starHeight = context.getResources().getDimensionPixelSize(R.dimen.star_size);
		
		// Draws once during construction with currentRate still 0, so the row starts as starNum
		// empty stars.
		doDraw();
	}
	/**
	 * None of the setters redraw; call doDraw afterwards for the change to show.
	 */
	public void setCurrentRate(int rate){
		currentRate = rate;
	}
	
	public void setStarNum(int num){
		starNum = num;
	}
	public void setRate(int rate){
		starRate = rate;
	}
	private void calculate(){
		// Example with the default starNum 5: currentRate 7 and starRate 2 give onNum 3 and
		// halfnum 1, and then offNum 1. Any remainder, however small, adds exactly one half star.
		// A starRate of 0 makes this division throw ArithmeticException.
		onNum = currentRate / starRate;
		halfnum = currentRate % starRate==0 ? 0:1;
		// If currentRate exceeds starNum times starRate this goes negative, and the off loop then
		// adds nothing.
		offNum = starNum - onNum - halfnum;
		Log.d("Star", "offNum ="+offNum);
	}
	
	
	public void doDraw(){
		
		// Clears the old stars first so that repeated doDraw calls replace the row instead of
		// appending to it.
		removeAllViews();
		calculate();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		for(int i=0; i<onNum; i++){
			addView(getImg(1), params);
		}
		for(int i=0; i<halfnum; i++){
			addView(getImg(2), params);
		}
		for(int i=0; i<offNum; i++){
			addView(getImg(3), params);
		}
		
		postInvalidate();
	}
	
	/**
	 * Type 1 gives a full star and 2 a half star; any other value gives an empty star.
	 */
	private ImageView getImg(int type){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		params.leftMargin = paddingDef;
		ImageView img = new ImageView(getContext());
		img.setLayoutParams(params);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if(type==1)
			img.setImageDrawable(starOn);
		else if(type==2)
			img.setImageDrawable(starHalf);
		else
			img.setImageDrawable(starOff);
		return img;
	}
	 
}
