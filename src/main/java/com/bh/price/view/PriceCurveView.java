/*
 * Draws a price history chart in a horizontally sized view. setData parses price strings to
 * floats, rounds the extremes outward to even integers, derives a middle value and a
 * pixels-per-price scale, and widens the view to fit one column per date. onDraw then paints three
 * dashed guide lines labelled with the max, middle and min prices, a row of date labels, and a red
 * polyline with ringed dots. Positions depend on state written earlier in the same pass: the top
 * line's y and the date x positions are both read when the price points are placed.
 */
package com.bh.price.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.priletra.price.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PriceCurveView extends View {

	/**
	 * Static, so every instance shares the last width set by onMeasure or setData; it sets how far
	 * the guide lines extend.
	 */
	private static int width = 0;
	private static int height = 0;

	/**
	 * These defaults are replaced by dimension resources in scale() during construction.
	 */
	private int GAP_VERTICAL = 60;
	private int GAP_HORIZONAL = 70;
	
	private int PADDING_LEFT = 0;
	private int PADDING_TOP = 0;
	private int mMarginTop = 10;
	
	/**
	 * Vertical pixels per unit of price, set by setPerPrice from the span between the rounded max
	 * and min.
	 */
	private float mPixelsPerPrice = 0;
	/**
	 * Pixel distance from the top guide line to the bottom one, two vertical gaps.
	 */
	private float pDistance = 0;
	private int POINT_RADIUS = 6;
	private float LINE_SIZE = 2;
	
	private float PRICE_LINE_SIZE = 4;
	
	private Point upperLineStartPoint = new Point();
	private Point middleLineStartPoint = new Point();
	private Point lowerLineStartPoint = new Point();
	
	private List<String> dateList = new ArrayList<String>();
	private List<Float> priceList = new ArrayList<Float>();
	private List<Point> linePointList = new ArrayList<Point>();
	private List<Point> points = new ArrayList<Point>();
	
	private int mMaxPrice = 0;
	private int mMinPrice = 0;
	private int mMiddlePrice = 0;
	private int mMaxTextWidth = 0;

	private float textSize = 18;
	private float mScale = 1f;
	private int screenWidth = 0;
	
	public PriceCurveView(Context context) {
		super(context);
		scale(context);
		init();
	}
	
	public PriceCurveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scale(context);
		init();
	}
	
	public PriceCurveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scale(context);
		init();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		width = maxWidth;
		height = getResources().getDimensionPixelSize(R.dimen.PriceCurveViewGapWidth);
		// The compound assignment truncates back to int: 60 at scale 1.5 gives 90.
		height *= mScale;
		Log.d("test", "view height="+height);
		getPadding();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private void getPadding() {
		PADDING_TOP = getPaddingTop();
		PADDING_LEFT = getPaddingLeft();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	private Paint mPaint = null;
	private Paint.FontMetrics fm = null;
	private FontMetricsParams mFontParams = null;
	
	private void init() {
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		mPaint = new Paint();
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setTextSize(textSize);
		mPaint.setAlpha(255);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(LINE_SIZE);
		mPaint.setColor(getColor());
		fm = mPaint.getFontMetrics();
		mFontParams = new FontMetricsParams();
		// baseY is still 0 here, so descentY equals the font's descent and is later used to lift
		// each guide line above its label's baseline.
		mFontParams.descentY = mFontParams.baseY + fm.descent;
		
		Rect bound = new Rect();
		mPaint.getTextBounds("\uffe5123", 0, 1, bound);
	}
	
	/**
	 * Runs before init in every constructor, so the paint is created with the resource text size.
	 */
	private void scale(Context context) {
		GAP_VERTICAL = context.getResources().getDimensionPixelSize(R.dimen.PriceCurveViewGapWidth);
		GAP_HORIZONAL = context.getResources().getDimensionPixelSize(R.dimen.PriceCurveViewGapHeight);
		textSize = context.getResources().getDimensionPixelSize(R.dimen.PriceCurveViewTextSize);
		POINT_RADIUS = context.getResources().getDimensionPixelSize(R.dimen.PriceCurveViewRadiusSize);
		PRICE_LINE_SIZE = context.getResources().getDimensionPixelSize(R.dimen.PriceCurveViewPriceLine);
		mMoneySymble = context.getResources().getString(R.string.money_symble);
	}
	
	public void setData(List<String> prices, List<String> dates) {
		priceList.clear();
		// The caller's list of the last call may be the one passed now, so it is not cleared.
		dateList = new ArrayList<String>();
		for (String item : prices) {
			// Each price must parse as a float, otherwise NumberFormatException is thrown.
			priceList.add(Float.parseFloat(item));
		}
		// Keeps a reference to the caller's list, not a copy.
		dateList = dates;
		// Max and min must be set before the middle value and the scale, which both read them; an
		// empty price list makes Collections.max throw.
		setMaxValue(priceList);
		setMinValue(priceList);
		setMiddleValue();
		setPerPrice();
		
		// The widest label is taken to be the max price; this sets the left column for labels.
		mMaxTextWidth = (int) mPaint.measureText("\uffe5"+mMaxPrice);
		
		// Seven dates with a 70 px gap and a 50 px label column give 540, which is then raised to
		// the screen width if smaller.
		width = dateList.size()*GAP_HORIZONAL+mMaxTextWidth;
		if (width<screenWidth)
			width = screenWidth;
		
		// The view needs layout params already, as it has when inflated inside a parent.
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = width;
		setLayoutParams(params);
	}
	
	public void draw() {
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Cleared each pass so points don't pile up across redraws.
		linePointList.clear();
		// Order matters: the date bar's y comes from the lower line, and the price points read the
		// upper line's y and the date x positions.
		drawUpperPriceAndLine(canvas);
		drawMiddlePriceAndLine(canvas);
		drawLowerPriceAndLine(canvas);
		drawDateBar(canvas);
		drawPricePoint(canvas);
		canvas.save();
	}
	
	private void drawUpperPriceAndLine(Canvas canvas) {
		String text = mMoneySymble+mMaxPrice;
		mFontParams.baseX = PADDING_LEFT;
		mFontParams.baseY = PADDING_TOP+mMarginTop;
		
		int x = (int)mFontParams.baseX;
		int y = (int)mFontParams.baseY;
		
		// The line starts 4 px right of the label column and runs width pixels beyond that, past
		// the view's right edge.
		int line_x = x + 4 + mMaxTextWidth;
		// Subtracting the descent raises the line above the label's baseline.
		int line_y = y - (int)mFontParams.descentY;
		upperLineStartPoint.set(line_x, line_y);
		
		mPaint.setColor(getColor(1));
		mPaint.setStrokeWidth(LINE_SIZE);
		mPaint.setPathEffect(null);
		
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawText(text, x, y, mPaint);
		
		mPaint.setStyle(Paint.Style.STROKE);
		// Dashes of 6 px drawn and 6 px skipped.
		PathEffect effect1 = new DashPathEffect(new float[]{6,6,6,6}, 1);
		mPaint.setPathEffect(effect1);
		mPaint.setColor(getColor());
		canvas.drawLine(upperLineStartPoint.x, upperLineStartPoint.y, 
				upperLineStartPoint.x+width, upperLineStartPoint.y, mPaint);
	}
	
	private String mMoneySymble = "￥";

	private void drawMiddlePriceAndLine(Canvas canvas) {
		String text = mMoneySymble+mMiddlePrice;
		mFontParams.baseX = PADDING_LEFT;
		mFontParams.baseY = PADDING_TOP+mMarginTop;
		
		int x = (int)mFontParams.baseX;
		// One vertical gap below the top label; the lower label sits two gaps below, matching
		// pDistance.
		int y = (int)mFontParams.baseY + GAP_VERTICAL;
		
		int line_x = x + 4 + mMaxTextWidth;
		int line_y = y - (int)mFontParams.descentY;
		middleLineStartPoint.set(line_x, line_y);
		
		mPaint.setColor(getColor(1));
		mPaint.setStrokeWidth(LINE_SIZE);
		mPaint.setPathEffect(null);
		
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawText(text, x, y, mPaint);
		
		mPaint.setStyle(Paint.Style.STROKE);
		PathEffect effect1 = new DashPathEffect(new float[]{6,6,6,6}, 1);
		mPaint.setPathEffect(effect1);
		mPaint.setColor(getColor());
		canvas.drawLine(middleLineStartPoint.x, middleLineStartPoint.y, 
				middleLineStartPoint.x+width, middleLineStartPoint.y, mPaint);
	}
	
	private void drawLowerPriceAndLine(Canvas canvas) {
		String text = mMoneySymble+mMinPrice;
		mFontParams.baseX = PADDING_LEFT;
		mFontParams.baseY = PADDING_TOP+mMarginTop;
		
		int x = (int)mFontParams.baseX;
		int y = (int)mFontParams.baseY + GAP_VERTICAL*2;
		
		int line_x = x + 4 + mMaxTextWidth;
		int line_y = y - (int)mFontParams.descentY;
		lowerLineStartPoint.set(line_x, line_y);
		
		mPaint.setColor(getColor(1));
		mPaint.setStrokeWidth(LINE_SIZE);
		mPaint.setPathEffect(null);
		
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawText(text, x, y, mPaint);
		
		mPaint.setStyle(Paint.Style.STROKE);
		PathEffect effect1 = new DashPathEffect(new float[]{6,6,6,6}, 1);
		mPaint.setPathEffect(effect1);
		mPaint.setColor(getColor());
		canvas.drawLine(lowerLineStartPoint.x, lowerLineStartPoint.y, 
				lowerLineStartPoint.x+width, lowerLineStartPoint.y, mPaint);
	}
	
	private void drawDateBar(Canvas canvas) {
		mFontParams.baseX = PADDING_LEFT;
		mFontParams.baseY = PADDING_TOP+mMarginTop;
		
		int x = (int)mFontParams.baseX + mMaxTextWidth;
		// Dates sit half a column gap below the lower guide line.
		int y = lowerLineStartPoint.y + GAP_HORIZONAL/2;
		
		mPaint.setColor(getColor(1));
		mPaint.setStrokeWidth(LINE_SIZE);
		mPaint.setPathEffect(null);
		mPaint.setStyle(Paint.Style.FILL);
		
		points.clear();
		String text;
		for (int i = 0; i < dateList.size(); i++) {
			text = dateList.get(i);
			// The first date starts right at the label column, each next one a column gap further
			// right; these x values are saved in points for the price dots.
			int tx = x + GAP_HORIZONAL*i;
			points.add(new Point(tx, y));
			canvas.drawText(text, tx, y, mPaint);
		}
	}
	
	private void drawPricePoint(Canvas canvas) {
		// Half the width of a five-character date shifts each dot toward the middle of its date
		// label.
		int textWidth = (int) mPaint.measureText("10/01");
		
		int x = textWidth/2;
		int y = upperLineStartPoint.y;
		int index = 0;
		for (float price : priceList) {
			// Each price takes its x from the date at the same index, so prices must not outnumber
			// dates.
			int distX = caculateX(index);
			int distY = caculateY(price);
			
			int cx = x + distX;
			int cy = y + distY;
			linePointList.add(new Point(cx, cy));
			index++;
		}
		
		drawPriceLine(canvas);
		
		canvas.save();
		drawPoints(canvas);
	}
	
	/**
	 * A red disc with a white disc 2 px smaller drawn on top leaves a red ring.
	 */
	private void drawPoints(Canvas canvas) {
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(LINE_SIZE);
		
		int index = 0;
		while(index < linePointList.size()) {
			int cx = linePointList.get(index).x;
			int cy = linePointList.get(index).y;
			mPaint.setColor(Color.RED);
			canvas.drawCircle(cx, cy, POINT_RADIUS, mPaint);
			mPaint.setColor(Color.WHITE);
			canvas.drawCircle(cx, cy, POINT_RADIUS-2, mPaint);
			index++;
		}
	}
	
	private void drawPriceLine(Canvas canvas) {
		if (!linePointList.isEmpty()) {
			// Copied so moving it along the line does not change the stored points; with fewer
			// than two points nothing is drawn.
			Point firstPoint = new Point(linePointList.get(0));
			mPaint.setColor(getRedColor());
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(PRICE_LINE_SIZE);
			mPaint.setStyle(Paint.Style.FILL);
			
			Point p;
			for (int i = 1; i < linePointList.size(); i++) {
				p = linePointList.get(i);
				canvas.drawLine(firstPoint.x, 
						firstPoint.y, p.x, p.y, mPaint);
				firstPoint.set(p.x, p.y);
			}
		}
	}
	
	/**
	 * Offset down from the top line: with min 10 and 20 px per unit, price 13 gives 120 - 60 = 60,
	 * the middle line; max gives 0 and min gives 120.
	 */
	private int caculateY(float price) {
		return (int) (pDistance - Math.ceil(((price - mMinPrice)*mPixelsPerPrice)));
	}
	
	private int caculateX(int index) {
		return points.get(index).x;
	}
	
	private int getColor() {
		return getResources().getColor(R.color.dimgray);
	}
	
	private int getColor(int type) {
		return type==1?
				getResources().getColor(R.color.black)
				:getResources().getColor(R.color.dimgray);
	}
	
	private int getRedColor() {
		return getResources().getColor(R.color.red);
	}
	
	private void setMaxValue(List<Float> prices) {
		float max = Collections.max(prices);
		
		// Rounds up, then bumps an odd result to the next even: 15.2 gives 16, 16.5 gives 17 then
		// 18.
		mMaxPrice = (int) Math.ceil(max);
		mMaxPrice = (mMaxPrice%2==0?mMaxPrice:mMaxPrice+1);
		
	}
	
	private void setMinValue(List<Float> prices) {
		float min = Collections.min(prices);
		
		// Rounds down, then drops an odd result to the even below: 10.7 gives 10, 11.2 gives 11
		// then 10.
		mMinPrice = (int) Math.floor(min);
		mMinPrice = (mMinPrice%2==0?mMinPrice:(mMinPrice-1));
	}
	
	private void setMiddleValue() {
		// Both bounds are even, so the sum is even and the halving is exact: 16 and 10 give 13.
		mMiddlePrice = (mMaxPrice+mMinPrice)/2;
		
		mMiddlePrice = (int)Math.ceil(mMiddlePrice);
	}
	
	private void setPerPrice() {
		pDistance = GAP_VERTICAL * 2;
		int distPrice = mMaxPrice - mMinPrice;
		// If all prices equal the same even integer, the span is 0 and this float division gives
		// Infinity; each point's offset then becomes NaN, which the int cast turns into 0, putting
		// the dots on the top line.
		mPixelsPerPrice = pDistance/(1.0f*distPrice);
	}
	
	/**
	 * Only affects the height worked out at the next measure.
	 */
	public void setScale (float scale) {
		mScale = scale;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch, so events stop at this view.
		return true;
	}
	
	/**
	 * baseX and baseY are rewritten by each draw step; descentY is set once in init.
	 */
	class FontMetricsParams {
		private float baseX = 0;
		private float baseY = 0;
		private float descentY = 0;
	}
}
