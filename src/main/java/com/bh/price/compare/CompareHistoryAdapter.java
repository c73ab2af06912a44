/*
 * Shows one product's price history as a single list row: a date, current, highest and lowest
 * price, a trend text and a price curve. parseHistory reads a JSON response into fields plus two
 * parallel lists of prices and short dates; getView then writes them into the inflated layout.
 * parseHistory must run before getView, because the price list starts null. The price fields and
 * trend text are not reset between parseHistory calls, so a key missing from a later response
 * keeps the earlier value.
 */
package com.bh.price.compare;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priletra.price.R;
import com.bh.price.view.PriceCurveView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompareHistoryAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private List<String> dateList = null;
	private List<String> priceList = null;
	private String histDate = "";
	private String currPrice = "";
	private String maxPrice = "";
	private String minPrice = "";

	private Resources mRes = null;

	private String statusText = "";

	public CompareHistoryAdapter(Context context) {
		super();
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRes = context.getResources();
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.compare_history_layout,
					null);
		}
		convertView.setTag(R.id.comapre_history, TAG);
		TextView historyDate = (TextView) convertView
				.findViewById(R.id.history_date);
		TextView historyCurrent = (TextView) convertView
				.findViewById(R.id.history_current_price);
		TextView historyMax = (TextView) convertView
				.findViewById(R.id.history_max_price);
		TextView historyMin = (TextView) convertView
				.findViewById(R.id.history_min_price);
		TextView histTrend = (TextView) convertView
				.findViewById(R.id.history_trend);
		PriceCurveView pcv = (PriceCurveView) convertView
				.findViewById(R.id.price_curve);

		historyDate.setText(histDate);
		String curFmt = mRes.getString(R.string.compare_history_current_price);
		// Each resource string is a format that receives the price text.
		historyCurrent.setText(String.format(curFmt, currPrice));
		String maxFmt = mRes.getString(R.string.compare_history_max_price);
		historyMax.setText(String.format(maxFmt, maxPrice));
		String minFmt = mRes.getString(R.string.compare_history_min_price);
		historyMin.setText(String.format(minFmt, minPrice));
		histTrend.setText(statusText);
		// The curve is given data only when at least one point was parsed; draw runs either way.
		if (priceList.size() > 0) {
			pcv.setData(priceList, dateList);
		}
		if (pcv != null) {
			pcv.draw();
		}
		return convertView;
	}

	/**
	 * A JSON error is printed and a date parse error ignored; either one stops parsing where it
	 * happened and keeps whatever the lists already hold.
	 */
	public void parseHistory(JSONObject json) {
		dateList = new ArrayList<String>();
		priceList = new ArrayList<String>();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Creation time comes as "yyyy-MM-dd hh:mm:ss" and is shown as "yyyy-MM-dd"; each history
		// entry's "yyyy-MM-dd" becomes "MM/dd" for the curve.
		SimpleDateFormat par = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd");
		SimpleDateFormat par2 = new SimpleDateFormat("yyyy-MM-dd");

		try {
			JSONObject priceJson = null;
			JSONObject priceOuter = null;

			// getJSONObject and getString throw if info or dt_created is missing, which ends the
			// parse before any price is read.
			String tempDate = json.getJSONObject("info").getString(
					"dt_created");
			if (tempDate != null && !tempDate.equals("")) {
				Date date = par.parse(tempDate);
				histDate = sdf.format(date);
			}

			// An empty price history arrives as the text "[]" rather than an object, so it is
			// tested as a string before getJSONObject is tried.
			if (json.has("price_history")
					&& !json.getString("price_history").equals("[]")) {
				priceOuter = json.getJSONObject("price_history");
			}

			if (priceOuter != null) {
				if (priceOuter.has("buy|fixed|all|physical|all")) {
					priceJson = priceOuter
							.getJSONObject("buy|fixed|all|physical|all");
				}
				if (priceJson != null) {
					if (priceJson.has("today_price")) {
						currPrice = priceJson.getString("today_price");
					}
					if (priceJson.has("max_price")) {
						maxPrice = priceJson.getString("max_price");
					}
					if (priceJson.has("min_price")) {
						minPrice = priceJson.getString("min_price");
					}
					// Unlike the price keys, status is required: if it is missing the
					// JSONException ends parsing before the trend and curve are filled. Codes "1"
					// to "6" each pick their own text; anything else, such as "7" or "", picks
					// status_0.
					String status = priceJson.getString("status");
					if (status.equals("1")) {
						statusText = mRes
								.getString(R.string.compare_history_status_1);
					} else if (status.equals("2")) {
						statusText = mRes
								.getString(R.string.compare_history_status_2);
					} else if (status.equals("3")) {
						statusText = mRes
								.getString(R.string.compare_history_status_3);
					} else if (status.equals("4")) {
						statusText = mRes
								.getString(R.string.compare_history_status_4);
					} else if (status.equals("5")) {
						statusText = mRes
								.getString(R.string.compare_history_status_5);
					} else if (status.equals("6")) {
						statusText = mRes
								.getString(R.string.compare_history_status_6);
					} else {
						statusText = mRes
								.getString(R.string.compare_history_status_0);
					}
					JSONArray priceArray = null;
					// The simple history is preferred; the full history is used only when the
					// simple one is absent or "[]".
					if (priceJson.has("simple_price_history")
							&& !priceJson.getString("simple_price_history")
									.equals("[]")) {
						priceArray = priceJson
								.getJSONArray("simple_price_history");
					}else if(priceJson.has("history")
							&& !priceJson.getString("history").equals("[]")){
						priceArray = priceJson.getJSONArray("history");
					}
					if(priceArray != null){
						for (int i = 0; i < priceArray.length(); i++) {
							JSONObject item = priceArray.getJSONObject(i);
							// Entries without event_date are skipped, and price and date are added
							// together, so both lists stay the same length and index i in one
							// matches index i in the other.
							if (item.has("event_date")) {
								Date date = par2.parse(item
										.getString("event_date"));
								String date2 = sdf2.format(date);
								priceList.add(item.getString("price"));
								dateList.add(date2);

							}
						}
					}
				}
			}
		} catch (JSONException jse) {
			jse.printStackTrace();
		} catch (ParseException pe) {

		}
	}

	/**
	 * getView stores this on each row under R.id.comapre_history.
	 */
	public static final String TAG = "CompareHistoryAdapter";
}
