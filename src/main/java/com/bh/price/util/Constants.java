/*
 * Collects string keys shared across the app: preference keys for vibration, sound, toast and
 * notification settings, identifiers for search history and search modes, and keys for
 * notification time settings. Only constants are declared, so a change here changes every stored
 * or passed key at once.
 */
package com.bh.price.util;

public class Constants {
	
	
	//=========================================================
	//Settings constants
	public static final String SETTINGS_VIBRATE_ENABLED = "SETTINGS_VIBRATE_ENABLED";
	/**
	 * Each settings key equals its own constant name, so stored entries read the same as the code
	 * that uses them.
	 */
	public static final String SETTINGS_SOUND_ENABLED = "SETTINGS_SOUND_ENABLED";
	public static final String SETTINGS_TOAST_ENABLED = "SETTINGS_TOAST_ENABLED";
	public static final String SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";
	//=========================================================
	// searchbox
    public static final String PRODUCT_SEARCH_HISTORY = "product_search_history";
    public static final String STORE_SEARCH_HISTORY = "store_search_history";
    public static final String PRODUCT_SEARCH = "product_search";
    public static final String TAOBAO_SEARCH = "taobao_search";
    public static final String STORE_SEARCH = "store_search";
    public static final String B2C_SEARCH="b2c_search";
    public static final String SEARCH_10="search10";
    //=====================================================
    //Notification time constant
    public static final String NOTIFICATION_CUSTOMIZE = "notification_customize";
    public static final String NOTIFICATION_TIME = "time";
    public static final String NOTIFICATION_START_TIME = "startTime";
    public static final String NOTIFICATION_END_TIME = "endTime";
}
