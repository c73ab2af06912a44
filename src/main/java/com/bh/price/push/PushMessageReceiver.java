/*
 * Handles JPush broadcasts by action. Registration, custom-message and rich-push callbacks are
 * only logged; for a received notification, the "url" field of its extras JSON is stored under its
 * notification id, and an opened notification looks that string up again to choose which screen to
 * launch. The two actions therefore rely on Utils keeping the stored string between the receive
 * and the open.
 */
package com.bh.price.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.bh.price.home.Constants;
import com.bh.price.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends BroadcastReceiver {
	private static final String TAG = "PushMessageReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "onReceive - " + intent.getAction() + ", extras: "
				+ printBundle(bundle));

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收Registration Id : " + regId);

		} else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收UnRegistration Id : " + regId);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
						.getAction())) {
			Log.d(TAG, "接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
						.getAction())) {
			Log.d(TAG, "接收到推送下来的通知");
			int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			// If the extras are not JSON or lack "url", the empty string is stored, which later
			// falls through to the main screen.
			String receiverString = "";
			try {
				JSONObject jsonObject = new JSONObject(extras);
				receiverString = jsonObject.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Utils.setReceiverString(String.valueOf(notificationId), receiverString);
			Log.d(TAG, "接收到推送下来的通知的ID: " + notificationId);

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
						.getAction())) {
			Log.d(TAG, "用户点击打开了通知");
			int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			
			// Branches are tested in order and the first match wins: a string containing both
			// "sku=" and "store_id=" skips the help branch, which requires no "sku=", and opens
			// DETAIL; "taobaoke_realtime" is checked before "taobaoke_priletra"; a null lookup or
			// a string matching no rule opens MAIN.
			String receiverString = Utils.getReceiverString(String.valueOf(notificationId));
			
			Intent mIntent = null;
			if(null != receiverString){
				if( receiverString.contains( "http://m.priletra.com/" )
						&& !receiverString.contains( "sku=" )){ // priletraHelp
					mIntent = new Intent( "com.priletra.price.action.HELP" );
					mIntent.putExtra("url", receiverString );
				} else if( receiverString.contains( "sku=" ) 
						&& receiverString.contains( "store_id=" )){ // item detail 
					mIntent = new Intent( "com.priletra.price.action.DETAIL" );
					mIntent.putExtra("api_url", receiverString);
				} else if( receiverString.contains( "taobaoke_realtime" )){ // Realtime order 
					mIntent = new Intent( "com.priletra.price.action.ORDER" );
					mIntent.putExtra( "type", "taobaoke_realtime" );
				} else if( receiverString.contains( "taobaoke_priletra" )){ // taobaoke order
					mIntent = new Intent( "com.priletra.price.action.ORDER" );
					mIntent.putExtra( "type", "taobaoke" );
				} else if( receiverString.contains( "b2c_pending_orde" )
						|| receiverString.contains( "b2c_approved_order" )){ // b2c order
					mIntent = new Intent( "com.priletra.price.action.ORDER" );
					mIntent.putExtra( "type", "b2c" );
				} else if( receiverString.contains( "order_captured" )){ // income
					mIntent = new Intent( "com.priletra.price.action.INCOME" );
				} else if( receiverString.contains( "single_order" )
						&& receiverString.contains( "order_id=" )){ // order detail 
					mIntent = new Intent( "com.priletra.price.action.ORDER_DETAIL" );
					mIntent.putExtra( "order_api", receiverString );
				} else {
					mIntent = new Intent( "com.priletra.price.action.MAIN" );
				}
			}else {
				mIntent = new Intent( "com.priletra.price.action.MAIN" );
			}
			// A receiver is not an Activity context, so FLAG_ACTIVITY_NEW_TASK is needed to start
			// the activity; the added category must also appear in the target's intent filter for
			// the action to resolve.
			mIntent.addCategory( Constants.PRILETRA_CATEGORY );
			mIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			context.startActivity( mIntent );
			
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		// The notification id is stored as an int extra, so it is read with getInt; every other
		// key is read as a String.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
}
