/*
 * Registers a new account by email and password. The form is validated locally, then a signed
 * signup request runs on a BackgroundTask while MyDialog is shown, and the JSON reply arrives in
 * setBackgroundResult. On success the returned user is saved to "user_info_pref" and the app moves
 * to the account center; otherwise a toast gives the reason. The agreement row is handed to
 * AccountBind.
 */
package com.priletra.price.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;
import com.bh.price.browser.BackgroundTask;
import com.bh.price.log.DebugLog;
import com.bh.price.util.ApiUtils;
import com.bh.price.util.CustomToast;
import com.bh.price.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String Tag = "RegisterActivity";
	private AccountBind mAccountBind = null;
	private MyDialog myDialog = null;
	private EditText mAccountName = null;
	private EditText mAccountPass = null;
	private EditText mAccountPassAgain = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mAccountBind = AccountBind.init(this);
		super.onCreate(savedInstanceState);
		myDialog = new MyDialog(this);
		setContentView(R.layout.activity_register);
		initViews();
	}

	private void initViews() {
		findViewById(R.id.account_aggrement_layout).setOnClickListener(this);
		findViewById(R.id.btlogin).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		mAccountName = (EditText) findViewById(R.id.etloginemail);
		mAccountPass = (EditText) findViewById(R.id.etloginpassword);
		mAccountPassAgain = (EditText) findViewById(R.id.etloginpasswordagain);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btlogin:
			if (validAccountSimple()) {
				submit();
			}
			break;
		case R.id.back:
			// Back opens a new LoginActivity and closes this one.
			Intent loginIntent = new Intent(this, LoginActivity.class);
			startActivity(loginIntent);
			finish();
			break;
		case R.id.account_aggrement_layout:
			mAccountBind.startBind(AccountBind.BIND_AGREEMENT);
			break;
		}
	}

	/**
	 * Checks stop at the first failure with a bottom toast: empty name, email format by
	 * Utils.checkEmail, password length in characters from 6 to 18 inclusive, then the repeat
	 * matching. Every password failure clears both password boxes, so after a 5- or 19-character
	 * password both must be typed again, while a matching 18-character pair passes.
	 */
	private boolean validAccountSimple() {
		boolean valid = false;
		String name = mAccountName.getText().toString();
		String pass = mAccountPass.getText().toString();
		String passAgain = mAccountPassAgain.getText().toString();
		if (name.equals("")) {
			CustomToast.showBottomToast(getResources().getString(
					R.string.account_register_null));
		} else if (!Utils.checkEmail(name)) {
			CustomToast.showBottomToast(getResources().getString(
					R.string.account_register_error_format));
		} else if (pass.length() < 6) {
			CustomToast.showBottomToast(getResources().getString(
					R.string.account_register_pass_error));
			mAccountPassAgain.setText("");
			mAccountPass.setText("");
		} else if (pass.length() > 18) {
			CustomToast.showBottomToast(getResources().getString(
					R.string.account_register_pass_error_2));
			mAccountPassAgain.setText("");
			mAccountPass.setText("");
		} else if (!pass.equals(passAgain)) {
			CustomToast.showBottomToast(getResources().getString(
					R.string.account_register_error_nomatch));
			mAccountPassAgain.setText("");
			mAccountPass.setText("");
		} else {
			valid = true;
		}
		return valid;
	}

	private void submit() {
		// Reads the boxes again; validation keeps no copies.
		String name = mAccountName.getText().toString();
		String pass = mAccountPass.getText().toString();
		StringBuffer sb = new StringBuffer();
		sb.append(ApiUtils.getSinupApi());
		// Email and password are URI-encoded and appended directly after the signup API string,
		// followed by the log parameters; the signature covers everything.
		sb.append("email=" + Uri.encode(name));
		sb.append("&password=" + Uri.encode(pass));
		sb.append(Utils.addLogInfo());
		String sinupApi = Utils.createSignature(sb.toString());
		DebugLog.d(Tag, "register : " + name);
		BackgroundTask mTask = new BackgroundTask(this);
		mTask.execute(sinupApi);
		myDialog.show();
	}

	@Override
	public void setBackgroundResult(JSONObject result) {
		if (result == null) {
			CustomToast.showToast(getResources().getString(
					R.string.account_update_submit_failed));
		} else {
			completeRegister(result);
		}
		// Dismissed after the reply is handled, on both the null and the non-null path.
		myDialog.dismiss();
	}
	
	private void completeRegister(JSONObject jsonObject) {
		String registerAccount = mAccountName.getText().toString();
		try {
			// Without a "status" object holding "code" the submit is reported as failed. Code "0"
			// means rejected: the return status, compared as serialized array text, picks the
			// message, with phone or email already taken sharing one message and any unknown
			// status falling back to the general error. Code "1" saves the user and opens the
			// account center with FLAG_ACTIVITY_CLEAR_TOP, removing activities above an existing
			// instance. Any other code shows nothing.
			if(jsonObject.has("status") && jsonObject.getJSONObject("status").has("code")) {
				String code = jsonObject.getJSONObject("status").getString("code");
				if(code.equals("0")) {
					String registerStatus = jsonObject.getJSONObject("info").getString("return_status");
					if(registerStatus.equals("[\"MOBILE_PHONE_EXISTS\"]") || registerStatus.equals("[\"EMAIL_EXISTS\"]")) {
						CustomToast.showToast(getResources().getString(R.string.account_update_failed_error_2));
					}
					else if (registerStatus.equals("[\"EMAIL_INVALID\"]")) {
						CustomToast.showToast(getResources().getString(R.string.account_update_failed_error_4));
					} else {
						CustomToast.showToast(getResources().getString(R.string.account_update_failed_error_1));
					}
				}
				else if(code.equals("1")) {
					setPreferences(jsonObject);
					// The toast is prefixed with the email as typed.
					CustomToast.showToast(registerAccount + getResources().getString(R.string.account_register_success));
					Intent regOkIntent = new Intent(this, AccountCenterActivity.class);
					regOkIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(regOkIntent);
					finish();
				}
			}
			else {
				CustomToast.showToast(getResources().getString(R.string.account_update_submit_failed));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * All fields come from the "user" object, and the picture entry is cleared. A missing field
	 * throws before the commit, so none of the earlier puts are saved.
	 */
	private void setPreferences(JSONObject jsonObject) {
		SharedPreferences settings = getSharedPreferences("user_info_pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		try {
			editor.putString("user_id", jsonObject.getJSONObject("user").getString("user_id"));
			editor.putString("user_name", jsonObject.getJSONObject("user").getString("user_name"));
			editor.putString("user_email", jsonObject.getJSONObject("user").getString("email"));
			editor.putString("user_picture", "");
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
