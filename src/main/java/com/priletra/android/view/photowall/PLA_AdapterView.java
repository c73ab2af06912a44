package com.priletra.android.view.photowall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.ScrollView;

/**
 * Minimal base for views whose items come from an Adapter; it scrolls vertically and reports
 * item taps with the item's adapter position.
 */
public abstract class PLA_AdapterView<T extends Adapter> extends ScrollView {

	/** Receives taps on adapter items (never on headers or footers). */
	public interface OnItemClickListener {
		void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
	}

	/**
	 * One listener at most; setting another replaces it.
	 */
	private OnItemClickListener mOnItemClickListener;

	public PLA_AdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PLA_AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PLA_AdapterView(Context context) {
		super(context);
	}

	/**
	 * Subclasses hold the adapter and watch its data.
	 */
	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/** Passes a tap on the item at the given adapter position to the listener, if any. */
	public boolean performItemClick(View view, int position, long id) {
		// False tells the caller no listener took the tap.
		if (mOnItemClickListener == null) {
			return false;
		}
		mOnItemClickListener.onItemClick(this, view, position, id);
		return true;
	}
}
