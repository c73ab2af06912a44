/*
 * Stores and reads the signed-in user's state in one SharedPreferences file, named by
 * UtilConstants.USER_INFO_PREF, through static getters and setters, and keeps linked-account flags
 * in a second file. Each setter opens the file, writes its keys and calls commit before it
 * returns. Each getter reads with a default from UtilConstants, and several of them turn null,
 * empty or default values back into that default. setLoginPreference stores a login response and
 * then sets the current login flag, which refreshableCashback compares with the previous flag.
 * getUserLocation and getDeviceInfo join stored values into '&'-prefixed query fragments for
 * request URLs.
 */
package com.bh.price.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.priletra.price.BaseApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStateUtil
{
	/**
	 * Read from the application singleton when the class is first loaded, so BaseApplication must
	 * already have an instance before any method here is called.
	 */
	private static Context mContext = BaseApplication.getInstance().getApplicationContext();

	/**
	 * @功能：判断是否登录
	 * @result ： 是否登录
	 */
	public static boolean isLogin()
	{
		// Mode 0 is Context.MODE_PRIVATE; every method in this class except the account-binding
		// pair opens this same file by name, so the getters see what the setters committed.
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		String user_id = pref.getString(UtilConstants.USER_ID,
				UtilConstants.USER_ID_DEFAULT);
		// Logged in only when the stored id is neither null, nor empty, nor "0"; for example, a
		// login response without user_id makes setLoginPreference store "", and this then returns
		// false.
		return (user_id == null || user_id.equals("")
				|| user_id.equals(UtilConstants.USER_ID_DEFAULT))? false:true;
	}
	
	/**
	 *设定上次的登录状态
	 */
	public static void setPreLoginState(boolean state){
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		Editor mEditor=pref.edit();
		mEditor.putBoolean(UtilConstants.PRE_LOGIN_STATE, state);
		// commit writes to disk before returning; its boolean result is not checked here or in the
		// other setters.
		mEditor.commit();
	}
	
	/**
	 * 获取上次的登录状态
	 * @return
	 */
	public static boolean getPreLoginState(){
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		// Defaults to false, so before setPreLoginState is ever called the previous state counts
		// as logged out.
		boolean state=pref.getBoolean(UtilConstants.PRE_LOGIN_STATE, false);
		return state;
	}
	/**
	 * 设定当前的登录状态
	 */
	public static void setCurrentLoginState(boolean state){
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		Editor mEditor=pref.edit();
		mEditor.putBoolean(UtilConstants.NOW_LOGIN_STATE,state);
		mEditor.commit();
	}
	public static boolean getCurLoginState(){
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		// Defaults to true, unlike the previous-state flag, so with nothing stored the two flags
		// already differ.
		boolean state=pref.getBoolean(UtilConstants.NOW_LOGIN_STATE, true);
		return state;
	}
	/**
	 * 是否可以刷新返利信息
	 * @return
	 * 如果上一次登录，而这次是未登录，需要刷新(状态改变），
	 * 如果上次是未登录,这次是登录状态，需要刷新。
	 */
	public static boolean refreshableCashback(){
		// True exactly when the previous and current flags differ (an exclusive or): with nothing
		// stored, false versus true gives true, and once both are true it gives false. This method
		// only reads; it never copies the current flag into the previous one.
		if((!getPreLoginState() && getCurLoginState()) || (getPreLoginState() && !getCurLoginState())){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * @功能：取用户的user_id，默认是0
	 * @result ：user_id
	 */
	public static String getUserId()
	{
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		String user_id = pref.getString(UtilConstants.USER_ID,
				UtilConstants.USER_ID_DEFAULT);
		// Null, empty and "0" all become "0", so the result is never null or empty;
		// Utils.addLogInfo puts it straight into request URLs.
		user_id = (user_id == null || user_id.equals("")
				|| user_id.equals(UtilConstants.USER_ID_DEFAULT))? UtilConstants.USER_ID_DEFAULT:user_id;

		return  user_id;
	}
	
	/**
	 * 获取用户level
	 * @return
	 */
	public static String getUserLevel(){
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		// Returned as stored with no normalisation, so an empty stored level comes back as "" and
		// not "0".
		String userLevel=pref.getString(UtilConstants.USER_LEVEL, UtilConstants.USER_LEVEL_DEFAULT);
		return userLevel;
	}

	/**
	 * 获取设备的IMEI
	 * @return 设备的IMEI
	 */
	public static String getDeviceIMEI()
	{
		TelephonyManager tm=(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// The result can be null, and string concatenation in getDeviceInfo and Utils.addLogInfo
		// then appends the text "null".
		String imei=tm.getDeviceId();
		return imei;
	}
	
	/**
	 * @功能：设定用户的位置信息
	 * @result ：void
	 */
	public static void setUserLocation(String latitude, String longitude, String addr)
	{
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		Editor mEditor = pref.edit();
		// Coordinates are stored as given; only the address is URL-encoded, because
		// getUserLocation appends it to the query unchanged.
		mEditor.putString(UtilConstants.USER_LOC_LAT, latitude);
		mEditor.putString(UtilConstants.USER_LOC_LON, longitude);
		try
		{
			mEditor.putString(UtilConstants.USER_ADDR,
					URLEncoder.encode(addr, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run; if it did, the coordinates would still be committed without a new address.
			e.printStackTrace();
		}
		mEditor.commit();

	}

	/**
	 * @功能：取用户的位置信息
	 * @result ：user location
	 */
	public static String getUserLocation()
	{
		StringBuffer locationInfo = new StringBuffer();

		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);

		String latitude = pref.getString(UtilConstants.USER_LOC_LAT,
				UtilConstants.USER_LOC_LAT_DEF);

		String longitude = pref.getString(UtilConstants.USER_LOC_LON,
				UtilConstants.USER_LOC_LON_DEF);

		String addr = pref.getString(UtilConstants.USER_ADDR,
				UtilConstants.USER_ADDR_DEF);

		// Gives, for example, "&latitude=31.2&longtitude=121.5&address=..." with the parameter
		// names spelled as shown; values that were never set give empty parameters such as
		// "&latitude=".
		locationInfo.append("&latitude=" + latitude);
		locationInfo.append("&longtitude=" + longitude);
		locationInfo.append("&address=" + addr);
		
		return locationInfo.toString();
	}

	/**
	 * @功能：设定设备信息
	 * @result ：void
	 */
	public static void setDeviceInfo(String deviceMode, String osVersion,String app_version)
	{
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		Editor mEditor = pref.edit();
		mEditor.putString(UtilConstants.USER_DEV_MODE, deviceMode);
		mEditor.putString(UtilConstants.USER_DEV_OS_VS, osVersion);
		mEditor.putString(UtilConstants.USER_DEV_APP_VS, app_version);
		mEditor.commit();
	}

	/*
	 * 返回设备信息,Device model ,os,os_version,app_version,device_imei
	 */
	public static String getDeviceInfo()
	{
		StringBuffer deviceInfo = new StringBuffer();
		
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);

		String deviceMode = pref.getString(UtilConstants.USER_DEV_MODE,
				UtilConstants.USER_DEV_MODE_DEF);

		String osVersion = pref.getString(UtilConstants.USER_DEV_OS_VS,
				UtilConstants.USER_DEV_OS_VS_DEF);

		String app_version = pref.getString(UtilConstants.USER_DEV_APP_VS,
				UtilConstants.USER_DEV_APP_VS_DEF);

		try
		{
			// The model is encoded here, when it is read, while the address is encoded when it is
			// written; os_version and app_version are appended raw. If encoding failed, the model
			// parameter would be left out.
			deviceInfo.append("&model=" + URLEncoder.encode(deviceMode,"UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		deviceInfo.append("&os=android");
		deviceInfo.append("&os_version=" + osVersion);
		deviceInfo.append("&app_version="+app_version);

		// The IMEI is read live from the telephony service each time and is not taken from
		// preferences.
		deviceInfo.append("&device_imei=" + getDeviceIMEI());
		
		return deviceInfo.toString();
	}

	/**
	 * 获取用户的地址ID，默认为0
	 * @return 用户地址的id
	 */
	public static String getAddressId()
	{
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);

		String address_id = pref.getString(UtilConstants.USER_ADDR_ID,
				UtilConstants.USER_ADDR_ID_DEF);
		// Null, empty and "0" all come back as "0" (USER_ID_DEFAULT), so with nothing stored the
		// result is "0" and not the empty USER_ADDR_ID_DEF.
		address_id = (address_id == null || address_id.equals("")
				|| address_id.equals(UtilConstants.USER_ID_DEFAULT))? UtilConstants.USER_ID_DEFAULT:address_id;

		return address_id ;
	}

	/**
	 * 设定用户的地址ID
	 */
	public static void setAddressId(String addressId)
	{
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		Editor mEditor = pref.edit();
		mEditor.putString(UtilConstants.USER_ADDR_ID,addressId);
		mEditor.commit();
	}

	/**
	 * 获取用户性别
	 * @return 用户性别
	 */
	public static String getUserGender()
	{
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		
		String gender=pref.getString(UtilConstants.USER_GENDER,
				                     UtilConstants.USER_GENDER_DEF);
		// Empty when nothing has been stored under USER_GENDER.
		return gender;
	}
	
	/**
	 * 保存登录的Session_ID
	 * @param session_id
	 */
	public static void setSessionId(String session_id)
	{
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		Editor mEditor = pref.edit();
		mEditor.putString(UtilConstants.USER_SESSION_ID, session_id);
		mEditor.commit();
	}

	/**
	 * 获取用户的session_id
	 * @return 用户的seesion_ID
	 */
	public static String getSessionId()
	{
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);

		String session_id = pref.getString(UtilConstants.USER_SESSION_ID,
				UtilConstants.USER_SESSION_ID_DEF);

		// Not normalised: with nothing stored this returns "0", and an empty stored id comes back
		// as "".
		return session_id;
	}
	
	/**
	 * 获取session_id的日期
	 * @return session_id获取日期
	 */
	public static String getSessionDate()
	{
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		
		String sessionDate=pref.getString(UtilConstants.USER_SESSION_DATE, 
										  UtilConstants.USER_SESSION_DATE_DEF);
		// Null, empty and "0" all become "0"; the date is kept as whatever string setSessionDate
		// was given and is not parsed.
		sessionDate = (sessionDate==null || sessionDate.equals("")
				|| sessionDate.equals(UtilConstants.USER_SESSION_DATE_DEF))?
				UtilConstants.USER_SESSION_DATE_DEF:sessionDate;
		
		return sessionDate;
	}
	
	/**
	 * 保存session_id获取的日期
	 * @param sessionDate
	 */
	public static void setSessionDate(String sessionDate)
	{
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		Editor mEditor = pref.edit();
		mEditor.putString(UtilConstants.USER_SESSION_DATE, sessionDate);
		mEditor.commit();
	}

	/**
	 * @功能：获取ReceiverString
	 * @result ：ReceiverString
	 */
	public static String getReceiverString(String receiverId)
	{
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		// The caller's receiverId is the key itself, in the same file as fixed keys such as
		// "user_id", and a missing key gives "". Utils has an identical pair that uses the same
		// file and keys.
		String url = pref.getString(receiverId, "");

		return url;
	}

	/**
	 * @功能：设定ReceiverString
	 * @result ：ReceiverString
	 */
	public static void setReceiverString(String receiverId, String receiverUrl)
	{
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		Editor mEditor = pref.edit();
		mEditor.putString(receiverId, receiverUrl);
		mEditor.commit();
	}

	/**
	 * 设置用户Tag
	 */
	public static void setUserTag(String tag){
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		Editor mEditor = pref.edit();
		mEditor.putString(UtilConstants.USER_TAG, tag);
		mEditor.commit();
	}
	
	/**
	 * 获取用户Tag
	 * @return 用户TAG
	 */
	public static String getUserTag(){
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);

		String tag = pref.getString(UtilConstants.USER_TAG,
				UtilConstants.USER_TAG_DEF);
		// Null, empty and the literal "0" all become "" (USER_TAG_DEF), so a tag stored as "0"
		// reads back as empty.
		tag = (tag==null || tag.equals("")
				|| tag.equals("0"))? 
				UtilConstants.USER_TAG_DEF:tag;
		return tag;
	}

	/**
	 * 获取唯一识别标识
	 * @return visitor_id
	 */
	public static String getVisitorId(){
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);

		String visitor_id = pref.getString(UtilConstants.USER_VISITOR_ID,
				UtilConstants.USER_VISITOR_ID_DEF);
		// Null, empty and "0" all become "0", so Utils.addLogInfo always has a non-empty
		// visitor_id.
		visitor_id = (visitor_id==null || visitor_id.equals("")
				|| visitor_id.equals(UtilConstants.USER_VISITOR_ID_DEF))? 
				UtilConstants.USER_VISITOR_ID_DEF:visitor_id;
		return visitor_id;
	}
	
	/**
	 * 设定唯一的识别标识
	 * @param visitor_id
	 */
	public static void setVisitorId(String visitor_id){
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		Editor mEditor = pref.edit();
		mEditor.putString(UtilConstants.USER_VISITOR_ID, visitor_id);
		mEditor.commit();
	}
	/**
	 * 取用户的名字
	 * @return
	 */
	public static String  getUserName(){
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		String user_name = pref.getString(UtilConstants.USER_NAME,
				UtilConstants.USER_NAME_DEF);
		// Null or empty gives "", so the result is never null.
		user_name = (user_name == null || user_name.equals("")) ? UtilConstants.USER_NAME_DEF:user_name;
		return user_name;
	}
	
	/**
	 * 获取用户的Email
	 * @return
	 */
	public static String getEmail(){
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		String email = pref.getString(UtilConstants.USER_EMAIL,
				UtilConstants.USER_EMAIL_DEF);
		email = (email == null || email.equals("")) ? UtilConstants.USER_EMAIL_DEF:email;
		return email;
	}
	
	/**
	 * 获取用户图片
	 * @return
	 */
	public static String getUserPicture(){
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		String userPicture = pref.getString(UtilConstants.USER_PICTURE,
				UtilConstants.USER_PICTURE_DEF);
		return userPicture;
	}
	
	/**
	 * @功能：获取android version
	 * @result ：android version
	 */
	public static int getAndroidVersion()
	{
		// Build.VERSION.SDK holds the API level as text, so "19", for example, gives 19.
		return Integer.parseInt(Build.VERSION.SDK);
	}
	
	/**
	 * 获得图片是否需要提示的状态
	 * @return
	 */
	public static boolean getImageSetting(){
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		// Defaults to true, so the tip stays on until setImageSetting(false) is called.
		boolean tip = pref.getBoolean(UtilConstants.USER_IMG_TIPS, true);
		return tip;
	}
	
	/**
	 * 设定图片是否需要提示的状态
	 * @param imgTip
	 */
	public static void setImageSetting(boolean imgTip)
	{
		SharedPreferences settings = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		Editor editor = settings.edit();
		editor.putBoolean(UtilConstants.USER_IMG_TIPS, imgTip);
		editor.commit();
	}

	/**
	 * 图片是否需要加载
	 * @return boolean 是否需要加载
	 */
	public static boolean isLoadingImage()
	{
		
		// Images load when the network state is CONNECTED, or on any network once the tip is
		// turned off; with the tip on and no CONNECTED state this returns false.
		return (NetworkUtil.getDeviceNetworkInfo() == NetworkInfo.State.CONNECTED || !getImageSetting()) ? true:false;
	}

	/**
	 * 登录的时候要保存用户信息
	 * @param userInfo
	 */
	public static void setLoginPreference(JSONObject userInfo)
	{
		SharedPreferences settings = mContext.getSharedPreferences(
				UtilConstants.USER_INFO_PREF, 0);
		Editor editor = settings.edit();

		try
		{
			// The id is written even when the response lacks it, as "", which replaces any earlier
			// id so that isLogin returns false.
			String user_id = "";
			
			if(userInfo.has(UtilConstants.USER_ID))
			{
				user_id = userInfo.getString(UtilConstants.USER_ID);
			}
			
			editor.putString(UtilConstants.USER_ID,user_id);
			
			// display_name wins over user_name; optString yields "" when user_name is missing too.
			if(userInfo.has("display_name")){
				editor.putString(UtilConstants.USER_NAME, userInfo.getString("display_name"));
			}else{
				editor.putString(UtilConstants.USER_NAME, userInfo.optString("user_name"));
			}
			
			// A user who signed in with another service may have no e-mail.
			editor.putString(UtilConstants.USER_EMAIL,userInfo.optString("email"));
			
			// Phone and picture are written only when present, so values from an earlier login
			// stay in the file otherwise.
			if (userInfo.has("mobile_phone"))
			{
				editor.putString(UtilConstants.USER_PHONENUM,
						userInfo.getString("mobile_phone"));
			}
			
			if(userInfo.has("profile_image")){
				editor.putString(UtilConstants.USER_PICTURE,userInfo.getString("profile_image"));
			}
			
			// If any getString above throws, the staged edits are never committed and the current
			// login flag is left unchanged.
			editor.commit();
			
			//...当前登录状态
			UserStateUtil.setCurrentLoginState(true);
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
					
	}
	
	/**
	 * Uses the separate USER_ACCOUNT_PREF file, keyed by the caller's type (UtilConstants offers
	 * ACCOUNT_QQ, ACCOUNT_TAOBAO and ACCOUNT_SINA).
	 */
	public static void setAccountBindPref(String type,String value){
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_ACCOUNT_PREF,0);
		
		Editor mEditor = pref.edit();
		mEditor.putString(type,value);
		mEditor.commit();
	}
	/**
	 * @return 是否绑定，true,已绑定，false,未绑定
	 */
	public static boolean isAccountBindPref(String type){
		SharedPreferences pref = mContext.getSharedPreferences(
				UtilConstants.USER_ACCOUNT_PREF, 0);
		 String isBind = pref.getString(type,UtilConstants.USER_ACCOUNT_STATE_UNAVAIL);
		 // Only the exact value "1" counts as bound; a missing key reads as "0", which gives
		 // false.
		 return (isBind.equals(UtilConstants.USER_ACCOUNT_STATE_AVAIL)) ? true:false;
	}
}
