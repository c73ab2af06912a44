/*
 * Posts to the URL given as the first execute argument on a background thread, then hands the
 * resulting JSON to the activity supplied at construction, if there is one.
 */
package com.bh.price.browser;

import android.os.AsyncTask;

import com.priletra.price.BaseActivity;
import com.bh.price.util.NetworkUtil;

import org.json.JSONObject;

public class BackgroundTask extends AsyncTask<String, Integer, JSONObject> {

    private BaseActivity mActivity = null;

    public BackgroundTask() {
        
    }
    
    public BackgroundTask(BaseActivity activity) {
        mActivity = activity;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject result = NetworkUtil.doPost(params[0]);
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // With the no-argument constructor there is no activity, so the result is dropped.
        if (mActivity != null) {
            mActivity.setBackgroundResult(result);
        }
        super.onPostExecute(result);
    }

}
