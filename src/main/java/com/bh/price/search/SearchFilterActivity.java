/*
 * Builds a filter screen from a JSON facet string passed in the intent, lets the user pick one
 * value per filter group through a list dialog, and hands the picks back with the activity result.
 * onCreate runs in a fixed order: label strings are loaded, views bound, earlier picks parsed into
 * mFilterResult, the zone read, and only then setFilterType fills mFilterFactor (group label to
 * list of name and value maps) and mTypeInHashMap (group label to request key) before
 * initFilterLayout shows up to ten rows. Tapping a row opens getTypeList's dialog, which writes
 * the chosen value into mFilterResult; Done splits mFilterResult into two strings and finishes.
 */
package com.bh.price.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFilterActivity extends BaseActivity implements OnClickListener {
	

	/**
	 * Insertion order fixes the row order: browse, brand and store first, then groups in
	 * "sorted_pids" order. Re-putting an existing label replaces its list but keeps its first
	 * position.
	 */
	private LinkedHashMap<String, ArrayList<HashMap<String, String>>> mFilterFactor = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();

	private TextView mType1;
	private TextView mType2;
	private TextView mType3;
	private TextView mType4;
	private TextView mType5;
	private TextView mType6;
	private TextView mType7;
	private TextView mType8;
	private TextView mType9;
	private TextView mType10;
	private TextView mType1Detail;
	private TextView mType2Detail;
	private TextView mType3Detail;
	private TextView mType4Detail;
	private TextView mType5Detail;
	private TextView mType6Detail;
	private TextView mType7Detail;
	private TextView mType8Detail;
	private TextView mType9Detail;
	private TextView mType10Detail;
	private TextView mTitleTextView;
	private RelativeLayout mTypeLayout1;
	private RelativeLayout mTypeLayout2;
	private RelativeLayout mTypeLayout3;
	private RelativeLayout mTypeLayout4;
	private RelativeLayout mTypeLayout5;
	private RelativeLayout mTypeLayout6;
	private RelativeLayout mTypeLayout7;
	private RelativeLayout mTypeLayout8;
	private RelativeLayout mTypeLayout9;
	private RelativeLayout mTypeLayout10;

	/**
	 * Built when the fields are still null, so entries hold null until initFilterLayout stores the
	 * found view at each index.
	 */
	private RelativeLayout[] mTypeLayouts = { mTypeLayout1, mTypeLayout2,
			mTypeLayout3, mTypeLayout4, mTypeLayout5, mTypeLayout6,
			mTypeLayout7, mTypeLayout8, mTypeLayout9, mTypeLayout10 };

	/**
	 * The id arrays are parallel: index i in each refers to the same row, and initFilterLayout and
	 * getTypeList rely on that.
	 */
	private Integer[] mRelativeLayoutIds = {R.id.filter_type1_layout,
			R.id.filter_type2_layout, R.id.filter_type3_layout,
			R.id.filter_type4_layout, R.id.filter_type5_layout,
			R.id.filter_type6_layout, R.id.filter_type7_layout,
			R.id.filter_type8_layout, R.id.filter_type9_layout,
			R.id.filter_type10_layout };

	private TextView[] mTypes = { mType1, mType2, mType3, mType4, mType5,
			mType6, mType7, mType8, mType9, mType10 };

	private Integer[] mTypeIds = { R.id.filter_type1, R.id.filter_type2,
			R.id.filter_type3, R.id.filter_type4, R.id.filter_type5,
			R.id.filter_type6, R.id.filter_type7, R.id.filter_type8,
			R.id.filter_type9, R.id.filter_type10 };

	private TextView[] mTypeDetails = { mType1Detail, mType2Detail,
			mType3Detail, mType4Detail, mType5Detail, mType6Detail,
			mType7Detail, mType8Detail, mType9Detail, mType10Detail };

	private Integer[] mTypeDetailIds = { R.id.filter_type1_detail,
			R.id.filter_type2_detail, R.id.filter_type3_detail,
			R.id.filter_type4_detail, R.id.filter_type5_detail,
			R.id.filter_type6_detail, R.id.filter_type7_detail,
			R.id.filter_type8_detail, R.id.filter_type9_detail,
			R.id.filter_type10_detail };

	/**
	 * Set by typeClick to the tapped row's index, 0 to 9.
	 */
	private int mTypeIndex = 0;

	/**
	 * Keys inside each value map of a group list.
	 */
	private static final String DETAIL_NAME = "detail_name";
	private static final String TYPE_ID = "type_id";
	private static final String DETAIL_VID = "detail_vid";

	/**
	 * Value display name to value id, filled as dialogs open; a later put with the same name from
	 * another group replaces the earlier id. The "all" label is never put, so looking it up gives
	 * null.
	 */
	private HashMap<String, String> mSelectedFilterInfo = new HashMap<String, String>();
	/**
	 * Group label to the request key sent back, such as "brand_id" or a pid from "sorted_pids".
	 */
	private HashMap<String, String> mTypeInHashMap = new HashMap<String, String>();
	/**
	 * Request key to chosen value id; a null value stands for the "all" choice and is skipped by
	 * searchFilterDone.
	 */
	private HashMap<String, String> mFilterResult = new HashMap<String, String>();

	private String mSearchZone = "";
	
	private String mSearchFilterAllString="";
	private String mSearchFilterTypeString="";
	private String mSearchFilterBrandString="";
	private String mSearchFilterStoreString="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_filter_layout);
		// Must run before setFilterType and initFilterLayout, which use these labels as map keys
		// and as the "all" row text.
		getString();
		initLayout();
		setFilterHistory();
		// Read before setFilterType, which picks the browse request key from this zone.
		mSearchZone = getIntent().getStringExtra("search_zone");
		String title_name = getIntent().getStringExtra("search_key");
		mTitleTextView.setText(title_name + "—" +getResources().getString(R.string.action_filter));
		String filter_factor_string = getIntent().getStringExtra(
				"filter_factor");
		setFilterType(filter_factor_string);
	}
	
	private void getString(){
		
		Resources res = getResources();
		
		mSearchFilterAllString = res.getString(R.string.search_filter_all);
		mSearchFilterTypeString= res.getString(R.string.search_filter_type);
		mSearchFilterBrandString= res.getString(R.string.search_filter_brand);
		mSearchFilterStoreString= res.getString(R.string.search_filter_store);
	}

	/**
	 * Parses "key:value" pairs separated by commas, e.g. "brand_id:12,color:3" gives brand_id to
	 * 12 and color to 3. Each pair needs a colon, and text after a second colon is dropped. Null
	 * or empty input leaves mFilterResult empty.
	 */
	private void setFilterHistory() {
		// get history
		String filter_selected_string = getIntent().getStringExtra(
				"filter_selected");
		if (filter_selected_string != null
				&& !filter_selected_string.equals("")) {
			String[] entrys = filter_selected_string.split(",");
			for (int i = 0, length_ = entrys.length; i < length_; i++) {
				String[] attribute = entrys[i].split(":");
				String key = attribute[0];
				String value = attribute[1];
				mFilterResult.put(key, value);
			}
		} else {
			return;
		}
	}

	/**
	 * Finds the group by reading the tapped row's title text, so that text must equal a key of
	 * mFilterFactor. Dialog items are the "all" label at index 0 followed by the group's values,
	 * so for a group of two values, which = 2 picks the second value and which = 0 stores null for
	 * the group's key.
	 */
	private void getTypeList(final int typeIndex) {
		final TextView typeTextView = (TextView) findViewById(mTypeIds[typeIndex]);

		final String typeName = typeTextView.getText().toString();

		final TextView typeDetailTextView = (TextView) findViewById(mTypeDetailIds[typeIndex]);

		ArrayList<HashMap<String, String>> typeDetailList = mFilterFactor
				.get(typeName);
		int length = typeDetailList.size();

		final String[] detailNames = new String[length + 1];
		detailNames[0] = mSearchFilterAllString;

		for (int i = 1; i <= length; i++) {

			HashMap<String, String> typeDetail = typeDetailList.get(i - 1);
			detailNames[i] = typeDetail.get(DETAIL_NAME);
			String detailVid = typeDetail.get(DETAIL_VID);

			mSelectedFilterInfo.put(detailNames[i], detailVid);
		}
		final String typeId = mTypeInHashMap.get(typeName);
		if (detailNames.length > 0) {

			AlertDialog.Builder sortType = new AlertDialog.Builder(this);
			sortType.setTitle(typeName);
			sortType.setItems(detailNames,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String typeDetailString = detailNames[which];

							typeDetailTextView.setText(typeDetailString);
							mFilterResult.put(typeId,
									mSelectedFilterInfo
											.get(typeDetailString));
						}
					}).show();

		}

	}

	/**
	 * At most ten types fit; any after the tenth are not shown.
	 */
	private void initFilterLayout() {
		// Two passes over the groups: the first reveals and wires up to ten rows, the second sets
		// each row's title and current choice. If a stored value id matches none of the group's
		// values, the detail text keeps its layout default.
		int i = 0;
		for (Iterator<Map.Entry<String, ArrayList<HashMap<String, String>>>> iter = mFilterFactor
				.entrySet().iterator(); iter.hasNext() && i < mTypeLayouts.length;) {
			iter.next();
			mTypeLayouts[i] = (RelativeLayout) findViewById(mRelativeLayoutIds[i]);
			mTypeLayouts[i].setOnClickListener(new typeClick());
			mTypeLayouts[i++].setVisibility(View.VISIBLE);
		}
		i = 0;
		for (Iterator<Map.Entry<String, ArrayList<HashMap<String, String>>>> iter = mFilterFactor
				.entrySet().iterator(); iter.hasNext() && i < mTypeLayouts.length;) {
			Map.Entry entry = iter.next();
			String key = entry.getKey().toString();
			mTypes[i] = (TextView) findViewById(mTypeIds[i]);
			mTypeDetails[i] = (TextView) findViewById(mTypeDetailIds[i]);
			mTypes[i].setText(key);
			final String typeId = mTypeInHashMap.get(key);
			if (mFilterResult.containsKey(typeId)) {
				ArrayList<HashMap<String, String>> typeDetailList = mFilterFactor
						.get(key);
				int length = typeDetailList.size();
				for (int j = 0; j < length; j++) {
					HashMap<String, String> typeDetail = typeDetailList.get(j);
					String detailVid = typeDetail.get(DETAIL_VID);
					if (mFilterResult.get(typeId).equals(detailVid)) {
						mTypeDetails[i].setText(typeDetail.get(DETAIL_NAME));
					}
				}
			} else {
				mTypeDetails[i].setText(mSearchFilterAllString);
			}
			i++;
		}
	}

	/**
	 * Expects an object with "facet" and an optional "sorted_pids" array. The browse, brand and
	 * store groups each accept either an object holding a "results" array or a bare array; browse
	 * values take their id from "browse_id" or else "value", brand and store from "value". Each
	 * pid in "sorted_pids" present in facet then becomes a group titled by its "name", with ids
	 * taken from "vid".
	 */
	private void setFilterType(String filterString) {

		JSONObject filterInfo = null;

		try {
			filterInfo = new JSONObject(filterString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayList<String> sortPidList = new ArrayList<String>();
		if (filterInfo.has("sorted_pids")) {
			try {
				JSONArray sortPid = filterInfo.getJSONArray("sorted_pids");
				for (int i = 0, size = sortPid.length(); i < size; i++) {
					sortPidList.add(sortPid.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
			
		int size = sortPidList.size();
		JSONObject facet = null;
		try {
			facet = filterInfo.getJSONObject("facet");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONArray filteDetailArray = null;

				
		if(facet.has("browse")){
			// The browse group is sent back under a different key in this one zone.
			if(mSearchZone.equals("taobao_search")){
				mTypeInHashMap.put(mSearchFilterTypeString, "tbrowse_id");
			}else{
				mTypeInHashMap.put(mSearchFilterTypeString, "browse_id");	
			}
		
		
		
			try {
				// Falls back to a bare array when "browse" is not an object holding "results".
				filteDetailArray= facet.getJSONObject("browse").getJSONArray("results");
			} catch (JSONException e1) {
				
				try {
					filteDetailArray= facet.getJSONArray("browse");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			
			try {
				int length = filteDetailArray.length();
				for (int i = 0;i< length ; i++) {

					ArrayList<HashMap<String, String>> typeDetailList = new ArrayList<HashMap<String, String>>();
					for (int j = 0; j < length; j++) {

						JSONObject typeDetail = filteDetailArray
								.getJSONObject(j);
						HashMap<String, String> typeDetailHashMap = new HashMap<String, String>();
						String detailName = typeDetail.getString("name");
						String detailVid  ="";
						if(typeDetail.has("browse_id")){
							detailVid =typeDetail.getString("browse_id");
						}else{
							detailVid =typeDetail.getString("value");
						}
						
						typeDetailHashMap.put(DETAIL_NAME, detailName);
						typeDetailHashMap.put(DETAIL_VID, detailVid);

						typeDetailList.add(typeDetailHashMap);
					}
					
					// Keyed by the localized label, the same text initFilterLayout puts on the row
					// title and getTypeList later looks up.
					mFilterFactor.put(mSearchFilterTypeString, typeDetailList);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}

		if(facet.has("brand")){
			// Brand and store always use fixed request keys whatever the zone.
			mTypeInHashMap.put(mSearchFilterBrandString, "brand_id");
			filteDetailArray = null;
			try {
				filteDetailArray = facet.getJSONObject("brand").getJSONArray(
						"results");
			} catch (JSONException e1) {
				try {
					filteDetailArray = facet.getJSONArray("brand");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			try {
				int length = filteDetailArray.length();
				for (int i = 0; i < length; i++) {

					ArrayList<HashMap<String, String>> typeDetailList = new ArrayList<HashMap<String, String>>();
					for (int j = 0; j < length; j++) {

						JSONObject typeDetail = filteDetailArray
								.getJSONObject(j);
						HashMap<String, String> typeDetailHashMap = new HashMap<String, String>();
						String detailName = typeDetail.getString("name");
						String detailVid = typeDetail.getString("value");

						typeDetailHashMap.put(DETAIL_NAME, detailName);
						typeDetailHashMap.put(DETAIL_VID, detailVid);

						typeDetailList.add(typeDetailHashMap);
					}
					
					mFilterFactor.put(mSearchFilterBrandString,
							typeDetailList);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		if(facet.has("store")){
			mTypeInHashMap.put(mSearchFilterStoreString, "store_id");
			filteDetailArray = null;
			try {
				filteDetailArray = facet.getJSONObject("store").getJSONArray(
						"results");
			} catch (JSONException e1) {
				try {
					filteDetailArray = facet.getJSONArray("store");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			try {
				int length = filteDetailArray.length();
				for (int i = 0; i < length; i++) {

					ArrayList<HashMap<String, String>> typeDetailList = new ArrayList<HashMap<String, String>>();
					for (int j = 0; j < length; j++) {

						JSONObject typeDetail = filteDetailArray
								.getJSONObject(j);
						HashMap<String, String> typeDetailHashMap = new HashMap<String, String>();
						String detailName = typeDetail.getString("name");
						String detailVid = typeDetail.getString("value");

						typeDetailHashMap.put(DETAIL_NAME, detailName);
						typeDetailHashMap.put(DETAIL_VID, detailVid);

						typeDetailList.add(typeDetailHashMap);
					}
					
					mFilterFactor.put(mSearchFilterStoreString, typeDetailList);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		

		// Pids absent from facet are skipped, and the try sits inside the loop, so a malformed pid
		// loses only its own group.
		for (int i = 0; i < size; i++) {
			String pid = sortPidList.get(i);

			boolean has = facet.has(pid);

			try {
				if (has) {
					JSONObject typeJsonObject = facet.getJSONObject(pid);

					String typeName = typeJsonObject.getString("name");
					// A group's JSON "name" is both its row title and its lookup key, so two pids
					// with the same name leave one group mapped to the later pid.
					mTypeInHashMap.put(typeName, pid);

					filteDetailArray = typeJsonObject.getJSONArray("results");
					ArrayList<HashMap<String, String>> typeDetailList = new ArrayList<HashMap<String, String>>();

					for (int j = 0, length = filteDetailArray.length(); j < length; j++) {
						JSONObject typeDetail = filteDetailArray
								.getJSONObject(j);
						HashMap<String, String> typeDetailHashMap = new HashMap<String, String>();

						String detailName = typeDetail.getString("name");
						String detailVid = typeDetail.getString("vid");

						typeDetailHashMap.put(DETAIL_NAME, detailName);
						typeDetailHashMap.put(DETAIL_VID, detailVid);

						typeDetailList.add(typeDetailHashMap);
					}

					mFilterFactor.put(typeName, typeDetailList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Rows are laid out only after every group is parsed, so all ten slots can be filled in
		// one go.
		initFilterLayout();
	}

	/**
	 * Keys "browse_id", "tbrowse_id", "store_id" and "brand_id" go to "filter_string2" as
	 * "key=value,", all others to "filter_string" as "key:value,", each with a trailing comma. For
	 * brand_id to 7 and color to 3 this gives "brand_id=7," and "color:3,". Order follows HashMap
	 * iteration, and groups left on "all" are omitted.
	 */
	private void searchFilterDone() {

		StringBuffer filterResultStringBuffer = new StringBuffer();
		
		StringBuffer filterResult2 = new StringBuffer();

		for (Iterator<Map.Entry<String, String>> iter = mFilterResult.entrySet().iterator(); iter
				.hasNext();) {
			Map.Entry entry = iter.next();
			if (entry.getValue() != null) {
				String key = entry.getKey().toString();
				String value = entry.getValue().toString();
				
				if(key.equals("browse_id")||key.equals("tbrowse_id")||key.equals("store_id")||key.equals("brand_id")){
					
					filterResult2.append(key + "=" +value + ",");
				}else{
					filterResultStringBuffer.append(key + ":" + value + ",");
				}
				

			}
		}

			Intent intent = new Intent(this, KeySearchResultsActivity.class);
			intent.putExtra("filter_string", filterResultStringBuffer.toString());
			intent.putExtra("filter_string2", filterResult2.toString());
			setResult(Activity.RESULT_OK, intent);
			finish();

	}

	private void initLayout() {
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);
		mTitleTextView = (TextView)findViewById(R.id.title);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:

			// Finishes without setResult, so the caller receives a cancelled result and the
			// earlier filter stays as it was.
			finish();

			break;
			case R.id.done:

				searchFilterDone();

			break;

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	

	/**
	 * Maps each of the ten row ids to its index 0 to 9 and opens that row's dialog; because rows
	 * and id arrays share one order, row i shows the i-th group of mFilterFactor.
	 */
	class typeClick implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.filter_type1_layout:
				mTypeIndex = 0;
				getTypeList(mTypeIndex);
				break;
			case R.id.filter_type2_layout:
				mTypeIndex = 1;
				getTypeList(mTypeIndex);
				break;
			case R.id.filter_type3_layout:
				mTypeIndex = 2;
				getTypeList(mTypeIndex);
				break;
			case R.id.filter_type4_layout:
				mTypeIndex = 3;
				getTypeList(mTypeIndex);
				break;
			case R.id.filter_type5_layout:
				mTypeIndex = 4;
				getTypeList(mTypeIndex);
				break;
			case R.id.filter_type6_layout:
				mTypeIndex = 5;
				getTypeList(mTypeIndex);
				break;
			case R.id.filter_type7_layout:
				mTypeIndex = 6;
				getTypeList(mTypeIndex);
				break;
			case R.id.filter_type8_layout:
				mTypeIndex = 7;
				getTypeList(mTypeIndex);
				break;
			case R.id.filter_type9_layout:
				mTypeIndex = 8;
				getTypeList(mTypeIndex);
				break;
			case R.id.filter_type10_layout:
				mTypeIndex = 9;
				getTypeList(mTypeIndex);
				break;
			default:
				break;

			}

		}
	}
}
