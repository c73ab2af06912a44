/*
 * Groups stateless helpers: regex checks for emails, phone numbers and names, builders of
 * '&'-prefixed query fragments for logging and analytics, a URL signer, and a few
 * SharedPreferences accessors. The fragment builders read ids through UserStateUtil, so both
 * classes depend on the same user-info file. createSignature sorts the query parameters plus
 * app_key and timestamp, hashes them with MD5 and appends the result to the URL. getSellerRating
 * turns a numeric rating string into a drawable resource id.
 */
package com.bh.price.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.priletra.price.BaseApplication;
import com.priletra.price.R;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils
{	
	private static Context mContext = BaseApplication.getInstance().getApplicationContext();
	
	public static boolean checkEmail(String email)
	{
		String format = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(format);
        Matcher m = p.matcher(email);
        return m.matches();		
	}
	
	public static boolean checkPhoneNumber(String phoneNumber)
	{
		// Requires exactly 11 digits, starting with 1 and then 3, 4, 5 or 8: "13812345678"
		// matches, "12812345678" does not.
		String format = "^1[3458][0-9]{9}$";
		Pattern p = Pattern.compile(format);
		Matcher m = p.matcher(phoneNumber);
		return m.matches();
	}
	
	public static boolean checkName(String name)
	{
		Pattern pattern = Pattern.compile("^[a-zA-Z\u4E00-\u9FA5]");//以英文字母或中文开头
		Matcher matcher = pattern.matcher(name);	
		// find with a leading '^' tests only the first character, so "Li3!" passes while "3Li" and
		// "" fail.
		return matcher.find();
	}
	
	/**
	 * 手机号码合法性验证
	 * @param phoneNumber
	 * @return true 手机号码合法，false,不合法
	 */
	public static boolean isPhoneNumberValid(String phoneNumber)
	{
		boolean isValid = false;

		// Accepts 3-3-4 digit groups with optional parentheses around the first group and optional
		// '-' or ' ' separators, e.g. "(555) 123-4567"; expression2 does the same for 2-4-4
		// groups, e.g. "12 3456 7890".
		String expression = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$";

		String expression2 = "^\\(?(\\d{2})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$";

		CharSequence inputStr = phoneNumber;

		Pattern pattern = Pattern.compile(expression);

		Matcher matcher = pattern.matcher(inputStr);

		Pattern pattern2 = Pattern.compile(expression2);

		Matcher matcher2 = pattern2.matcher(inputStr);

		if (matcher.matches() || matcher2.matches())
		{
			isValid = true;
		}

		return isValid;
	
	}

	public static String addLogInfo()
	{
		StringBuffer sb = new StringBuffer();
		// The fixed v=a and app=price come first; the user and visitor ids are normalised to "0"
		// by their getters, but the IMEI can appear as "null".
		sb.append("&v=a");
		sb.append("&app=price");
		sb.append("&user_id=" + UserStateUtil.getUserId());
		sb.append("&session_id=" + UserStateUtil.getSessionId());
		sb.append("&visitor_id=" + UserStateUtil.getVisitorId());
		sb.append("&device_imei=" + UserStateUtil.getDeviceIMEI());
		return sb.toString();
	}
	
	public static String addAnalyInfo()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("&utm_source=android");
		sb.append("&utm_medium=self");
		// utm_campaign is sent empty; utm_term carries the API level and utm_content the version
		// code from VersionUtil.
		sb.append("&utm_campaign=");
		sb.append("&utm_term=" + UserStateUtil.getAndroidVersion());
		sb.append("&utm_content=" + VersionUtil.getVersionCode());

		return sb.toString();
	}
	
	public static String createSignature(String url) 
	{
		 String app_key = "YOUR_APP_KEY";
		 String app_secret = "YOUR_APP_SECRET";
		 boolean hasQuery = false;
		 
		 // Sets the JVM-wide user.timezone property on every call; getTime below counts
		 // milliseconds since the epoch whatever that zone is.
		 System.setProperty("user.timezone", "GMT +08");
		 Date date  = new Date();
		 // Keeping the first 10 digits of a 13-digit millisecond count gives whole seconds; this
		 // holds only while the count has 13 digits.
		 String timestamp = String.valueOf(date.getTime()).substring(0, 10);
         HashMap<String,String> params = new HashMap<String,String>();
         // Captures everything after the first '?'. "a=1&b" gives a="1" and b="". A pair such as
         // "c=x=y" splits into three parts and is dropped, a repeated key keeps its last value,
         // and values stay URL-encoded as written.
         String  regx = "\\?(.*?)$";
         Pattern p = Pattern.compile(regx);
         Matcher m = p.matcher(url);
         if(m.find())
         {
        	 hasQuery = true;
        	 String query = m.group(1);
        	 String []pairs = query.split("&");
        	 for(int i = 0; i < pairs.length ; i++)
        	 {
        		 String [] pair = pairs[i].split("=");
        		 if(pair.length == 2)
        		 {
        			 params.put(pair[0], pair[1]);
        		 }
        		 else if(pair.length == 1)
        			 params.put(pair[0], "");
        	 }
         }
         // Added after parsing, so these replace any timestamp or app_key already in the URL.
         params.put("timestamp", timestamp);
         params.put("app_key", app_key);
         
         StringBuilder sb = new StringBuilder();
         // Builds "app_secret", the secret, then key and value for each key in sorted order, e.g.
         // a=1 and b=2 give "app_secret<secret>a1app_key...b2timestamp..."; String order puts
         // uppercase before lowercase.
         sb.append("app_secret").append(app_secret);
         Set<String>set = params.keySet();
         Object[] keys = set.toArray();
         Arrays.sort(keys);
         for(Object  key :keys)
         {
        	 sb.append(key).append(params.get(key));
         }
         String sign = "" ;
         try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The URL-encoded text is then adjusted: %7E becomes '~', '+' becomes %20, '*' becomes
			// %2A. Last, %25 becomes '%', so a literal '%' in the input ends up as '%' again.
			String decodeString = URLEncoder.encode(sb.toString(),"UTF-8");
			if(decodeString.contains("%7E"))
				decodeString = decodeString.replaceAll("%7E", "~");
			if(decodeString.contains("+"))
				decodeString = decodeString.replaceAll("\\+", "%20");
			if(decodeString.contains("*"))
			    decodeString = decodeString.replaceAll("\\*", "%2A");
			if(decodeString.contains("%25"))
			    decodeString = decodeString.replaceAll("%25", "%");
			// The MD5 digest is 16 bytes, which becomes 32 lowercase hex characters; the encoded
			// text is ASCII, so the default charset in getBytes does not change the bytes.
			sign = (byteTohex(md.digest(decodeString.getBytes())));
		 } 
         catch (Exception e) 
         {
			// Any failure, such as a missing MD5 algorithm, is rethrown unchecked, so callers
			// never receive an unsigned URL.
			throw new RuntimeException(e);
		 }
         // Joins with '&' when the URL already has a query and starts one with '?' otherwise; the
         // signed values always follow the existing query.
         if(hasQuery)
        	 return new StringBuilder().append(url).append("&app_key=").append(app_key).append("&timestamp=").append(timestamp).append("&sign=").append(sign).toString();
         else
              return new StringBuilder().append(url).append("?app_key=").append(app_key).append("&timestamp=").append(timestamp).append("&sign=").append(sign).toString();
         
	}
	
	public  static String byteTohex(byte[] b)
	{
		StringBuffer sb = new StringBuffer();
        
        for (int n = 0; n < b.length; n++) {
                // Masking with 0xFF reads the byte as unsigned, so -1 gives "ff"; a single digit
                // such as "a" from 0x0a is padded to "0a".
                String stmp = (Integer.toHexString(b[n] & 0XFF));

                if (stmp.length() == 1) {
                	sb.append("0").append(stmp);
                } else {
                	sb.append(stmp);
                }
        }
        
        return sb.toString();
	}
	
	/**
	 * 获取存储在SharePreference中的返利信息
	 * @return
	 */
	public static String getCashbackRate(){
		SharedPreferences preferences = mContext.getSharedPreferences(
				UtilConstants.CASHBACK_INFO, 0);
		// Read from the separate CASHBACK_INFO file; returns "70" when nothing is stored.
		String cashbackRate=preferences.getString(UtilConstants.CASHBACK_RATE, 
						               UtilConstants.CASHBACK_RATE_DEF);
		return cashbackRate;
	}
	
	public static String getLastEditWords(){
		SharedPreferences preferences = mContext.getSharedPreferences(
				UtilConstants.EDITSTATE_PREF, 0);
		// Returns "" when no search text has been saved.
		String editWords=preferences.getString(UtilConstants.LAST_EDIT_KEY, "");
		return editWords;
	}
	
	public static void setLastEditWords(String keys){
		SharedPreferences preferences= mContext.getSharedPreferences(
				UtilConstants.EDITSTATE_PREF, 0);
		Editor mEditor=preferences.edit();
		mEditor.putString(UtilConstants.LAST_EDIT_KEY, keys);
		mEditor.commit();
	}

	/**
	 * @功能：设定ReceiverString
	 * 
	 * @param receiverId
	 *            响应id
	 * @param receiverUrl
	 *            响应URL
	 * @result ：ReceiverString
	 */
	public static void setReceiverString(String receiverId, String receiverUrl)
	{
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		Editor mEditor = pref.edit();
		// Same file and keys as UserStateUtil.setReceiverString, so a value written through either
		// class can be read through the other.
		mEditor.putString(receiverId, receiverUrl);
		mEditor.commit();
	}
	
	/**
	 * @功能：获取ReceiverString
	 * 
	 * @param receiverId
	 *            响应id
	 * @result ：ReceiverString
	 */
	public static String getReceiverString(String receiverId)
	{
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		String url = pref.getString(receiverId, "");

		return url;
	}
	
	/**
	 * 用于设定商家级别
	 * @param rating
	 * @return
	 */
	public static int getSellerRating(String rating)
	{
		int id = 0;
		if (rating != null && !rating.equals(""))
		{
			// Null or empty returns 0, but non-numeric text such as "4.5" throws
			// NumberFormatException here.
			int rate = Integer.parseInt(rating);
			if (rate == 1)
			{
				// Ratings 1 to 20 select seller_a_b with a = (rate-1)/5+1 and b = (rate-1)%5+1, so
				// 7 gives seller_2_2; any other number leaves id at 0.
				id = R.drawable.seller_1_1;
			}
			else if (rate == 2)
			{
				id = R.drawable.seller_1_2;
			}
			else if (rate == 3)
			{
				id = R.drawable.seller_1_3;
			}
			else if (rate == 4)
			{
				id = R.drawable.seller_1_4;
			}
			else if (rate == 5)
			{
				id = R.drawable.seller_1_5;
			}
			else if (rate == 6)
			{
				id = R.drawable.seller_2_1;
			}
			else if (rate == 7)
			{
				id = R.drawable.seller_2_2;
			}
			else if (rate == 8)
			{
				id = R.drawable.seller_2_3;
			}
			else if (rate == 9)
			{
				id = R.drawable.seller_2_4;
			}
			else if (rate == 10)
			{
				id = R.drawable.seller_2_5;
			}
			else if (rate == 11)
			{
				id = R.drawable.seller_3_1;
			}
			else if (rate == 12)
			{
				id = R.drawable.seller_3_2;
			}
			else if (rate == 13)
			{
				id = R.drawable.seller_3_3;
			}
			else if (rate == 14)
			{
				id = R.drawable.seller_3_4;
			}
			else if (rate == 15)
			{
				id = R.drawable.seller_3_5;
			}
			else if (rate == 16)
			{
				id = R.drawable.seller_4_1;
			}
			else if (rate == 17)
			{
				id = R.drawable.seller_4_2;
			}
			else if (rate == 18)
			{
				id = R.drawable.seller_4_3;
			}
			else if (rate == 19)
			{
				id = R.drawable.seller_4_4;
			}
			else if (rate == 20)
			{
				id = R.drawable.seller_4_5;
			}
		}
		else
		{
			id = 0;
		}
		return id;
	}
}
