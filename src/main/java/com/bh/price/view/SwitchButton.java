package com.bh.price.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch; its button drawable (android:button, a checked-state selector) shows the state.
 */
public class SwitchButton extends CompoundButton {
	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this, taps would not reach performClick, which toggles the checked state.
		setClickable(true);
	}
}
