/*
 * Shows a one-time introduction screen for barcode scanning. The try button calls
 * SearchUtil.setFistUseBarcode(this, false), starts the SCAN intent action limited to the
 * com.priletra.price package, and closes this screen. The back button only closes it.
 */
package com.bh.price.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;
import com.bh.price.util.SearchUtil;

public class FirstInBarcodeActivity extends BaseActivity implements
		View.OnClickListener {
	private Button mTryBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_in_barcode_layout);
		mTryBtn = (Button) findViewById(R.id.priceoz_try_it);
		findViewById(R.id.back).setOnClickListener(this);
		mTryBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.priceoz_try_it:
			SearchUtil.setFistUseBarcode(this, false);
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			// setPackage makes the implicit SCAN action resolve only to activities in that
			// package, so another installed app that handles the same action cannot receive it.
			intent.setPackage("com.priletra.price");
			startActivity(intent);
			finish();
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}

	}
}
