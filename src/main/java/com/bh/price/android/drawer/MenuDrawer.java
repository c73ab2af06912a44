package com.bh.price.android.drawer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A slide-out menu that lies behind the activity's content on the left. Opening
 * the menu slides the content right by the menu size.
 */
public class MenuDrawer extends FrameLayout {

	/** The way the menu is attached: BEHIND keeps it under the content. */
	public enum Type {
		BEHIND
	}

	/** Whether the content is moved with translationX instead of its layout margins. */
	static final boolean USE_TRANSLATIONS = Build.VERSION.SDK_INT >= 11;

	/**
	 * The value setTouchMode must be given for bezel dragging to work.
	 */
	private static final int TOUCH_MODE_BEZEL = 1;
	private static final int DEFAULT_ANIMATION_DURATION = 600;
	/**
	 * About 60 frames a second; each animation step is posted this many milliseconds after the
	 * last.
	 */
	private static final int FRAME_DELAY = 16;

	private final FrameLayout mMenuContainer;
	private final FrameLayout mContentContainer;
	private final Scroller mScroller;
	private final int mTouchSlop;

	private Drawable mDropShadow;
	private int mDropShadowSize;
	private int mMenuSize;
	private int mTouchBezelSize;
	private int mTouchMode;
	private int mMaxAnimationDuration = DEFAULT_ANIMATION_DURATION;
	private boolean mHardwareLayerEnabled = true;

	/** How far the content is moved to the right, between 0 and mMenuSize. */
	private int mOffset;
	/**
	 * Where the menu is headed. It is set when openMenu or closeMenu starts, not when the
	 * animation ends.
	 */
	private boolean mMenuVisible;

	private float mDownX;
	private float mLastX;
	private boolean mDragging;
	/**
	 * Set by a down event on the content of an open menu, and cleared when that gesture ends.
	 */
	private boolean mTapToClose;

	/**
	 * One frame of the open or close animation. It reposts itself until the scroller is done, then
	 * snaps to the final offset and drops the hardware layer.
	 */
	private final Runnable mAnimationStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				setOffset(mScroller.getCurrX());
				postDelayed(this, FRAME_DELAY);
			} else {
				setOffset(mScroller.getFinalX());
				setContentLayer(false);
			}
		}
	};

	/**
	 * Replaces the activity's content with a new drawer and returns it.
	 */
	public static MenuDrawer attach(Activity activity, Type type, Position position) {
		// Every view already in the activity's content root is removed, so later content has to go
		// through the drawer.
		MenuDrawer drawer = new MenuDrawer(activity);
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		root.removeAllViews();
		root.addView(drawer, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return drawer;
	}

	public MenuDrawer(Context context) {
		super(context);
		mMenuContainer = new FrameLayout(context);
		mContentContainer = new FrameLayout(context);
		// The menu is added first so the content draws over it. It starts 0 wide until setMenuSize
		// gives it a width.
		addView(mMenuContainer, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(mContentContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mScroller = new Scroller(context, new SmoothInterpolator());
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
		// Keeps the menu hidden while the offset is 0.
		updateMenuVisibility();
	}

	/** Sets the view shown in front, replacing any previous content. */
	public void setContentView(View view) {
		mContentContainer.removeAllViews();
		mContentContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Sets the view shown in the menu behind the content. */
	public void setMenuView(View view) {
		mMenuContainer.removeAllViews();
		mMenuContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Slides the content right to show the menu. */
	public void openMenu() {
		mMenuVisible = true;
		animateOffsetTo(mMenuSize);
	}

	/** Slides the content back over the menu. */
	public void closeMenu() {
		mMenuVisible = false;
		animateOffsetTo(0);
	}

	/** Returns true after openMenu (or a drag that opened the menu), until the menu is closed. */
	public boolean isMenuVisible() {
		return mMenuVisible;
	}

	/** 1 lets a drag from the left bezel open the menu; any other value disables dragging. */
	public void setTouchMode(int mode) {
		mTouchMode = mode;
	}

	public void setDropShadow(int drawableRes) {
		mDropShadow = getResources().getDrawable(drawableRes);
		invalidate();
	}

	public void setDropShadowSize(int px) {
		mDropShadowSize = px;
		invalidate();
	}

	public void setMaxAnimationDuration(int ms) {
		mMaxAnimationDuration = ms;
	}

	public void setHardwareLayerEnabled(boolean enabled) {
		mHardwareLayerEnabled = enabled;
	}

	public void setMenuSize(int px) {
		mMenuSize = px;
		// This relies on the layout params the constructor gave the menu container. An open menu
		// takes the new size at once, without animating.
		mMenuContainer.getLayoutParams().width = px;
		if (mMenuVisible) {
			stopAnimation();
			setOffset(px);
		}
		requestLayout();
	}

	public void setTouchBezelSize(int px) {
		mTouchBezelSize = px;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// This is drawn after the children, so the shadow covers the menu's right edge, and only
		// while the content is moved.
		if (mDropShadow != null && mOffset > 0) {
			int left = ViewHelper.getLeft(mContentContainer);
			mDropShadow.setBounds(left - mDropShadowSize, 0, left, getHeight());
			mDropShadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDragging = false;
			// A touch on the visible content of an open menu is taken, to close it.
			mTapToClose = mMenuVisible && x >= ViewHelper.getLeft(mContentContainer);
			return mTapToClose;
		case MotionEvent.ACTION_MOVE:
			// A drag is taken from the children only while the menu is closed, only if it starts
			// in the bezel, and only once it moves right by more than the touch slop.
			if (!mMenuVisible && canDragFrom(mDownX) && x - mDownX > mTouchSlop) {
				startDrag(x);
			}
			return mDragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			// Claiming the down event is what brings the rest of the gesture here.
			return mTapToClose || canDragFrom(x);
		case MotionEvent.ACTION_MOVE:
			// Either direction counts here, so with tap-to-close a drag anywhere on the content
			// moves it.
			if (!mDragging && Math.abs(x - mDownX) > mTouchSlop
					&& (mTapToClose || canDragFrom(mDownX))) {
				startDrag(x);
			}
			if (mDragging) {
				// Moves by the finger's change since the last event, held to 0..mMenuSize. For
				// example, with a 240 menu and offset 200, a move of +30 gives 230 and +60 gives
				// 240.
				setOffset(Math.max(0, Math.min(mMenuSize, mOffset + (int) (x - mLastX))));
				mLastX = x;
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// Releasing past half the menu opens it; for example, a 240 menu needs an offset
				// above 120.
				if (mOffset > mMenuSize / 2) {
					openMenu();
				} else {
					closeMenu();
				}
			} else if (mTapToClose && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				closeMenu();
			}
			mDragging = false;
			mTapToClose = false;
			break;
		}
		return true;
	}

	private boolean canDragFrom(float x) {
		// x is relative to this view, so the bezel is measured from its left edge.
		return mTouchMode == TOUCH_MODE_BEZEL && x <= mTouchBezelSize;
	}

	private void startDrag(float x) {
		mDragging = true;
		mLastX = x;
		stopAnimation();
		// Keeps parents such as scroll views from taking the rest of the gesture.
		getParent().requestDisallowInterceptTouchEvent(true);
	}

	private void stopAnimation() {
		mScroller.abortAnimation();
		removeCallbacks(mAnimationStep);
		setContentLayer(false);
	}

	private void animateOffsetTo(int target) {
		stopAnimation();
		int dx = target - mOffset;
		if (dx == 0) {
			return;
		}
		// The duration scales with distance: 600 ms for the whole menu, so 120 of 240 px gives 300
		// ms, then capped. A menu size of 0 gives no duration.
		int duration = mMenuSize > 0 ? DEFAULT_ANIMATION_DURATION * Math.abs(dx) / mMenuSize : 0;
		duration = Math.min(duration, mMaxAnimationDuration);
		// The content is drawn from a hardware layer while it slides. stopAnimation or the last
		// step removes the layer.
		setContentLayer(true);
		mScroller.startScroll(mOffset, 0, dx, 0, duration);
		postDelayed(mAnimationStep, FRAME_DELAY);
	}

	@SuppressLint("NewApi")
	private void setOffset(int offset) {
		// An unchanged offset skips the relayout and redraw.
		if (offset == mOffset) {
			return;
		}
		mOffset = offset;
		if (USE_TRANSLATIONS) {
			mContentContainer.setTranslationX(offset);
		} else {
			LayoutParams lp = (LayoutParams) mContentContainer.getLayoutParams();
			// The negative right margin keeps the content as wide as the drawer while it is
			// shifted.
			lp.leftMargin = offset;
			lp.rightMargin = -offset;
			mContentContainer.requestLayout();
		}
		updateMenuVisibility();
		invalidate();
	}

	private void updateMenuVisibility() {
		// INVISIBLE rather than GONE keeps the menu laid out, ready for the content to slide off
		// it.
		mMenuContainer.setVisibility(mOffset > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@SuppressLint("NewApi")
	private void setContentLayer(boolean on) {
		// Layers only help the translation path; on the margin path this does nothing.
		if (mHardwareLayerEnabled && USE_TRANSLATIONS) {
			mContentContainer.setLayerType(on ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
		}
	}
}
