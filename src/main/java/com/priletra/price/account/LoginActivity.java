/*
 * Signs a user in, either with name and password or by handing off to AccountBind for the
 * third-party and reset-password flows. Password login validates the fields and sends a signed
 * request on a BackgroundTask behind a progress dialog. The JSON reply arrives in
 * setBackgroundResult, which stores an active user through UserStateUtil, refreshes the cashback
 * rate and closes the screen. AccountBind reports back through mainHandler.
 */
package com.priletra.price.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;
import com.priletra.price.account.AccountBind.BindState;
import com.bh.price.browser.BackgroundTask;
import com.bh.price.home.Constants;
import com.bh.price.log.DebugLog;
import com.bh.price.util.ApiUtils;
import com.bh.price.util.CustomToast;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.UserStateUtil;
import com.bh.price.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private static final String Tag = "LoginActivity";
	private ProgressDialog mLoadingDialog = null;
	private static final int DIALOG_LOGIN = 1;
	private AccountBind mAccountBinder = null;
	private EditText mAccountNameEdit = null;
	private EditText mAccountPassEdit = null;
	/**
	 * Copied from the edit boxes by validAccount; submitLogin reads these copies, so it must run
	 * after a successful validAccount.
	 */
	private String mAccountName = "";
	private String mAccountPass = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The binder gets mainHandler here, before any click can call startBind.
		mAccountBinder = AccountBind.init(this);
		mAccountBinder.setHandler(mainHandler);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initViews();
	}

	private void initViews() {
		findViewById(R.id.back).setOnClickListener(this);
		mAccountNameEdit = (EditText) findViewById(R.id.etloginemail);
		mAccountPassEdit = (EditText) findViewById(R.id.etloginpassword);
		findViewById(R.id.btlogin).setOnClickListener(this);
		findViewById(R.id.register_button).setOnClickListener(this);
		findViewById(R.id.taobao_login).setOnClickListener(this);
		findViewById(R.id.qq_login).setOnClickListener(this);
		findViewById(R.id.sina_login).setOnClickListener(this);
		findViewById(R.id.reset_password).setOnClickListener(this);
		mAccountNameEdit.setText(UserStateUtil.getUserName());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_LOGIN gets a progress dialog with an empty message.
		StringBuffer sb = new StringBuffer();

		if (id == DIALOG_LOGIN) {
			sb.append(Constants.StringConst.LOGIN_ING);
		}

		mLoadingDialog = new ProgressDialog(this);
		mLoadingDialog.setMessage(sb.toString());
		mLoadingDialog.setCancelable(true);

		return mLoadingDialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btlogin:
			if (validAccount()) {
				submitLogin();
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.reset_password:
			mAccountBinder.startBind(AccountBind.BIND_RESET_PWD);
			break;
		case R.id.taobao_login:
			mAccountBinder.startBind(AccountBind.BIND_TAOBAO);
			break;
		case R.id.qq_login:
			mAccountBinder.startBind(AccountBind.BIND_QQ);
			break;
		case R.id.sina_login:
			mAccountBinder.startBind(AccountBind.BIND_SINA);
			break;
		// Registration replaces this screen; the back button in RegisterActivity starts a fresh
		// LoginActivity in turn.
		case R.id.register_button:
			Intent regIntent = new Intent(this, RegisterActivity.class);
			startActivity(regIntent);
			finish();
			break;
		}
	}

	/**
	 * Checks stop at the first failure with a bottom toast: network unavailable, then empty name,
	 * then empty password. The text is not trimmed, so a name made of spaces passes.
	 */
	private boolean validAccount() {
		boolean valid = false;
		mAccountName = mAccountNameEdit.getText().toString();
		mAccountPass = mAccountPassEdit.getText().toString();
		if (!NetworkUtil.isNetworkAvailable()) {
			CustomToast.showBottomToast(getResources().getString(
					R.string.priceoz_network_unaval));
		} else {
			if (mAccountName.equals("")) {
				CustomToast.showBottomToast(getResources().getString(
						R.string.account_not_null));
			} else if (mAccountPass.equals("")) {
				CustomToast.showBottomToast(getResources().getString(
						R.string.account_pass_not_null));
			} else {
				valid = true;
			}
		}
		return valid;
	}

	private void submitLogin() {
		StringBuffer apiStringBuffer = new StringBuffer();
		apiStringBuffer.append(ApiUtils.getLoginApi());
		// Name and password are URI-encoded and appended directly after the login API string, then
		// the log parameters; the signature covers the full string.
		apiStringBuffer.append("user_login=" + Uri.encode(mAccountName));
		apiStringBuffer.append("&password=" + Uri.encode(mAccountPass));
		apiStringBuffer.append(Utils.addLogInfo());
		String executeApi = Utils.createSignature(apiStringBuffer.toString());
		DebugLog.d(Tag, "login : " + mAccountName);
		BackgroundTask task = new BackgroundTask(this);
		task.execute(executeApi);
		// The dialog comes from onCreateDialog and is removed, not only dismissed, in
		// setBackgroundResult, so each login shows a newly built dialog.
		showDialog(DIALOG_LOGIN);
	}

	@Override
	public void setBackgroundResult(JSONObject result) {
		if (result == null) {
			CustomToast.showToast(getResources().getString(
					R.string.priceoz_network_unaval));
		} else {
			setResult(result);
		}
		removeDialog(DIALOG_LOGIN);
	}

	/**
	 * All three bind outcomes end the bind the same way; other message codes go straight to the
	 * default handling.
	 */
	private Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BindState.SUCCESS:
				mAccountBinder.endBind();
				break;
			case BindState.FAILED:
				mAccountBinder.endBind();
				break;
			case BindState.ERROR:
				mAccountBinder.endBind();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void setResult(JSONObject jsonObject) {
		try {
			// Only a "user" object whose "active" field is exactly "y" logs in; a missing object
			// or any other value marks the user logged out. A missing "active" throws and is
			// printed with no toast; a missing "display_name" throws after the preferences were
			// written, leaving the screen open.
			if (jsonObject.has("user")) {
				JSONObject userInfo = jsonObject.getJSONObject("user");
				if (userInfo.getString("active").equals("y")) {
					UserStateUtil.setLoginPreference(userInfo);
					CustomToast.showToast(userInfo.getString("display_name")
							+ Constants.StringConst.LOGIN_SUCCESS);
					// Refreshes the stored cashback rate in the background; this screen closes
					// without waiting for it.
					GetCashbackRate.getCashbackRate();
					finish();
				} else {
					UserStateUtil.setCurrentLoginState(false);
					CustomToast.showToast(getResources().getString(
							R.string.not_login_prompt));
				}
			} else {
				UserStateUtil.setCurrentLoginState(false);
				CustomToast.showToast(getResources().getString(
						R.string.not_login_prompt));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes five user fields to "user_info_pref" and marks the user logged in; a missing field
	 * throws before the commit, so nothing is saved and the login state is unchanged.
	 */
	private void setPreferences(JSONObject userInfo) {
		SharedPreferences settings = getSharedPreferences(
				"user_info_pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		try {
			String user_id = userInfo.getString("user_id");
			editor.putString("user_id", user_id);
			editor.putString("user_name", userInfo.getString("display_name"));
			editor.putString("user_email", userInfo.getString("email"));
			editor.putString("user_phone", userInfo.getString("mobile_phone"));
			editor.putString("user_picture",
					userInfo.getString("profile_image"));
			editor.commit();
			UserStateUtil.setCurrentLoginState(true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
