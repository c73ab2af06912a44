/*
 * Lists selectable countries with flag icons and marks the one whose code matches the stored
 * default. onCreate creates the lists and the inflater before initViews and initData, because the
 * adapter reads them when drawing rows. onStart reloads the stored code each time the activity
 * becomes visible. Tapping the country that is already selected only closes the screen. Tapping
 * another country saves its code through LocalUtil, then starts the app's launch intent with
 * CLEAR_TOP and calls exit. The name/code list and the flag list are parallel lists matched by
 * position.
 */
package com.bh.price.home;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;
import com.bh.price.log.DebugLog;
import com.bh.price.util.LocalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 国家选择界面
 */
public class ChangeCountryActivity extends BaseActivity implements View.OnClickListener {
	public static final String Tag = "ChangeCountryActivity";
	
	private ListView mCountryList = null;
	private CountryAdapter mAdapter = null;
	/**
	 * Parallel to mCountryFlagsList: row i's name and code go with flag i, so both lists must be
	 * filled in the same order.
	 */
	private List<Map<String, String>> data = null;
	private List<Drawable> mCountryFlagsList = null;
	private Resources mResources = null;
	private LayoutInflater mInflater = null;
	
	/**
	 * Compared with each row's code, to place the check mark and to spot when the current country
	 * is tapped again.
	 */
	private String mCurrentCountryCode = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_change_country);
		mResources = this.getResources();
		data = new ArrayList<Map<String,String>>();
		mCountryFlagsList = new ArrayList<Drawable>();
		mInflater = this.getLayoutInflater();
		initViews();
		initData();
	}
	
	
	private void initViews() {
		mCountryList = (ListView) this.findViewById(R.id.priceoz_country_list);
		mAdapter = new CountryAdapter();
		mCountryList.setAdapter(mAdapter);
		mCountryList.setOnItemClickListener(new myItemClickListener());
		this.findViewById(R.id.back).setOnClickListener(this);
		
	}
	
	private void initData() {
		// Both lists are cleared first, so calling this again does not duplicate rows.
		data.clear();
		mCountryFlagsList.clear();
		
		Map<String, String> country = new HashMap<String, String>();
		country.put("name",
				mResources
						.getString(R.string.config_country_name_zh));
		country.put("code",
				mResources.getString(R.string.config_country_name_zh_code));
		data.add(country);
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("name",
				mResources.getString(R.string.config_country_name_us));
		map.put("code",
				mResources.getString(R.string.config_country_name_us_code));
		data.add(map);
		
		// Flags are added in the same order as the rows above: the Chinese entry first, then the
		// US entry.
		mCountryFlagsList.add(mResources.getDrawable(R.drawable.icon_locale_zh));
		mCountryFlagsList.add(mResources.getDrawable(R.drawable.icon_locale_en_us));
		// Makes the list redraw its rows from the lists just filled.
		mAdapter.notifyDataSetChanged();
	}
	
	
	@Override
	public void onStart() {
		// 获取存放的国家标识
		mCurrentCountryCode = LocalUtil.getDefaultCountryCode();
		super.onStart();
	}
	
	/**
	 * 重新启动程序，保证清除栈里面所有的ACTIVITY
	 */
	public void reStartApp() {
		Intent intent = this.getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(this.getBaseContext().getPackageName());
		// CLEAR_TOP removes any activities above an existing instance of the launch activity in
		// the task before delivering the intent to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.exit();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;

		default:
			break;
		}
	}

	class CountryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row map; row data is read from data directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// Rows are recycled. A new row is inflated, and its child views cached in a ViewHolder
			// tag, only when no convertView is passed in.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.country_list_item, null);
				mHolder = new ViewHolder();
				mHolder.countryIcon = (ImageView) convertView.findViewById(R.id.country_list_item_icon);
				mHolder.countryName = (TextView) convertView.findViewById(R.id.country_list_item_name);
				mHolder.countrySelected = (ImageView) convertView.findViewById(R.id.country_list_item_selected);
				
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			mHolder.countryIcon.setImageDrawable(mCountryFlagsList.get(position));
			mHolder.countryName.setText(data.get(position).get("name"));
			// Visibility is set in both branches because a recycled row may still show the mark
			// from another position. INVISIBLE keeps the mark's space in the layout.
			if(mCurrentCountryCode.equals(data.get(position).get("code"))) {
				mHolder.countrySelected.setVisibility(View.VISIBLE);
			} else {
				mHolder.countrySelected.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}

	}
	
	class ViewHolder {
		private ImageView countryIcon;
		private TextView countryName;
		private ImageView countrySelected;
	}
	
	class myItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			DebugLog.d(Tag, "selected code = " + data.get(pos).get("code"));
			// Tapping the current country again closes the screen without restarting.
			if(mCurrentCountryCode.equals(data.get(pos).get("code"))) {
				finish();
			} else {
				mAdapter.notifyDataSetChanged();
				// The new code is saved before reStartApp, so the relaunched app can read it.
				LocalUtil.setDefaultCountryCode(data.get(pos).get("code"));
				reStartApp();
			}
		}
		
	}
	

}
