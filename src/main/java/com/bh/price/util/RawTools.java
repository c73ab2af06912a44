/*
 * Reads a raw resource holding a language-country pair such as 'en-US' and splits it into a
 * LocalCountry. One shared instance is created on first request and reads resources through the
 * application context captured at class load.
 */
package com.bh.price.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.priletra.price.BaseApplication;
import com.bh.price.home.LocalCountry;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * @description: Read string from local country&language raw resource.
 *
 */
public class RawTools {
	private static final String Tag="RawTools";
	
	private static RawTools tools=null;
	
	private static Context mContext=BaseApplication.getInstance().getApplicationContext();
	
	private Resources res=null;
	
	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static RawTools getRawTools(Context context){
		if(tools==null){
			tools=new RawTools();
		}
		return tools;
	}
	
	private LocalCountry mLocalCountry=null;
	
	private RawTools(){
		res=mContext.getResources();
	}
	public LocalCountry getLocalCountry(int resId){
		
		mLocalCountry=new LocalCountry();
		final String cl=readLine(resId);
		Log.d(Tag, "---"+cl);
		// Splits on '-': 'en-US' gives language 'en' and country 'US', and text after a second '-'
		// is dropped. The resource must contain a '-', or strcl[1] throws, and should have no
		// trailing newline, since readLine keeps every character.
		String[] strcl=cl.split("-");
		
		mLocalCountry.setLanguage(strcl[0]);
		mLocalCountry.setCountry(strcl[1]);
		
		return mLocalCountry;
		
	}
	
	/**
	 * Reads byte by byte and casts each byte to char, so only single-byte text such as ASCII comes
	 * out intact; on IOException it returns an empty string.
	 */
	private String readLine(int resId){
		try {
			InputStream is=res.openRawResource(resId);
			StringBuffer sb=new StringBuffer();
			
			int ch;
			while((ch=is.read())!=-1){
				sb.append((char)ch);
			}
			is.close();
			return sb.toString();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
}
