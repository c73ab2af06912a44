/*
 * Gathers intent keys, action strings, search type names and localized message strings used across
 * the app. Many values are read from the application's Resources once, when each class is first
 * loaded, so the BaseApplication instance must exist before any of them is touched. Each nested
 * class loads separately, so its resource strings are fetched the first time one of its fields is
 * read. Those strings use the locale that was active at that moment and keep that text for the
 * life of the process.
 */
package com.bh.price.home;

import android.content.Context;
import android.content.res.Resources;

import com.priletra.price.BaseApplication;
import com.priletra.price.R;

public class Constants {
	
	/**
	 * Taken from BaseApplication while the class initializes; every resource-backed constant below
	 * depends on it.
	 */
	private static Context mContext = BaseApplication.getInstance();
	private static Resources mRes = mContext.getResources();
	
	public static final String BASE_CACHE_PATH = "priceoz";
	
	public static final String RECENT_PRODUCT_PREF = "recent_product_pref";

	public static final String RECENT_PRODUCT_PREF_LIST = "rpp_list";
	
	/**
	 * Intent extra key that SearchController reads to choose the result view; its values are the
	 * SearchType strings.
	 */
	public static final String SEARCH_INTENT_TYPE = "type";
	
	/**
	 * The running app's package name rather than a literal, so it follows whatever package the app
	 * is built under.
	 */
	public static final String PRILETRA_CATEGORY = mContext.getPackageName();
	
	public static final String PRILETRA_ACTION_MAIN = "com.priletra.price.action.MAIN";
	
	public static final String PRILETRA_ACTION_HELP = "com.priletra.price.action.HELP";
	
	public static final String PRILETRA_ACTION_INCOME = "com.priletra.price.action.INCOME";

	public static final String PRILETRA_ACTION_ORDER = "com.priletra.price.action.ORDER";
	
	public static final String PRILETRA_ACTION_ORDER_DETAIL = "com.priletra.price.action.ORDER_DETAIL";
	
	public static final String PRILETRA_ACTION_DETAIL = "com.priletra.price.action.DETAIL";
	
	/**
	 * These fields are package-private, so only code in com.bh.price.home can read them.
	 */
	public static class API {
		
		
		static final String API_HEAD = mRes.getString(R.string.api_head);
        
		static final String COMPANY_NET = mRes.getString(R.string.company_net);

		
		
	}
	
	/**
	 * Both values come from string resources, so they change with the locale active when this
	 * class loads.
	 */
	public static class LanguageType {

		public static final String LANGUAGE_CN = mRes.getString(R.string.pref_dir);

		public static final String KEY_EDIT_STATE = mRes.getString(R.string.edit_words);

	}
	
	/**
	 * Values for the SEARCH_INTENT_TYPE extra. SearchController compares them with equals and
	 * treats any other value as a keyword search.
	 */
	public static class SearchType {

		public static final String SEARCH_OF_KEY = "keywords";

		public static final String SEARCH_OF_SCAN ="scan";

		public static final String SEARCH_OF_SNAP = "snap";

		public static final String SEARCH_OF_SAY = "say";
	}
	
	/**
	 * Every string here is resolved when StringConst first loads; a later locale change does not
	 * update them.
	 */
	public static class StringConst {

		public static final String ERROR_URL = mRes.getString(R.string.state_url_error);

		public static final String ErrorBarcodeString = mRes.getString(R.string.state_error_barcode);

		public static final String UNKNOWN_BARCODE = mRes.getString(R.string.found_unknow_gtin);

		public static final String COMPARE_SACN_SUCCESS = mRes.getString(R.string.compare_scan_success);

		public static final String POINT = mRes.getString(R.string.point);

		public static final String COMPARE_SCAN_ALREADY = mRes.getString(R.string.compare_scan_already);

		public static final String COMPARE_SCAN_LIMIT = mRes.getString(R.string.compare_scan_limit);

		public static final String MONEY_SYMBLE = mRes.getString(R.string.money_symble);

		public static final String LOADING = mRes.getString(R.string.priceOz_loading_info);
		
		public static final String ADDING_COLLECT = mRes.getString(R.string.adding_collect);
		
		public static final String DELETING_COLLECT = mRes.getString(R.string.deleting_collect);

		/**
		 * Reads the same resource as DOUBLE below, so both hold the same text.
		 */
		public static final String DOUBLE_RATING = mRes.getString(R.string.double_string);
		
		public static final String COLLECT_FAILED = mRes.getString(R.string.collect_failed);
		
		public static final String DELETE_FAILED = mRes.getString(R.string.delete_failed);

		public static final String HAS_DELETED = mRes.getString(R.string.has_deleted);
		
		public static final String NETWORK_UNAVAILABLE = mRes.getString(R.string.state_network_unval);

		public static final String APP_UPGRADE_NAME = mRes.getString(R.string.app_upgrade_name);

		public static final String APP_UPGRADE_OS = mRes.getString(R.string.app_upgrade_os);

		public static final String APP_UPGRADE_COUNTRY = mRes.getString(R.string.app_upgrade_country);

		public static final String APP_LATEST = mRes.getString(R.string.app_latest);
		
		public static final String NO_NAME = mRes.getString(R.string.no_name);

		public static final String SELLER_LOCATION = mRes.getString(R.string.seller_location);

		public static final String UNKNOW = mRes.getString(R.string.unknow);

		public static final String HIGH_OPINION_RATE = mRes.getString(R.string.high_opinion_rate);

		public static final String COLLECTED = mRes.getString(R.string.collected);

		public static final String COLLECTION = mRes.getString(R.string.collection);

		public static final String LOGIN_FIRST = mRes.getString(R.string.login_first);

		public static final String DELETE_COLLECTION_FAILED = mRes.getString(R.string.delete_collection_failed);

		public static final String COLLECTED_FAIL = mRes.getString(R.string.collected_fail);

		public static final String LOGIN_BENEFIT_PROMPT = mRes.getString(R.string.login_benefit_prompt);

		public static final String WARNING = mRes.getString(R.string.warning);

		public static final String LOGIN = mRes.getString(R.string.login);

		public static final String JUMP = mRes.getString(R.string.jump);

		public static final String ITEM = mRes.getString(R.string.item);

		/**
		 * Reads the same resource as ADDING_COLLECT, so both hold the same text;
		 * DELETING_COLLECTION likewise matches DELETING_COLLECT.
		 */
		public static final String ADDING_COLLECTION = mRes.getString(R.string.adding_collect);

		public static final String DELETING_COLLECTION = mRes.getString(R.string.deleting_collect);

		public static final String COLLECTED_SUCCESS = mRes.getString(R.string.add_commodity_success);

		public static final String ALREADY_DELETE_COLLECTION = mRes.getString(R.string.commodity_already_collected);

		public static final String ALL = mRes.getString(R.string.all);

		public static final String ALL_BACK = mRes.getString(R.string.all_back);

		public static final String DOUBLE = mRes.getString(R.string.double_string);

		public static final String HIGHTEST = mRes.getString(R.string.hightest);

		public static final String HIGHTEST_BACK = mRes.getString(R.string.hightest_back);

		public static final String LOGIN_ING = mRes.getString(R.string.login_message_ing);

		public static final String LOGIN_SUCCESS = mRes.getString(R.string.login_success);
	}
	
	/**
	 * Package-private key and value strings, readable only within com.bh.price.home.
	 */
	public static class SEARCH {
		static final String KEY = "query";
		static final String TYPE = "type";
		static final String TYPE_KEY_WORD = "keyword";
		static final String TYPE_CATEGORY = "category";
	}
	
	/**
	 * 拍照Snap上传的图片格式的参数
	 */
	/** 压缩的宽 */
	public static final int SNAP_WIDTH = 300;
	/** 压缩的高 */
	public static final int SNAP_HEIGHT = 300;
	/** 压缩的质量 */
	public static final int SNAP_COMPRESS = 85;
}
