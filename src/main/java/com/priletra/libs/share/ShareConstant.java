/*
 * Collects the intent actions, request and result codes, platform type codes and state codes
 * exchanged between AShare, AuthActivity and their callers. CURRENT_SHARE_TYPE is shared mutable
 * state. AShare uses it to look up the stored code and to tell AuthActivity which platform to log
 * in to, and AuthActivity writes outcomes under it, so it must be set before share. BindingState
 * values travel back in the auth result and are also stored as strings, where "0" means not
 * authorized. ShareState values are the message codes posted to share handlers.
 */
package com.priletra.libs.share;

/**
 * @Description：分享配置文件
 * 
 * @Class：ShareConstant
 * 
 */

public final class ShareConstant {
	// ----- 微信分享的APPID ----- //
	public static  String SHARE_WX_APPID = "YOUR_WX_APP_ID";
	// ----- 微信分享的Title ----- //
	public static  String SHARE_WX_TITLE = "分享一个精品团购";
	// ----- 分享模块样式 ----- //
	public static final String SHARE_TEMPLATE_NORMAL = "normal";
	public static final String SHARE_TYPE_SKU = "sku";
	public static final String SHARE_TYPE_REFER = "refer";

	// ----- 授权请求码及返回码 ----- //
	public static final int AUTH_REQUEST_CODE = 0x0011;
	/**
	 * Used by AuthActivity as the result code, not as a request code.
	 */
	public static final int AUTH_RESPONSE_CODE = 0x0012;

	// ----- Intent代码 ----- //
	public static  String ACTION_AUTH = "com.priletra.action.auth";
	public static  String ACTION_SHARE = "com.priletra.action.share";
	public static String ACTION_START_WX_SHARE = "com.priletra.action.WX_SHARE";
	
	public static String ACTION_CONTACTS = "com.priletra.action.CONTACTS";
	
	// ----- 授权缓存名及回传状态名 ----- //
	public static final String AUTH_VALID_PREF = "auth_pref";
	/**
	 * Extra key for the BindingState result; writer and reader must both use this constant.
	 */
	public static final String AUTH_STATE_NAME = "suth_state";

	// ----- 授权类型码 ----- //
	public static final int SHARE_TO_WEIBO = 1;
	public static final int SHARE_TO_TENCENT_WEIBO = 2;
	public static final int SHARE_TO_QQZOON = 3;
	public static final int SHARE_TO_RENREN = 4;
	public static final int SHARE_TO_WX = 5;
	public static final int SHARE_TO_CONTACT = 6;
	public static final int SEND_MAIL_REQUEST_CODE = 19;
	public static final int SEND_MESG_REQUEST_CODE = 20;	
	public static final int SHARE_TO_MAIL = 7;
	public static final int SHARE_TO_WX_ZONE = 8;
	public static final int SHARE_TO_WX_FRIENDS = 9;
	/**
	 * Starts at 0, which matches no platform, so it must be assigned before authorization or
	 * share.
	 */
	public static int CURRENT_SHARE_TYPE = 0;

	// ----- 授权key ----- //
	public static final String AUTH_TENCENT_CODE = "tencent_code";
	public static final String AUTH_SINA_CODE = "sina_code";
	public static final String AUTH_RENREN_CODE = "renren_code";

	// ----- 绑定状态 ----- //
	/**
	 * @ClassName: BindingState
	 * @Description: 用于绑定状态
	 * 
	 */
	public interface BindingState {
		int BINDING_DEFAULT = 0;
		/**
		 * Stored as "1" after a successful binding, which counts as authorized in
		 * AShare.validLocal.
		 */
		int NEED_AUTHORIZE = 1;
		int BINDING_SUCCESS = 2;
		int BINDING_FAILED = 3;
		int BINDING_CANCEL = 4;
	}

	// ----- 第三方分享状态 ----- //
	/**
	 * @ClassName: ShareState
	 * @Description: 用于回传分享状态
	 * 
	 */
	public interface ShareState {
		/**
		 * SHARING is posted before the request; the other codes are posted once the reply is
		 * handled.
		 */
		int SHARE_STATE_SHARING = 0;
		int SHARE_STATE_SUCCESS_NO_POINT = 1;//分享成功,无积分
		int SHARE_STATE_FAILED = 2;//分享失败
		int SHARE_STATE_CANCEL = 3;//取消
		int SHARE_STATE_AUTH_DENIED = 4;
		int SHARE_STATE_UNKNOWN = 5;
		int SHARE_STATE_SUCCESS_POINT = 6;
	}
	
	// ----- 第三方分享来源 ----- //
	public interface ShareSourceType {
		 String TYPE_SINA = "tsina";
		 String TYPE_QQ = "qq";
		 String TYPE_QZONE = "qzone";
		 String TYPE_RENREN = "renren";
		 String TYPE_OTHER = "other";
	}

}
