/*
 * Account center screen that shows the user's profile and balances and starts account binding.
 * onCreate prepares the image cache and registers mainHandler with the shared AccountBind before
 * the base class runs. Each onResume signs and sends the account-rebate request through
 * BackgroundTask, and setBackgroundResult, the BaseActivity hook overridden here, takes a JSON
 * reply that setResults draws. Bind results arrive on mainHandler as BindState codes; they update
 * the stored flag for the provider in AccountBind.BIND_CURRENT and close the bind dialog. Logging
 * out writes user_id "0" and refreshes the cashback rate.
 */
package com.priletra.price.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;
import com.priletra.price.account.AccountBind.BindState;
import com.bh.price.browser.BackgroundTask;
import com.bh.price.cache.ImageDownloader;
import com.bh.price.log.DebugLog;
import com.bh.price.util.ApiUtils;
import com.bh.price.util.CustomToast;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.UserStateUtil;
import com.bh.price.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户中心
 * 
 */
public class AccountCenterActivity extends BaseActivity implements
		OnClickListener {
	private static final String Tag = "AccountCenterActivity";
	private ImageDownloader mDownloader = null;
	// account info
	private TextView mAccountUserName = null;
	private TextView mAccountname = null;
	private TextView mAccountLevel = null;
	private ImageView mAccountImg = null;
	// balance info
	private TextView mBalanceTotal = null;
	private TextView mBalanceLeft = null;
	private TextView mBalanceTaobao = null;
	private TextView mBalanceB2c = null;
	private TextView mBalancePoint = null;
	private TextView mBindTaobaoInfo = null;
	private TextView mBindSinaInfo = null;
	private TextView mBindQqInfo = null;
	private View mLoadingLayout = null;

	/**
	 * The handler is created with the activity on the main thread. Messages that AccountAuth sends
	 * from its worker thread are handled here, where views may be updated.
	 */
	private Handler mainHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BindState.SUCCESS:
				dealBindSuccess();
				mAccountBinder.endBind();
				break;
			case BindState.FAILED:
				dealBindFailed();
				mAccountBinder.endBind();
				break;
			case BindState.ERROR:
				// ERROR only closes the dialog; bind flags and labels stay as they were.
				mAccountBinder.endBind();
				break;
			}
			super.handleMessage(msg);
		}
	};
	private AccountBind mAccountBinder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ImageDownloader.initDiskCache(this, "account");
		mDownloader = new ImageDownloader();
		// init() rebinds the shared AccountBind to this activity's Context and handler, so the
		// most recently created account center receives bind results.
		mAccountBinder = AccountBind.init(AccountCenterActivity.this);
		mAccountBinder.setHandler(mainHandler);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_center);
		initViews();
	}

	/**
	 * 初始化view
	 */
	private void initViews() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.quit_login).setOnClickListener(this);

		mAccountUserName = (TextView) findViewById(R.id.account_user_name);
		mAccountname = (TextView) findViewById(R.id.account_name);
		mAccountLevel = (TextView) findViewById(R.id.account_level);
		mAccountImg = (ImageView) findViewById(R.id.account_image);
		mLoadingLayout = findViewById(R.id.loading_layout);
		// The overlay stays up until a non-null reply arrives in setBackgroundResult.
		mLoadingLayout.setVisibility(View.VISIBLE);

		mBalanceTotal = (TextView) findViewById(R.id.account_balance_total);
		mBalanceLeft = (TextView) findViewById(R.id.account_balance_left);
		mBalanceTaobao = (TextView) findViewById(R.id.account_balance_taobao);
		mBalanceB2c = (TextView) findViewById(R.id.account_balance_b2c);
		mBalancePoint = (TextView) findViewById(R.id.account_balance_point);
		mBindTaobaoInfo = (TextView) findViewById(R.id.account_tb_bind_info);
		mBindSinaInfo = (TextView) findViewById(R.id.account_sina_bind_info);
		mBindQqInfo = (TextView) findViewById(R.id.account_qq_bind_info);

		findViewById(R.id.account_bind_tb_layout).setOnClickListener(this);
		findViewById(R.id.account_nick_name_layout).setOnClickListener(this);
		// 账号绑定状态判断
		if (UserStateUtil.isAccountBindPref("taobao"))
			mBindTaobaoInfo.setText(getResources().getString(
					R.string.account_bind_state_bind));
	}

	@Override
	protected void onResume() {
		// The request is rebuilt on every resume, so returning from AccountUpdateActivity
		// refreshes the shown data.
		StringBuffer apiBuf = new StringBuffer();
		apiBuf.append(ApiUtils.getAccountRebate());
		apiBuf.append(Utils.addLogInfo());
		if (NetworkUtil.isNetworkAvailable()) {
			DebugLog.d(Tag, Utils.createSignature(apiBuf.toString()));
			BackgroundTask task = new BackgroundTask(
					AccountCenterActivity.this);
			task.execute(Utils.createSignature(apiBuf.toString()));
		} else {
			CustomToast.showToast(getResources().getString(
					R.string.priceoz_network_unaval));
		}

		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.account_nick_name_layout:
			updateInfo(1);
			break;
		case R.id.account_bind_tb_layout:
			// An already bound account gets a not-supported toast instead of a bind dialog. Only
			// Taobao binding can be started from this screen.
			if (UserStateUtil.isAccountBindPref("taobao"))
				CustomToast.showBottomToast(getResources().getString(
						R.string.account_bind_state_unsurport));
			else
				mAccountBinder.startBind(AccountBind.BIND_TAOBAO);
			break;
		case R.id.quit_login:
			// Logout only overwrites user_id with "0" in user_info_pref, and other stored fields
			// are kept. The screen closes only if the commit succeeds.
			SharedPreferences settings = getSharedPreferences(
					"user_info_pref", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("user_id", "0");
			if (editor.commit()) {
				GetCashbackRate.getCashbackRate();
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void setBackgroundResult(JSONObject results) {
		DebugLog.d(Tag, "rtes ;");
		// A null reply shows a load-failed toast and leaves the loading overlay visible.
		if (results == null) {
			CustomToast.showToast(getResources().getString(
					R.string.priceOz_loading_failed));
		} else {
			setResults(results);
			mLoadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置结果数据
	 */
	private void setResults(JSONObject results) {
		JSONObject userInfo = null;
		try {
			// user_info may arrive as an empty array "[]". That case is skipped and leaves the
			// views unchanged.
			if (results.has("user_info")
					&& !results.getString("user_info").equals("[]"))
				userInfo = results.getJSONObject("user_info");
			if (userInfo != null) {// 用户详情信息
				if (userInfo.has("user_name"))
					mAccountUserName.setText(userInfo.getString("user_name"));

				if (userInfo.has("email"))
					mAccountname.setText(userInfo.getString("email"));
				if (userInfo.has("user_level_name"))
					mAccountLevel.setText(userInfo
							.getString("user_level_name"));
				if (userInfo.has("profile_image")) {// 用户头像
					// Both "" and the literal text "null" mean there is no picture, so no download
					// starts.
					String mUserPicture = userInfo.getString("profile_image");
					if (!mUserPicture.equals("")
							&& !mUserPicture.equals("null")) {
						StringBuffer userPictureUrl = new StringBuffer();
						userPictureUrl.append("http://www.rebate.example/i?");
						userPictureUrl.append("image_id=" + mUserPicture);
						mDownloader.DisplayImage(userPictureUrl.toString(),
								mAccountImg);
					}
				}

				String moneySym = getResources().getString(
						R.string.money_symble);
				// Unlike the fields above, the balance keys are read without has(). If one is
				// missing, getString throws, the balances after it stay unset and the exception is
				// only printed. Example: total_balance 12.50 is shown as 12.50 followed by the
				// money_symble string.
				mBalanceTotal.setText(new StringBuilder()
						.append(userInfo.getString("total_balance"))
						.append(moneySym).toString());
				mBalanceLeft.setText(new StringBuilder()
						.append(userInfo.getString("balance_cash"))
						.append(moneySym).toString());
				mBalanceTaobao.setText(new StringBuilder()
						.append(userInfo.getString("balance_cash_taobao"))
						.append(moneySym).toString());
				mBalanceB2c.setText(new StringBuilder()
						.append(userInfo.getString("balance_cash_b2c"))
						.append(moneySym).toString());
				String pointSym = getResources().getString(R.string.point);
				mBalancePoint.setText(new StringBuilder()
						.append(userInfo.getString("balance_point_self"))
						.append(pointSym).toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理绑定结果为成功
	 */
	private void dealBindSuccess() {
		CustomToast.showBottomToast(getResources().getString(
				R.string.account_authing_msg_success));
		mBindTaobaoInfo.setText(getResources().getString(
				R.string.account_bind_state_bind));
		// BIND_CURRENT decides which stored flag is set to "1". The label updated is the Taobao
		// one whatever the provider.
		if (AccountBind.BIND_CURRENT == AccountBind.BIND_TAOBAO)
			UserStateUtil.setAccountBindPref("taobao", "1");
		else if (AccountBind.BIND_CURRENT == AccountBind.BIND_SINA)
			UserStateUtil.setAccountBindPref("sina", "1");
		else if (AccountBind.BIND_CURRENT == AccountBind.BIND_QQ)
			UserStateUtil.setAccountBindPref("qq", "1");
	}

	/**
	 * 处理绑定结果为失败
	 */
	private void dealBindFailed() {
		CustomToast.showBottomToast(getResources().getString(
				R.string.account_authing_msg_failed));
		mBindTaobaoInfo.setText(getResources().getString(
				R.string.account_bind_state_unbind));
		// A failed bind sets the same provider's flag to "0", so tapping the Taobao row starts a
		// new bind again.
		if (AccountBind.BIND_CURRENT == AccountBind.BIND_TAOBAO)
			UserStateUtil.setAccountBindPref("taobao", "0");
		else if (AccountBind.BIND_CURRENT == AccountBind.BIND_SINA)
			UserStateUtil.setAccountBindPref("sina", "0");
		else if (AccountBind.BIND_CURRENT == AccountBind.BIND_QQ)
			UserStateUtil.setAccountBindPref("qq", "0");
	}

	public void updateInfo(int infoType) {
		Intent updateIntent = new Intent(AccountCenterActivity.this,
				AccountUpdateActivity.class);
		updateIntent.putExtra("account_update", infoType);
		// 更新NickName需传递已存在的NickName到更新界面
		if (infoType == 1)
			updateIntent.putExtra("account_value", mAccountUserName
					.getText().toString());
		startActivity(updateIntent);
	}
}
