/*
 * Completes an OAuth login by requesting the callback URL caught in the bind WebView and reporting
 * the outcome through a Handler. auth() starts AuthTask, which shows a progress dialog and fetches
 * the URL in the background. On success it stores the returned user info, and in every case it
 * sends BindState.SUCCESS, FAILED or ERROR; the dialog is dismissed when the task ends.
 */
package com.priletra.price.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.priletra.price.R;
import com.priletra.price.account.AccountBind.BindState;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.UserStateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAuth {
	private static final String Tag = "AccountAuth";
	private Handler mHandler = null;
	private String mOuthUrl = "";
	private Context mContext = null;
	private ProgressDialog pd = null;

	public AccountAuth(Context context, Handler handler, String outhUrl) {
		mHandler = handler;
		mOuthUrl = outhUrl;
		mContext = context;
	}

	public void auth() {
		// An empty URL starts nothing, so no message reaches the handler.
		if (!mOuthUrl.equals("")) {
			AuthTask authTask = new AuthTask();
			authTask.execute(mOuthUrl);
		}
	}

	class AuthTask extends AsyncTask<String, Integer, Void> {
		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(mContext);
			pd.setMessage(mContext.getResources().getString(
					R.string.account_authing_msg));
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... input) {
			JSONObject results = NetworkUtil.doGet(input[0]);
			Log.d(Tag, String.valueOf(results));

			try {
				if (results != null && results.has("info")) {
					JSONObject info = results.getJSONObject("info");
					String status = info.getString("status");
					String userId = "";
					if (info.has("user_id")) {
						userId = info.getString("user_id");
					}

					// The result is a failure if status is not login_success or user_id is "0". A
					// missing user_id stays "" and passes this check.
					if (!status.equals("login_success")
							|| userId.equals("0")) {
						mHandler.sendEmptyMessage(BindState.FAILED);
						return null;
					}

					UserStateUtil.setLoginPreference(info);

					mHandler.sendEmptyMessage(BindState.SUCCESS);

				} else {
					// A null reply, or one without info, maps to ERROR. A JSONException, such as a
					// missing status, maps to ERROR too.
					mHandler.sendEmptyMessage(BindState.ERROR);
				}
			} catch (JSONException e) {
				mHandler.sendEmptyMessage(BindState.ERROR);
			}
			return null;
		}
	}
}
