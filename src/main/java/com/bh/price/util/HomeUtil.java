/*
 * Reads the recent-product list from preferences, formats cache sizes for display, and tracks
 * first launch in its own preference file. All preference access goes through the application
 * instance captured at class load. save converts the list to a JSON array and prints it to
 * standard output.
 */
package com.bh.price.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.priletra.price.BaseApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * @description read or write data from or to shared preference file.
 *
 */
public class HomeUtil {
	
	private static Context mContext=BaseApplication.getInstance();
	
	public static final int BIT=1024;
	
	public static void save(List<?> mList) throws JSONException{
		JSONArray array=new JSONArray(mList);
		System.out.println(array.toString());
	}
	
	public static JSONArray read() throws JSONException{
		
		// Mode 0 is MODE_PRIVATE. A missing entry defaults to '[]', which, like an empty string,
		// yields null rather than an empty array, so callers must check for null.
		SharedPreferences sp=mContext.getSharedPreferences("recent_product_pref", 0);
		
		String dataStr=sp.getString("rpp_list", "[]");
		if(!dataStr.equals("")&&!dataStr.equals("[]")&&dataStr!=null){
			final JSONArray mArray=new JSONArray(dataStr);
			return mArray;
		}
		else{
			
			return null;
		}
		
	}
	
	/**
	 * size is taken as kilobytes: below 1024 it is shown with one decimal and 'K', otherwise
	 * divided by 1024 with two decimals and 'M'. Example: 512 gives '512.0K' and 2048 gives
	 * '2.00M', with the decimal mark of the default locale.
	 */
	public static String getCacheFormat(final float size){
		
		final float resize=size/BIT;
		
		if(resize>=1){
			
			return new StringBuilder().append(String.format("%.2f", resize)).append("M").toString();
			
		}
		return new StringBuilder().append(String.format("%.1f", size)).append("K").toString();
		
	}
	
	private static final String WELCOME_PREF="wel_pref";
	private static final String FIRST_IN_USE="first_use";
	
	public static boolean isFirstUse(){
		
		// A missing flag counts as first use, so this returns true until setFitstUse(false) has
		// been committed.
		SharedPreferences sp=mContext.getSharedPreferences(WELCOME_PREF, 0);
		
		return sp.getBoolean(FIRST_IN_USE, true);
		
	}
	
	public static void setFitstUse(boolean first){
		SharedPreferences sp= mContext.getSharedPreferences(WELCOME_PREF, 0);
		SharedPreferences.Editor mEditor=sp.edit();
		mEditor.putBoolean(FIRST_IN_USE, first);
		// commit writes synchronously and returns only once the value is saved.
		mEditor.commit();
	}
	
}
