/*
 * Static helpers for the upgrade flow: a connectivity check, the version code, user and device
 * query fields, request signing, a JSON GET and the choice of download directory. checkVersion
 * chains addLogInfo, createSignature and doGet. createSignature appends app_key, timestamp and an
 * MD5 sign computed over the sorted parameters. getDownloadDirPath picks where AppDownloader
 * writes.
 */
package com.bh.price.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.bh.price.util.VersionUtil;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UpgradeUtils {

	/**
	 * Any exception, including a missing connectivity service, counts as no network.
	 */
	public static boolean isNetworkAvailable(Context mContext){
		ConnectivityManager connectivity = null;
		try {
			connectivity = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netWorkInfo = connectivity.getActiveNetworkInfo();
			if (netWorkInfo != null && netWorkInfo.isAvailable()){
				return true;
			}else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Stays -1 when the package info can't be read, and that value is still sent as vc.
	 */
	public static int getVersionCode(Context mContext) {
		int versionCode = -1;
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * Values are appended as they are, without URL encoding.
	 */
	public static String addLogInfo(Context mContext) {
		StringBuffer sb = new StringBuffer();
		/* 请求类型, a 表示 android */
		sb.append("&v=a");
		/* 用户id，若未登录，为0 */
		sb.append("&user_id=" + getUserId(mContext));
		/*
		 * 用户的session id，获取不到时为0
		 */
		sb.append("&session_id=" + getSessionId(mContext));
		/*
		 * 游客id，获取不到时为0
		 */
		sb.append("&visitor_id=" + getVisitorId(mContext));
		/*
		 * 手机IMEI号(IMEI是 International Mobile Equipment Identity （国际移动设备身份码） , 唯一识别移动设备的码值。
		 */
		sb.append("&device_imei=" + getDeviceIMEI(mContext));

		return sb.toString();
	}
	
	/**
	 * 获取登录用户的ID, 参数Key:user_id; 如果获取不到, 以及用户没有登录, 固定返回字符型的0;
	 */
	public static String getUserId(Context mContext) {
		String user_id = "0";
		SharedPreferences settings = mContext.getSharedPreferences("user_info_pref", 0);
		user_id = settings.getString("user_id", "0");
		// An empty or "0" stored id both come back as "0".
		if (user_id != null && !user_id.equals("") && !user_id.equals("0")) {
			return user_id;
		}
		return "0";
	}
	
	/**
	 * 获取用户的Session ID, 参数Key:user_session_id
	 * 获取不到的时候,固定返回字符型的0;
	 */
	public static String getSessionId(Context mContext) {
		String session_id = "0";
		SharedPreferences settings = mContext.getSharedPreferences("user_info_pref", 0);
		// Unlike the user and visitor ids, an empty stored session id is passed through unchanged.
		session_id = settings.getString("user_session_id", "0");
		return session_id;
	}
	
	/**
	 * 获取Visitor的ID, 参数Key:user_visitor_id;
	 * 如果获取不到,则返回字符型的0;
	 */
	public static String getVisitorId(Context mContext) {
		String visitor_id = "0"; 
		SharedPreferences settings = mContext.getSharedPreferences("user_info_pref", 0);
		visitor_id = settings.getString("user_visitor_id", "0");
		if (visitor_id != null && !visitor_id.equals("") && !visitor_id.equals("0")) {
			return visitor_id;
		} else {
			return "0";
		}
	}
	
	
	/**
	 * 获取手机的IMEI号
	 */
	public static String getDeviceIMEI(Context mContext) {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		return imei;
	}
	
	/**
	 * 构造签名
	 */
	public static String createSignature(String param){
		//APP_KEY:分配给应用的AppKey
		String app_key="YOUR_APP_KEY";
		//秘钥
		String app_secret="YOUR_APP_SECRET";
		// Date.getTime counts from the epoch in UTC, so this property does not change the
		// timestamp.
		System.setProperty("user.timezone","GMT +08");  
		Date date=new Date();
		//当前时间戳单位(秒)
		String timestamp = String.valueOf(date.getTime()).substring(0,10);
		//reqest的map参数
		boolean hasQuery = false;
	    HashMap<String,String> params=new HashMap<String,String>();
	    // Captures everything after the first '?', e.g. "a?x=1&y" gives x→"1" and y→""; a pair
	    // such as "k=a=b" splits into three parts and is dropped.
	    String regx ="\\?(.*?)$";
	    Pattern p = Pattern.compile(regx);  
        Matcher matcher = p.matcher(param);
        if(matcher.find()){
        	hasQuery = true;
        	String query = matcher.group(1);
        	String[] pairs = query.split("&");
        	for(int i=0;i<pairs.length;i++){
        		String[] pair = pairs[i].split("=");
        		if(pair.length==2){
        			// A repeated key keeps its last value.
        			params.put(pair[0], pair[1]);
        		}else if(pair.length==1){
        			params.put(pair[0], "");
        		}
        	}
        }
        //将时间戳放入请求参数
        params.put("timestamp", timestamp);
		//将APP_KEY放入请求参数
	    params.put("app_key", app_key);
	    //除去sign外，其他参数排序后内容
	    StringBuilder sb=new StringBuilder();
	    // The hashed string is "app_secret", then the secret, then key and value for each
	    // parameter in key order with no separators, e.g. {b=2, a=1} appends "a1b2".
	    sb.append("app_secret"+app_secret);
	    Set<String> set=params.keySet();
	    Object[] keys=set.toArray();
	    // The keys are Strings, so Arrays.sort orders them by their natural String order.
	    Arrays.sort(keys);
		for(Object key:keys){
			sb.append(key+ "" + params.get(key));
		}
		//获取的签名
		String sign=null;
		try{
			//MD5加密
			MessageDigest md=MessageDigest.getInstance("MD5");
			// URLEncoder turns spaces into '+' and a literal '+' into %2B, so the next steps leave
			// '~' literal, make spaces %20 and '*' %2A, and turn an encoded '%' (%25) back into
			// '%'.
			String decodeString=URLEncoder.encode(sb.toString(),"UTF-8");
			if(decodeString.contains("%7E")){
				decodeString=decodeString.replaceAll("%7E","~");
			}
			if(decodeString.contains("+")){
				decodeString=decodeString.replaceAll("\\+","%20");
			}
			if(decodeString.contains("*")){
				decodeString=decodeString.replaceAll("\\*","%2A");
			}
			if(decodeString.contains("%25")){
				decodeString=decodeString.replaceAll("%25","%");
			}
			// After encoding, the string is pure ASCII, so the default charset of getBytes does
			// not affect the digest.
			sign=byteTohex(md.digest(decodeString.getBytes()));
		}catch(Exception e){
		    throw new RuntimeException(e);
		} 
		// Appends with '&' when the URL already had a query and with '?' otherwise; the signature
		// also covers app_key and timestamp.
		return hasQuery?param+"&app_key="+app_key+"&timestamp="+timestamp+"&sign="+sign:param+"?app_key="+app_key+"&timestamp="+timestamp+"&sign="+sign;
	}
	
	/**
	 * Two lowercase hex digits per byte; & 0xff maps negative bytes into 0–255, e.g. -1 gives "ff"
	 * and 10 gives "0a".
	 */
	public static String byteTohex(byte[] b){
		StringBuffer sb=new StringBuffer();
		for(int n=0;n<b.length;n++){
		        String stmp=Integer.toHexString(b[n] & 0xff);
		        if(stmp.length()==1){
		                sb.append("0" + stmp);
		        }else{
		                sb.append(stmp);
		        }
		}
		return sb.toString();
	}
	
	
	/**
	 * Read timeout is 30 s and connect timeout 60 s. Any network or parse failure returns null,
	 * and the status code is not checked, so any body that parses as JSON is returned.
	 */
	public static JSONObject doGet(String url) {
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setIntParameter(
					HttpConnectionParams.SO_TIMEOUT, 30000);
			httpClient.getParams().setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, 60000);

			HttpGet request = new HttpGet(url);
			request.setHeader("User-Agent", "priletra/shop/client/android/"+ VersionUtil.getVersionName() + "/"+ Build.VERSION.RELEASE);
			try {
				HttpResponse httpResponse = httpClient.execute(request);
				String backData = EntityUtils.toString(httpResponse.getEntity());
				return new JSONObject(backData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Uses the external storage root when it is mounted, otherwise the app's cache directory.
	 */
	public static String getDownloadDirPath(Context context) {
		String downloadPath = null;
		if (isExternalStorageAvailable()) {
			downloadPath = Environment.getExternalStorageDirectory().getPath();
		} else {
			downloadPath = context.getCacheDir().getPath();
		}
		return downloadPath;
	}
	
	public static boolean isExternalStorageAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}
