/*
 * Runs one share request against the server for the platform in ShareConstant.CURRENT_SHARE_TYPE.
 * share checks whether a usable code is stored for that type. If one is, it builds a signed GET
 * URL from the current Share and fetches it in a background ShareTask. If not, it opens the
 * authorization activity for a result. setHandler, setContext and setShare must be called before
 * share, because prepare, toAuthorize and the result handling use those fields directly. ShareTask
 * turns the JSON reply into ShareState messages on the handler; ShareReportTask applies the same
 * mapping to a handler passed to its constructor.
 */
package com.priletra.libs.share;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AShare implements IShare {
	private static final String Tag = "Share";
	
    /**
     * Receives ShareState codes from the tasks. It is read on the UI thread in onPreExecute and
     * onPostExecute.
     */
    private Handler mainHandler = null;

    /**
     * Launches the auth activity, is passed to Util.addLogInfo, shows toasts, and is finished once
     * the outcome of a share is final.
     */
    private Activity mContext = null;

    private Share mShare = null;
    
    /**
     * Signed request URL built by prepare and read by startTask, so prepare has to run before
     * startTask.
     */
    private StringBuffer mShareAPI = null;

    public void setHandler(Handler handler) {
        mainHandler = handler;
    }

    public void setContext(Activity context) {
        mContext = context;
    }

    public void setShare(Share share) {
        mShare = share;
    }

    /**
     * 授权过程
     */
    public boolean authorize() {
        boolean result = true;
        // The result depends only on what ShareTools.getCode returns for the current type; no
        // request is made here.
        if (validLocal()) {
        	Log.d(Tag, "不需要授权.....");
            result = true;
        } else {
        	Log.d(Tag, "需要授权.....");
            result = false;
        }

        return result;
    }

    /**
     * 分享过程
     */
    public void share() {
    	// The URL is rebuilt from the current Share on every share. Without a stored code, nothing
    	// is sent in this call.
    	if (authorize()) {
    		prepare();
    		Log.d(Tag, "正在分享.....");
            startTask();   		
    	} else {
            toAuthorize();
    	}
    }

    /**
     * 重新分享过程
     */
    public void reshare() {
        // Repeats the whole flow, including the authorization check, so a code stored by
        // AuthActivity in the meantime is picked up.
        share();
    }

    /**
     * 准备分享所需要的资源
     */
    public void prepare() {
    	StringBuffer shareApi = new StringBuffer();
    	// A fresh buffer on each call keeps repeated shares from appending a second URL onto the
    	// first.
    	mShareAPI = new StringBuffer();
    	shareApi.append("http://rc.shop.example/api/weibo_share?");
    	shareApi.append("content=");
    	// The Share setters already store these values URI-encoded, so "a b" given to setContent
    	// arrives here as "a%20b". shareSource is appended exactly as it was set.
    	shareApi.append(mShare.getContent());
    	shareApi.append("&url=");
    	shareApi.append(mShare.getUrl());
    	shareApi.append("&image_url=");
    	shareApi.append(mShare.getImageUrl());
    	shareApi.append("&template_style=");
    	shareApi.append(mShare.getTemplateStyle());
    	shareApi.append("&share_type="+mShare.getShareType());
    	shareApi.append("&title=");
    	shareApi.append(mShare.getTitle());
    	shareApi.append("&share_source="+ mShare.getShareSource());
    	shareApi.append(Util.addLogInfo(mContext));
    	// The whole query, including whatever Util.addLogInfo adds, goes to Util.createSignature,
    	// and only the string it returns is kept for the request.
    	String share_api = Util.createSignature(shareApi.toString());
    	mShareAPI.append(share_api);
    }

    /**
     * 开始做分享任务
     */
    public void startTask() {
    	// A new task is needed on each call because an AsyncTask instance can be executed only
    	// once.
    	ShareTask shareTask = new ShareTask();
    	shareTask.execute(mShareAPI.toString());
    }
    
    /**
     * 去往授权页面
     */
    public void toAuthorize() {
    	Log.d(Tag, "去往授权页面.....");
    	Intent authIntent = new Intent();
        authIntent.setAction(ShareConstant.ACTION_AUTH);
        // AuthActivity reads this extra with getIntExtra and default 0, and it closes straight
        // away for a type that has no login URL.
        authIntent.putExtra("type", ShareConstant.CURRENT_SHARE_TYPE);
        mContext.startActivityForResult(authIntent,
				ShareConstant.AUTH_REQUEST_CODE);  
    }

    private boolean validLocal() {
        boolean result = true;
        String code = ShareTools.getCode(mContext, ShareConstant.CURRENT_SHARE_TYPE);
        // Both an empty string and "0" count as not authorized. AuthActivity stores "0" after an
        // unrecognized reply and "1" after success, so success passes this check.
        if (code.equals("") || code.equals("0"))
            result = false;
        else
            result = true;

        return result;
    }
    
    /**
     * Inner class that reads and writes the outer instance's handler and activity.
     */
    class ShareTask extends AsyncTask<String, Integer, String> {

		public ShareTask() {
		}

		/**
		 * Replaces the outer object's handler and activity, so every later call on that object
		 * uses the new ones.
		 */
		public ShareTask(Handler handler, Activity act) {
			mainHandler = handler;
			mContext = act;
		}

		@Override
		protected String doInBackground(String... params) {
			Log.d(Tag, params[0]);
			// A null reply becomes an empty string, which onPostExecute treats as a failed share.
			JSONObject ret = Util.doGet(params[0]);
			return (ret != null) ? ret.toString() : "";
		}
		
		@Override  
        protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d(Tag, result);
			if (result.equals("")) {
				mainHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_FAILED);
				mContext.finish();
        	} else {
        		try {
        			JSONObject jsonObject = new JSONObject(result);
                	// FAILED is posted for a missing or empty msg, an unparsable body, or
                	// share_failed. share_success posts SUCCESS_POINT and share_success_no_point
                	// posts SUCCESS_NO_POINT; any other text posts UNKNOWN. The activity is
                	// finished after each of these.
                	if (jsonObject.has("msg")) {
                		String msg = jsonObject.getString("msg");
                		if (msg.equals("")) {
                			mainHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_FAILED);
                        	mContext.finish();
                		} else if (msg.equals("need_binding")) {
                			PhoneUtils.showBottomToast(mContext, "请先绑定");
                			toAuthorize();
                		} else if (msg.equals("need_refresh")) {
                			PhoneUtils.showBottomToast(mContext, "重新绑定");
                			toAuthorize();
                		} else {
                			if (msg.equals("share_success")) {
                				mainHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_SUCCESS_POINT);
            				} else if (msg.equals("share_success_no_point")) {
            					mainHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_SUCCESS_NO_POINT);
            				} else if (msg.equals("share_failed")) {
            					mainHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_FAILED);
            				} else {
            					mainHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_UNKNOWN);
            				}
                			mContext.finish();
                		} 
                	} else {
                		mainHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_FAILED);
                		mContext.finish();
                	}
				} catch (JSONException e) {
					e.printStackTrace();
					mainHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_FAILED);
                	mContext.finish();
				}
        	}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request, so SHARING always reaches the handler
			// before the outcome does.
			mainHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_SHARING);
			super.onPreExecute();
		}
	}
    
    /**
     * Applies the same reply mapping as ShareTask but posts to its own handler. It has no binding
     * branch, so need_binding or need_refresh ends as UNKNOWN, and it still finishes the outer
     * activity.
     */
    class ShareReportTask extends AsyncTask<String, Integer, String> {
    	
    	private Handler wxHandler = null;
    	
    	public ShareReportTask(Handler handler) {
    		wxHandler = handler;
    	}
		
		@Override
		protected String doInBackground(String... params) {
			Log.d(Tag, params[0]);
			JSONObject ret = Util.doGet(params[0]);
			return (ret != null) ? ret.toString() : "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d(Tag, result);
			if (result.equals("")) {
				wxHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_FAILED);
				mContext.finish();
        	} else {
        		try {
        			JSONObject jsonObject = new JSONObject(result);
                	if (jsonObject.has("msg")) {
                		String msg = jsonObject.getString("msg");
                		if (msg.equals("")) {
                			wxHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_FAILED);
                        	mContext.finish();
                		} else {
                			if (msg.equals("share_success")) {
                				wxHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_SUCCESS_POINT);
            				} else if (msg.equals("share_success_no_point")) {
            					wxHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_SUCCESS_NO_POINT);
            				} else if (msg.equals("share_failed")) {
            					wxHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_FAILED);
            				} else {
            					wxHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_UNKNOWN);
            				}
                			mContext.finish();
                		} 
                	} else {
                		wxHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_FAILED);
                		mContext.finish();
                	}
				} catch (JSONException e) {
					e.printStackTrace();
					wxHandler.sendEmptyMessage(ShareConstant.ShareState.SHARE_STATE_FAILED);
                	mContext.finish();
				} 
        	}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
    }
}
