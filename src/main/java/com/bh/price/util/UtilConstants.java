/*
 * Holds the preference file names, keys and default values that UserStateUtil and Utils read and
 * write, plus keys for cashback, search-text, settings and barcode preferences, and numeric
 * load-result codes. Most keys come paired with a _DEF or _DEFAULT constant that the getters pass
 * as the fallback. For several keys the getters also compare the stored value with that default,
 * which turns null, empty or default values into the default.
 */
package com.bh.price.util;

/**
 * Utilities中公共配置参数
 */
public final class UtilConstants
{
	
	/**
	 * Key inside USER_INFO_PREF; isLogin, getUserId and setLoginPreference all use it.
	 */
	public static final String USER_ID="user_id";
	//...user ID默认为0
	public static final String USER_ID_DEFAULT="0";
	public static final String USER_LEVEL="user_level";
	public static final String USER_LEVEL_DEFAULT="0";
	public static final String USER_NAME="user_name";
	public static final String USER_NAME_DEF="";
	public static final String USER_EMAIL="user_email";
	public static final String USER_EMAIL_DEF="";
	public static final String USER_PICTURE="user_picture";
	public static final String USER_PICTURE_DEF="";
	public static final String USER_PHONENUM="user_phone";
	public static final String USER_LOC_LAT = "user_lat";
	public static final String USER_LOC_LON = "user_lon";
	public static final String USER_ADDR = "user_addr";
	//...user address ID
	public static final String USER_ADDR_ID = "user_addr_id";
	public static final String USER_ADDR_ID_DEF="";
	public static final String USER_LOC_LAT_DEF = "";
	public static final String USER_LOC_LON_DEF = "";
	public static final String USER_ADDR_DEF ="";
	public static final String USER_DEV_MODE = "user_dev_mode";
	public static final String USER_DEV_MODE_DEF ="";
	public static final String USER_DEV_OS_VS = "user_dev_os_version";
	public static final String USER_DEV_OS_VS_DEF ="";
	public static final String USER_DEV_APP_VS = "user_dev_app_version";
	public static final String USER_DEV_APP_VS_DEF ="";
	/**
	 * File name shared by nearly all of UserStateUtil and by the receiver-string methods in Utils,
	 * so these keys, and any caller-supplied receiver ids, share one namespace.
	 */
	public static final String USER_INFO_PREF = "user_info_pref";
	/**
	 * A separate file that only the account-binding methods touch, so its keys never clash with
	 * the user-info keys.
	 */
	public static final String USER_ACCOUNT_PREF = "user_account";
	//...性别
	public static final String USER_GENDER="user_gender";
	public static final String USER_GENDER_DEF="";
	//...图片是否需要提示
	public static final String USER_IMG_TIPS="set_tip";
	//会话
	public static final String USER_SESSION_ID="user_session_id";
	/**
	 * getSessionId returns this "0" when nothing is stored, and addLogInfo sends it as is.
	 */
	public static final String USER_SESSION_ID_DEF="0";
	//session_id获取日期
	public static final String USER_SESSION_DATE="user_session_date";
	/**
	 * getSessionDate maps null, empty and this "0" back to "0".
	 */
	public static final String USER_SESSION_DATE_DEF="0";
	public static final String USER_TAG="user_tag";
	public static final String USER_TAG_DEF="";
	public static final String USER_VISITOR_ID="user_visitor_id";
	/**
	 * getVisitorId maps null, empty and "0" back to this value.
	 */
	public static final String USER_VISITOR_ID_DEF="0";
	/**
	 * Takes its value from com.bh.price.home.Constants.LanguageType, so changing that constant
	 * changes this one too.
	 */
	public static final String LOCAL_INFO_PREF=
		   com.bh.price.home.Constants.LanguageType.LANGUAGE_CN;
	public static final String LOCAL_COUNTRY_CODE = "local_country_code";
	public final static String COUNTRY_CODE_EN="en-US";
	public final static String COUNTRY_CODE_ZH="zh-CN";
	/**
	 * With this default, zh-CN is used when no country code has been stored.
	 */
	public static final String DEFAULT_COUNTRY_CODE = COUNTRY_CODE_ZH;
	public static final String LOCAL_FIRST_IN = "first_in";
	public static final boolean LOCAL_IS_FIRST = true;
	//折返信息
	public static final String CASHBACK_INFO="cashback_info";
	//...返利比例
	public static final String CASHBACK_RATE="priletra_cashback_rate";
	/**
	 * Kept as text, so Utils.getCashbackRate returns "70" as a String when nothing is stored, and
	 * callers must parse it.
	 */
	public static final String CASHBACK_RATE_DEF="70";
	//...上一次编辑搜索框没有提交的数据的文本保存
	public static final String EDITSTATE_PREF=
		com.bh.price.home.Constants.LanguageType.KEY_EDIT_STATE;
	public static final String LAST_EDIT_KEY="last_words";
	//设置信息（设置界面中的信息）
	public static final String SETTINGS_INFO="setting_info";
	//NOTE：设置界面里的节省模式的键
	public static final String SETTING_SAVE_MODE="setting_save_mode";
	public static final boolean SETTING_SAVE_MODE_DEF=true;
	//...条形码扫描之前的指南页面
	public static final String BARCODE_USE_PREF="barcode_pref";
	//...是否用户第一次进入条形码设置指南界面，
	public static final String BARCODE_IS_FIRST_USE="is_first";
	public static final boolean BARCODE_DEF_USE=true;
	
	/**
	 * 关联的账户
	 */
	public static final String ACCOUNT_QQ="qq";
	public static final String ACCOUNT_TAOBAO="taobao";
	public static final String ACCOUNT_SINA="sina";
	
	/**
	 * 第三方关联的帐户状态
	 */
	public static final String USER_ACCOUNT_STATE_AVAIL="1";
	public static final String USER_ACCOUNT_STATE_UNAVAIL="0";
	/**
	 * The current login flag defaults to true on read, while PRE_LOGIN_STATE defaults to false;
	 * refreshableCashback depends on that difference.
	 */
	public static final String NOW_LOGIN_STATE = "now_login_state";

	public static final String PRE_LOGIN_STATE = "pre_login_state";

	/**
	 * 加载结果的状态
	 */
	public interface State {
		int LOAD_SUCCESS = 1;
		int LOAD_FAILED     = 2;
		int NET_UNAVAILABLE = 3;
		int EMPTY_RESULTS   = 4;
		int UNRECOGNIZE = 5;
	}
}
