/*
 * Screen that only inflates the income detail layout; it reads no intent extras and loads no data.
 */
package com.bh.price.order;

import android.os.Bundle;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;

public class IncomeDetailActivity extends BaseActivity {
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_income_detail);
	}

}
