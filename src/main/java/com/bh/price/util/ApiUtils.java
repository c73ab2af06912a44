/*
 * Builds the request addresses for the server API. Most methods append a fixed path to the host
 * read from the string resource api_head, ending in '?' so callers can append query parameters.
 * getSearch10Api starts from the api_head_test resource instead, and getProdResult, getProdInfo
 * and getImageSearch return fixed addresses. The resources are fetched once, when the class is
 * first loaded, through the application singleton, which must already exist by then.
 */
package com.bh.price.util;

import android.app.Application;
import android.content.res.Resources;

import com.priletra.price.BaseApplication;
import com.priletra.price.R;

public class ApiUtils {
	
	/**
	 * Resolved during class initialisation; if the application instance is null at that moment,
	 * the resource lookup below throws and the class fails to initialise.
	 */
	private static Application mApplication=BaseApplication.getInstance();
	
	private static Resources res=mApplication.getResources();
	
	/**
	 * Read from resources on every call, so most builders below start from this value.
	 */
	public static String getApiHeader(){
		return res.getString(R.string.api_head);
	}
	
	public static String getApiHeaderTest(){
		return res.getString(R.string.api_head_test);
	}
	
	public static String getLoadApi(){
		StringBuilder url=new StringBuilder();
		
		url.append(getApiHeader()).append("/api/load?");
		
		return url.toString();
	}
	
	public static String getSearchApi(){
		StringBuilder url=new StringBuilder();
		
		url.append(getApiHeader()).append("/api/search?");
		
		return url.toString();
	}
	
	public static String getTSearchApi(){
		StringBuilder url=new StringBuilder();
		
		url.append(getApiHeader()).append("/api/tsearch?");
		
		return url.toString();
	}
	
	/**
	 * The only builder that starts from the api_head_test host rather than api_head.
	 */
	public static String getSearch10Api(){
		StringBuilder url=new StringBuilder();
		url.append(getApiHeaderTest()).append("/api/search10?");
		return url.toString();
	}
	
	public static String getProdRegister(){
		StringBuilder url=new StringBuilder();
		
		url.append(getApiHeader()).append("/api/prod_register?");
		
		return url.toString();
	}
	
	public static String getProdSeachProgress(){
		StringBuilder url=new StringBuilder();
		
		url.append(getApiHeader()).append("/api/prod_search_progress?");
		
		return url.toString();
	}
	
	/**
	 * Fixed host, not taken from resources, so it does not follow a change to api_head.
	 */
	public static String getProdResult(){
		
		return "http://rc.shop.example/api/prod_results?";
		
	}
	
	public static String getProdInfo(){
		
		return "http://rc.shop.example/api/prod_info?";
	}
	
	public static String getAddPoint(){
		StringBuilder url=new StringBuilder();
		url.append(getApiHeader()).append("/api/add_point?");
		return url.toString();
	}
	
	public static String getEanLoad(){
		StringBuilder url=new StringBuilder();
		url.append(getApiHeader()).append("/api/ean_load?");
		return url.toString();
	}
	
	public static String getImageSearch(){
		// Unlike the other addresses this one has no trailing '?'.
		return "http://rc.shop.example/api/image_search";
	}
	
	public static String getCompareHistory(){
		StringBuilder url=new StringBuilder();
		// Already carries the query parameter type=compare, so further parameters must be joined
		// with '&' rather than appended straight after.
		url.append(getApiHeader()).append("/api/user/get_log?type=compare");
		return url.toString();
	}
	
	public static String getVisitorId(){
		StringBuilder url=new StringBuilder();
		
		url.append(getApiHeader()).append("/api/get_visitor_id?");
		
		return url.toString();
	}
	
	public static String getSettionId(){
		StringBuilder url=new StringBuilder();
		
		url.append(getApiHeader()).append("/api/get_session_id?");
		
		return url.toString();
	}
	
	public static String getUrl3(){
		StringBuilder url=new StringBuilder();
		// This path sits at the host root rather than under /api like the others.
		url.append(getApiHeader()).append("/url3?");
		return url.toString();
	}
	
	public static String getLoginApi(){
		StringBuilder url =new StringBuilder();
		url.append(getApiHeader()).append("/api/login?");
		return url.toString();
	}
	
	public static String getAccountRebate(){
		StringBuilder url=new StringBuilder();
		url.append(getApiHeader()).append("/api/user/rebate?");
		return url.toString();
	}
	
	public static String getUpdateUserNameApi(){
		StringBuilder url=new StringBuilder();
		url.append(getApiHeader()).append("/api/user/fix_user_name?");
		return url.toString();
	}
	
	public static String getSinupApi(){
		StringBuilder url=new StringBuilder();
		url.append(getApiHeader()).append("/api/signup?");
		return url.toString();
	}
	
}
