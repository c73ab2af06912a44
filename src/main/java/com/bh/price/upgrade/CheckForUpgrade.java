/*
 * Asks the update service whether a newer build exists and, if so, shows a dialog that can start
 * the download. Callers set the handler, context and app info, then call startCheck. That method
 * runs the HTTP request on the calling thread and hands the dialog to the UI thread. Outcomes go
 * to the static handler as Consts codes. checkVersion stores the update URL, text and mandatory
 * flag in fields that the dialog and startDownload read later.
 */
package com.bh.price.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckForUpgrade {

	private final static String Tag ="CheckForUpgrade";
	/**
	 * This and the next three fields are filled from the last response; keys that are absent leave
	 * the earlier values in place.
	 */
	private String resultCode="";
	private String updateUrl="";
	private String updateContent="";
	private String isMandatory="";
	private String mAppName = "";
	private String mAppOs = "android";
	private String mAppCountry = "";
	private AlertDialog dialog=null;
	AlertDialog.Builder builder=null;
	private Activity mActivity = null;
	private static CheckForUpgrade mInstance = null;
	private AppDownloader mAppDownloader = null;
	
	/**
	 * Static, so it is shared by every instance; it must be set before startCheck, or posting to
	 * it fails.
	 */
	static Handler handler=null;

	public void setHandler(Handler upgradeHandler){
		handler = upgradeHandler;
	}
	
	//--设置App update信息
	public void setAppUpdateInfo(String appName) {
		mAppName = appName;
		mAppOs = "android";
		mAppCountry = "cn";
	}
	
	//--设置App update信息
	public void setAppUpdateInfo(String appName, String appOs) {
		mAppName = appName;
		mAppOs = appOs;
		mAppCountry = "cn";
	}
	
	//--设置App update信息
	public void setAppUpdateInfo(String appName, String appOs,
			String appCountry) {
		mAppName = appName;
		mAppOs = appOs;
		mAppCountry = appCountry;
	}

	/**
	 * The context must be an Activity, or the cast throws ClassCastException.
	 */
	public void setContext(Context context) {
		mActivity = (Activity) context;
		mAppDownloader = AppDownloader.getDownloader(mActivity);
	}
	
	public static synchronized CheckForUpgrade getInstance() {
		if (mInstance == null) {
			mInstance = new CheckForUpgrade();
		}
		return mInstance;
	}
	
	public void startCheck() {
		Log.d(Tag, "start checking");
		if (isUpgrade()) {
			handler.sendEmptyMessage(274);
			// startCheck may run off the main thread, so building the dialog is posted to the UI
			// thread.
			mActivity.runOnUiThread(new Runnable() {
				public void run() { showUpdateDialog(); }
			});
		}else {
			handler.sendEmptyMessage(Consts.UPGRADE_LATEST);
		}
	}
	
	private void showUpdateDialog() {
		String update_str="New version";
		String confirm_button_str="Upgrade";
		// "y" gives the mandatory title and no Cancel button; only "n" adds Cancel, so any other
		// value, empty included, shows the optional title without a way out.
		if(isMandatory.equals("y")){
			update_str="You must upgrade";
			confirm_button_str="Known";
		}
		if(builder!=null) builder=null;
		
		builder= new AlertDialog.Builder(mActivity);
		builder.setMessage(updateContent);
		builder.setTitle(update_str);
		
		builder.setPositiveButton(confirm_button_str,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(Consts.DOWNLOAD_START);
				dialog.dismiss();
				startDownload();
			}
		});
		
		if(isMandatory.equals("n")){
			builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					handler.sendEmptyMessage(Consts.UPGRADE_CANCEL);
				}
			});
		}
		
		// Dismisses an earlier dialog before replacing it, so repeated checks do not stack
		// dialogs.
		if(dialog!=null&&dialog.isShowing()){
			try{
				dialog.dismiss();
				dialog=null;
			}catch(Exception e){
				e.printStackTrace();
			}	
		}
		dialog=builder.create();
		// The back key cannot close it, so without Cancel the download button is the only exit.
		dialog.setCancelable(false);
		dialog.show(); 
	}
	
	private void startDownload() {
		mAppDownloader.start(updateUrl);
	}
	
	private boolean isUpgrade(){
		Log.d(Tag, "check new version");
		if (!UpgradeUtils.isNetworkAvailable(mActivity))
			return false;
		return checkVersion();
	}
	
	/**
	 * Builds the query from app info, version code and user fields, signs it, and returns true
	 * only for result_code "1". If result_code is missing, JSONException is caught and resultCode
	 * keeps its previous value.
	 */
	private boolean checkVersion(){
		
		StringBuffer apiUrl = new StringBuffer();
		apiUrl.append("http://api.price-service.example/api/app_update?");
		apiUrl.append("app_name="+mAppName);
		apiUrl.append("&os="+mAppOs);
		apiUrl.append("&app_country="+mAppCountry);
		apiUrl.append("&vc=");
		apiUrl.append(UpgradeUtils.getVersionCode(mActivity));
		apiUrl.append(UpgradeUtils.addLogInfo(mActivity));	

		String upgradeUrl = UpgradeUtils.createSignature(apiUrl.toString());
		Log.d(Tag, "upgrade_api:"+upgradeUrl);
		
		JSONObject jsonObject=UpgradeUtils.doGet(upgradeUrl);
		if(jsonObject!=null){
			try {
				resultCode=jsonObject.getString("result_code");
				if(jsonObject.has("update_url")){
					updateUrl=jsonObject.getString("update_url");
				} 
				if(jsonObject.has("update_content")){
					updateContent=jsonObject.getString("update_content");
				}
				if(jsonObject.has("is_mandatory")){
					isMandatory=jsonObject.getString("is_mandatory");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObject!=null&&resultCode.equals("1");
	}
	
}
