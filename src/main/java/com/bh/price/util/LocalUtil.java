/*
 * Stores the default country code and a first-launch flag in the preference file named by
 * UtilConstants.LOCAL_INFO_PREF. Each setter commits its change at once; the getters fall back to
 * 'zh-CN' and true when nothing has been saved.
 */
package com.bh.price.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.priletra.price.BaseApplication;

/**
 * 
 * @description Set or get location when first use application.
 *
 */
public class LocalUtil {

	private static Context mContext=BaseApplication.getInstance().getApplicationContext();
	
	/**
	 * Overwrites any earlier code; the value is stored as given, with no check of its format.
	 */
	public static void setDefaultCountryCode(String code){
		SharedPreferences sp=mContext.getSharedPreferences(UtilConstants.LOCAL_INFO_PREF, 0);
		
		SharedPreferences.Editor mEditor=sp.edit();
		
		mEditor.putString("local_country_code", code);
		
		mEditor.commit();
	}
	
	public static String getDefaultCountryCode(){
		SharedPreferences sp=mContext.getSharedPreferences(UtilConstants.LOCAL_INFO_PREF, 0);
		
		return sp.getString("local_country_code", "zh-CN");
	}
	
	/**
	 * Uses the key 'first_in' in this file, separate from the first-use flag HomeUtil keeps in
	 * 'wel_pref', so the two flags can differ.
	 */
	public static boolean isFirstUse(){
		SharedPreferences sp=mContext.getSharedPreferences(UtilConstants.LOCAL_INFO_PREF, 0);
		
		return sp.getBoolean("first_in", true);
	}
	
	public static void setFirstUse(boolean isFirst){
		SharedPreferences sp=mContext.getSharedPreferences(UtilConstants.LOCAL_INFO_PREF, 0);
		SharedPreferences.Editor mEditor=sp.edit();
		
		mEditor.putBoolean("first_in", isFirst);
		mEditor.commit();
	}
}
