/*
 * Edits one account field, chosen by the integer extra "account_update", and sends the change to
 * the server. Only the value 1 is handled: it adds a user-name editor to the content layout,
 * prefilled from the "account_value" extra. Submitting validates the name and runs a signed
 * request on a BackgroundTask while MyDialog is shown. The JSON reply arrives in
 * setBackgroundResult, which maps the server status to an error line on screen or, on success,
 * saves the name and closes the screen.
 */
package com.priletra.price.account;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;
import com.bh.price.browser.BackgroundTask;
import com.bh.price.log.DebugLog;
import com.bh.price.util.ApiUtils;
import com.bh.price.util.CustomToast;
import com.bh.price.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountUpdateActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String Tag = "AccountUpdateActivity";
	private LinearLayout mRootViews = null;
	private TextView mTitleText = null;
	private LayoutInflater mInflater = null;
	private EditText mNameEdit = null;
	private TextView mErrorReason = null;
	private ImageView mErrorIcon = null;
	private View mModifyPromp = null;
	/**
	 * Set once in onCreate and read again by submit and setResults, so the request and the reply
	 * handling follow the same case; a missing extra gives 0, for which no editor is added.
	 */
	private int type = 0;
	private MyDialog myDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		type = getIntent().getIntExtra("account_update", 0);
		mInflater = getLayoutInflater();
		myDialog = new MyDialog(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_update);
		mRootViews = (LinearLayout) findViewById(R.id.update_content_layout);
		mTitleText = (TextView) findViewById(R.id.account_update_title);
		mErrorReason = (TextView) findViewById(R.id.error_reason);
		mErrorIcon = (ImageView) findViewById(R.id.error_icon);
		mModifyPromp = findViewById(R.id.modify_username_prompt);
		findViewById(R.id.account_update_submit).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		showViews(type);
	}

	private void showViews(int type) {
		switch (type) {
		case 1:
			showUpdateName();
			break;
		}
	}

	private void showUpdateName() {
		mTitleText.setText(getResources().getString(
				R.string.account_update_name));
		View updatenameView = mInflater.inflate(
				R.layout.update_name_layout, null);
		// mNameEdit is only assigned here, so the clear button and the type 1 paths of submit and
		// setUserNameRes depend on this view having been added first.
		mNameEdit = (EditText) updatenameView
				.findViewById(R.id.account_update_edit);
		updatenameView.findViewById(R.id.account_update_clear)
				.setOnClickListener(this);
		mRootViews.addView(updatenameView);
		mNameEdit.setText(getIntent().getStringExtra("account_value"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_update_submit:
			submit();
			break;
		case R.id.account_update_clear:
			mNameEdit.setText("");
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	private void submit() {
		StringBuffer sb = new StringBuffer();
		switch (type) {
		case 1:
			String name = mNameEdit.getText().toString();
			// An invalid name returns before any task starts; checkUserName has already put the
			// reason on screen.
			if (checkUserName(name)) {
				sb.append(ApiUtils.getUpdateUserNameApi());
				// The trimmed name is URI-encoded and placed between the base API string and the
				// log parameters, and the signature is computed over the whole assembled string.
				sb.append("&user_name_new=" + Uri.encode(name.trim()));
				sb.append(Utils.addLogInfo());
			} else {
				return;
			}
			break;
		}
		startTask(Utils.createSignature(sb.toString()));
	}

	private void startTask(String url) {
		DebugLog.d(Tag, url);
		BackgroundTask bgTask = new BackgroundTask(this);
		bgTask.execute(url);
		myDialog.show();
	}

	/**
	 * Checks stop at the first failure, each showing the error icon and a reason: empty text, a
	 * first character rejected by jundgeNameStyle, then a trimmed byte length outside 4 to 16.
	 * Bytes use the default charset, UTF-8 on Android, so "abc" (3 bytes) is too short while two
	 * ideographs (6 bytes) pass; a name of only spaces is not empty but fails the style check.
	 */
	private boolean checkUserName(String name) {
		boolean valid = false;
		if (name.equals("")) {
			mErrorIcon.setVisibility(View.VISIBLE);
			mErrorReason.setText(getResources().getString(
					R.string.account_update_name_null));
		} else if (!jundgeNameStyle(name)) {
			mErrorIcon.setVisibility(View.VISIBLE);
			mErrorReason.setText(getResources().getString(
					R.string.account_update_name_error_1));
		} else if (name.trim().getBytes().length < 4) {
			mErrorIcon.setVisibility(View.VISIBLE);
			mErrorReason.setText(getResources().getString(
					R.string.account_update_name_error_2));
		} else if (name.trim().getBytes().length > 16) {
			mErrorIcon.setVisibility(View.VISIBLE);
			mErrorReason.setText(getResources().getString(
					R.string.account_update_name_error_3));
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * The anchored class is used with find, so only the first character is tested: it must be an
	 * ASCII letter or lie in the ideograph range of the class.
	 */
	private Boolean jundgeNameStyle(String name) {
		Pattern pattern = Pattern.compile("^[a-zA-Z一-龥]");
		Matcher matcher = pattern.matcher(name);
		if (matcher.find()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setBackgroundResult(JSONObject result) {
		if (result == null) {
			myDialog.dismiss();
			CustomToast.showToast(getResources().getString(
					R.string.account_update_submit_failed));
		} else {
			setResults(result);
			myDialog.dismiss();
		}
	}

	private void setResults(JSONObject json) {
		DebugLog.d(Tag, "---" + json.toString());
		switch (type) {
		case 1:
			setUserNameRes(json);
			break;
		}
	}

	private void setUserNameRes(JSONObject result) {
		try {
			// When the status holds a JSON array, getString returns its serialized text, which is
			// why each comparison includes brackets and quotes. A status matching none of the four
			// cases changes nothing on screen; a missing "info" or "return_status" is only
			// printed.
			String returnStatus = result.getJSONObject("info").getString(
					"return_status");
			if (returnStatus.equals("[\"user_name_exists\"]")) {
				mErrorIcon.setVisibility(View.VISIBLE);
				mErrorReason.setText(getResources().getString(
						R.string.account_update_failed_error_2));
			} else if (returnStatus.equals("[\"missing_parameter\"]")) {
				mErrorIcon.setVisibility(View.VISIBLE);
				mErrorReason.setText(getResources().getString(
						R.string.account_update_failed_error_1));
			} else if (returnStatus.equals("[\"fix_user_name_success\"]")) {
				// Saves the edit box text as it stands, then closes the screen.
				setUserName(mNameEdit.getText().toString());
				CustomToast.showToast(getResources().getString(
						R.string.account_update_submit_success));
				finish();
			} else if (returnStatus.equals("[\"fix_user_name_fail\"]")) {
				mErrorIcon.setVisibility(View.VISIBLE);
				mErrorReason.setText(getResources().getString(
						R.string.account_update_failed_error_3));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setUserName(String name) {
		SharedPreferences settings = getSharedPreferences("user_info_pref",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("user_name", name);
		editor.commit();
	}
}
