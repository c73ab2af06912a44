/*
 * A vertical LinearLayout that wraps the settings introduction panel and carries a showing flag.
 * Only its owner sets and reads the flag; the view never changes it itself.
 */
package com.bh.price.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 设置页面可展开的简介视图，记录是否正在显示
 *
 */
public class IntroductionView extends LinearLayout {
	private boolean showing = false ;
	public IntroductionView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL); 
	}
	
	public IntroductionView(Context context, AttributeSet attrs){
		super(context,attrs);
		setOrientation(LinearLayout.VERTICAL); 
	}
	
	public boolean isShowing() {
		return showing;
	}

	public void setShowing(boolean showing) {
		this.showing = showing;
	}
}
