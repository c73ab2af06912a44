/*
 * Posts to the first execute argument off the main thread, ignoring the response and returning
 * null.
 */
package com.bh.price.browser;

import android.os.AsyncTask;

import com.bh.price.util.NetworkUtil;

public class NetworkAsyncTask extends AsyncTask<String, Integer, String> {

    @Override
    protected String doInBackground(String... params) {
        NetworkUtil.doPost(params[0]);
        return null;
    }

}
