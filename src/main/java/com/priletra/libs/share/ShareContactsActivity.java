/*
 * Shares text by SMS: onCreate opens an smsto: compose screen with share_content as the message
 * body, and when that screen returns, whatever its result code, this activity registers itself and
 * its handler with the ShareToContacts singleton and asks it to report. The handler shows a toast
 * for the success and failure states it receives and ignores any other message.
 */
package com.priletra.libs.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Takes com.priletra.action.CONTACTS: hands share_content to the device's messaging app and, once
 * that returns, reports the share; the report's answer closes this screen.
 */
public class ShareContactsActivity extends Activity {
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ShareConstant.ShareState.SHARE_STATE_SUCCESS_POINT
					|| msg.what == ShareConstant.ShareState.SHARE_STATE_SUCCESS_NO_POINT) {
				PhoneUtils.showBottomToast(ShareContactsActivity.this, "Shared");
			} else if (msg.what == ShareConstant.ShareState.SHARE_STATE_FAILED) {
				PhoneUtils.showBottomToast(ShareContactsActivity.this, "Share failed");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An smsto: uri with no number lets the user choose the recipient in the messaging app.
		Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		sms.putExtra("sms_body", getIntent().getStringExtra("share_content"));
		startActivityForResult(sms, ShareConstant.SEND_MESG_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ShareToContacts.getInstance().setContactsActivity(this);
		ShareToContacts.getInstance().setContactsHandler(handler);
		ShareToContacts.getInstance().report();
	}
}
