/*
 * Draws a filled oval, radius pixels across, centred horizontally at the bottom of an area sized
 * as the screen minus twice the title height, then a path from up-left of that oval toward a point
 * further up-left. Sizes and colours are read once from resources in init. drawRoot must run
 * before drawLines, which reads the oval it creates.
 */
package com.bh.price.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.priletra.price.R;

public class StarToolsBar extends View {


	private BitmapDrawable mDrawable = null;
	private Bitmap mBmpRoot = null;
	
	/**
	 * Set by openToolsBar and closeToolsBar.
	 */
	private boolean isOpened = false;
	private Paint mPaint = null;
	
	private int colorNormal = 0;
	private int colorPressed = 0;
	
	private float radius = 0;
	
	private int width = 0;
	private int height = 0;
	
	private RectF oval = null;
	
	public StarToolsBar(Context context) {
		super(context);
		init();
	}
	
	public StarToolsBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void openToolsBar() {
		isOpened = true;
	}
	
	public void closeToolsBar() {
		isOpened = false;
	}
	
	private void init() {
		Resources res = getResources();
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		
		int titleHeight = (int) res.getDimension(R.dimen.title_bg_height);
		width = res.getDisplayMetrics().widthPixels;
		// The drawing area excludes two title-bar heights.
		height = res.getDisplayMetrics().heightPixels - titleHeight*2;
		
		colorNormal = res.getColor(R.color.tools_bar_normal);
		colorPressed = res.getColor(R.color.tools_bar_pressed);
		radius = res.getDimension(R.dimen.more_btn_width);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		drawRoot(canvas);
		drawLines(canvas);
		
		super.onDraw(canvas);
	}
	
	private void drawRoot(Canvas canvas) {
		// The edges of a square box radius wide, its bottom at height, used for the oval.
		float left = width/2-radius/2;
		float top = height-radius;
		float right = width/2+radius/2;
		float bottom = height;
		
		// Recreated on each draw; drawLines reads its right and bottom edges.
		oval = new RectF(left, top, right, bottom);
		mPaint.setColor(colorNormal);
		
		canvas.drawOval(oval, mPaint);
	}
	
	private void drawLines(Canvas canvas) {
		PointF center = new PointF();
		// Half the diameter in from the right and bottom edges gives the oval's centre.
		float x = oval.right-radius/2;
		float y = oval.bottom-radius/2;
		center.set(x, y);
		
		float startX = x;
		float startY = y;
		
		mPaint.setTextSize(15);
		
		
		Path p1 = new Path();
		p1.moveTo(startX-radius, startY-radius);
		// The control point equals the start point, so the curve runs straight to a point 180 px
		// left of and 200 px above the centre.
		p1.quadTo(startX-radius, startY-radius, startX-180, startY-200);
		canvas.drawPath(p1, mPaint);
		
		
	}
	
}
