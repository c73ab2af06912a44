/*
 * Thin wrappers that forward event names and page views to the Flurry analytics agent.
 */
package com.bh.price.util;

import com.flurry.android.FlurryAgent;

/**
 * 
 *
 * @description user behavior analysis.
 * 
*/
public class FlurryUtil {

	public static void send(String event){
		FlurryAgent.logEvent(event);
	}
	
	public static void onPageView(){
		FlurryAgent.onPageView();
	}

}
