/*
 * Holds fixed values for the account screens: the agreement page and password-reset addresses,
 * authorization addresses for three external sign-in services paired with the callback prefixes
 * those services redirect to, Android resource ids for the progress and bind dialogs, and key
 * names and codes for passing an account update along. All members are public static finals read
 * directly, with no methods.
 */
package com.bh.price.util;

import com.priletra.price.R;

public class AccountConst {

	
	public static final String AGREEMENT_URL="file:///android_asset/registration_agreement.html";
	
	public static final String RESET_PASSWORD="http://m.shop.example/forgot?v=t";
	
	/*termult bind url*/
	public static final String SINA_BIND_URL="https://api.t.sina.com.cn/oauth2/authorize?client_id=YOUR_SINA_CLIENT_ID&redirect_uri=http%3A%2F%2Fapi.shop.example%2Fauto%2Ftsina_code&response_type=code&display=mobile";
	/**
	 * Each bind address requests an authorization code, and its redirect target, once URL-decoded,
	 * matches the callback prefix of the same service below, so the redirect can be recognised by
	 * that prefix.
	 */
	public static final String QQ_BIND_URL="https://graph.qq.com/oauth2.0/authorize?client_id=YOUR_QQ_CLIENT_ID&redirect_uri=http%3A%2F%2Fapi.shop.example%2Fauto%2Fqq_code&response_type=code&scope=get_user_info,add_topic,add_one_blog,add_album,upload_pic,list_album,add_share,check_page_fans,do_like,get_tenpay_address,get_info,get_other_info,get_fanslist,get_idolist,add_idol&state=shop&display=mobile";
	public static final String TAOBAO_BIND_URL="https://oauth.taobao.com/authorize?view=wap&response_type=code&state=a&client_id=YOUR_TAOBAO_CLIENT_ID&redirect_uri=http://api.shop.example/api/auto/taobao_oauth2";
	
	/**
	 * Each prefix ends with 'code=', so the authorization code is whatever text follows the prefix
	 * in the redirected address.
	 */
	public static final String SINA_OUTH_URL_PREFIX="http://api.shop.example/auto/tsina_code?code=";
	public static final String QQ_OUTH_URL_PREFIX="http://api.shop.example/auto/qq_code?code=";
	public static final String TAOBAO_OUTH_URL_PREFIX ="http://api.shop.example/api/auto/taobao_oauth2?code=";
	
	
	//dialog layout id
	public static final int DIALOG_MESSAGE=R.id.priceoz_dialog_message;
	public static final int DIALOG_PROGRESS_LAYOUT=R.layout.priceoz_dialog;
	public static final int DIALOG_PROGRESS_THEME=R.style.progressDialogTheme;
	
	//bind
	public static final int BIND_DIALOG_LAYOUT_ID=R.layout.bind_dialog_layout;
	public static final int BIND_DIALOG_THEME_ID=R.style.bindDialogTheme;
	public static final int BIND_DIALOG_VIEW_ID=R.id.account_bind_webview;
	public static final int BIND_DIALOG_LOAD_INFO_ID=R.id.account_bind_load_increase;
	public static final int BIND_DIALOG_LOADING_LAYOUT_ID=R.id.account_loading_info_layout;
	public static final int BIND_DIALOG_AUTH_MSG=R.string.account_authing_msg;
	
	/**
	 * Key names and two int codes, 1 for a name update and 0 for the default case, for marking
	 * what kind of account update is passed along.
	 */
	public static final String ACCOUNT_UPDATE="account_update";
	public static final String ACCOUNT_UPDATE_VALUE="account_value";
	public static final int UPDATE_NAME=1;
	public static final int UPDATE_DEFAULT=0;
	
	
}
