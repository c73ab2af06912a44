/*
 * Screen that only inflates the activity_order_deal layout; it reads no intent extras and loads no
 * data.
 */
package com.bh.price.order;

import android.os.Bundle;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;

public class OrderDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_deal);
	}

}
