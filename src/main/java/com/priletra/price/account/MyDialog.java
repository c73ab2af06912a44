/*
 * A themed dialog showing one message line, built from its own layout by the one-argument
 * constructor.
 */
package com.priletra.price.account;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.priletra.price.R;

public class MyDialog extends Dialog {
	/**
	 * Public and mutable; the one-argument constructor reads it when each dialog is built.
	 */
	public static int theme = R.style.progressDialogTheme;
	private TextView mMessage = null;

	public MyDialog(Context context) {
		super(context, theme);
		setContentView(R.layout.priceoz_dialog);
		mMessage = (TextView) findViewById(R.id.priceoz_dialog_message);
	}

	public MyDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setMessage(String msg) {
		mMessage.setText(msg);
	}
}
