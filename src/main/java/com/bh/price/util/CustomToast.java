/*
 * Shows toast messages through the application context, so no Activity is needed; the showToast
 * variants centre the message, and the showBottomToast variants keep the platform default
 * placement.
 */
package com.bh.price.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.priletra.price.BaseApplication;

public class CustomToast {
	
	/**
	 * Passed straight to Toast.makeText as its duration argument.
	 */
	private static final int SHOW_TIME=500;
	private static Context mContext=BaseApplication.getInstance().getApplicationContext();
	
	/**
	 * Twice SHOW_TIME, that is 1000.
	 */
	public static final int LENGTH=SHOW_TIME*2;
	
	public static void showToast(String content){
		final Toast mToast=Toast.makeText(mContext, content, SHOW_TIME);
		// Centred, then shifted 20 pixels to the right.
		mToast.setGravity(Gravity.CENTER, 20, 0);
		mToast.show();
	}
	
	public static void showToast(int msgId){
		final Toast mToast=Toast.makeText(mContext, msgId, SHOW_TIME);
		mToast.setGravity(Gravity.CENTER, 20, 0);
		mToast.show();
	}
	
	public static void showBottomToast(String content){
		final Toast mToast=Toast.makeText(mContext, content, SHOW_TIME);
		
		mToast.show();
	}
	
	public static void showBottomToast(int msgId){
		final Toast mToast=Toast.makeText(mContext, msgId, SHOW_TIME);
		mToast.show();
	}
	
}
