/*
 * Shows a list that compares one chosen offer with a group of other offers, and opens the order
 * page of the row the user taps. The host calls setCurrentItem, which makes the chosen offer the
 * first row, and setCurrentGroup, which keeps the group as raw JSON text. onCreateView parses that
 * text and writes the title with the store count. onActivityCreated runs later: it turns each
 * group entry into a row map, appends it to dataList and attaches the adapter. A tap on a row
 * sends two log events and starts the browser, and a touch on the quit area removes the fragment.
 */
package com.bh.price.compare;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priletra.price.R;
import com.bh.price.browser.BrowserActivity;
import com.bh.price.home.Constants;
import com.bh.price.log.RemoteLog;
import com.bh.price.util.CustomToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreCompareFragment extends Fragment implements View.OnTouchListener {

    private static final String Tag = "MoreCompareFragment";

    private View                mMoreQuitView       = null;
    private ListView            mMoreCompareList    = null;
    private LayoutInflater      mInflater           = null;
    private CompareActivity     mActivity           = null;

    /**
     * Rows shown by the list, one string map per offer: the current item first, then the group
     * entries. The adapter, the click handler and the log methods all read it by list position.
     */
    private List<Map<String, String>> dataList;

    private String strJson = "";
    private JSONArray groupJson = null;
    /**
     * Count shown in the title: 1 for the current item plus one per group entry, so a group of 3
     * gives 4.
     */
    private int storeNumber = 1;

    private String currentStorename = "";

    public static MoreCompareFragment newInstance() {
        MoreCompareFragment fragment = new MoreCompareFragment();
        return fragment;
    }

    public MoreCompareFragment() {
        dataList        = new ArrayList<Map<String, String>>();
    }

    /**
     * Clears the list before adding the offer, so this must come before onActivityCreated appends
     * the group rows, or those rows are dropped.
     */
    public void setCurrentItem(Map<String, String> current) {
        if(dataList == null) {
            dataList = new ArrayList<Map<String, String>>();
        }
        dataList.clear();
        dataList.add(current);

        currentStorename = current.get("store_name");
    }

    /**
     * Only stores the text; onCreateView parses it, so it must be set before the view is created.
     */
    public void setCurrentGroup(String jsonStr) {
        strJson = jsonStr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter and goBuy use it for the title flag, the type labels and starting the
        // browser; the cast requires the host to be a CompareActivity.
        mActivity = (CompareActivity)getActivity();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // groupJson is null here only when no parse in onCreateView has succeeded yet.
            if(groupJson != null) {
                for(int i = 0; i < groupJson.length(); i ++) {
                    // A JSONException from any entry, such as one missing name, store_name or
                    // price, ends the loop there; rows added before it stay and the adapter is
                    // still set.
                    JSONObject jsonItem = groupJson.getJSONObject(i);

                    HashMap<String, String> map = new HashMap<String, String>();
                    String itemname = jsonItem.getString("name");

                    try {
                        // The name is turned into bytes in the platform default charset and read
                        // back as UTF-8; if that throws, the name from the JSON is kept.
                        itemname = new String(itemname.getBytes(), "utf8");
                    } catch(Exception e) {

                    }

                    map.put("name", itemname);
                    map.put("store_name", jsonItem.getString("store_name"));

                    // Optional keys get an empty default so getView and goBuy can call equals on
                    // them; an empty seller_name makes getView show store_name instead.
                    if(jsonItem.has("seller_name")) {
                        map.put("seller_name", jsonItem.getString("seller_name"));
                    } else {
                        map.put("seller_name", "");
                    }

                    map.put("price", jsonItem.getString("price"));

                    if(jsonItem.has("spid")) {
                        map.put("spid", jsonItem.getString("spid"));
                    } else {
                        map.put("spid", "");
                    }

                    if(jsonItem.has("store_id")) {
                        map.put("store_id", jsonItem.getString("store_id"));
                    } else {
                        map.put("store_id", "");
                    }

                    if(jsonItem.has("qcs")) {
                        map.put("qcs", jsonItem.getString("qcs"));
                    } else {
                        map.put("qcs", "");
                    }

                    if(jsonItem.has("sku")) {
                        map.put("sku", jsonItem.getString("sku"));
                    } else {
                        map.put("sku", "");
                    }

                    // image_url, rate, volume, seller_rating and api_url get no default and stay
                    // out of the map when the JSON lacks them.
                    if(jsonItem.has("image_url")) {
                        String imageUrl = jsonItem.getString("image_url");
                        if(imageUrl != null) {
                            map.put("image_url", imageUrl);
                        }
                    }

                    if(jsonItem.has("rate")) {
                        // An empty rate, or one that is no number, is skipped. Example: "3.456" is
                        // stored as "3.46", with the decimal mark set by the default locale.
                        if(!jsonItem.getString("rate").equals("") ) {
                            try {
                                float rate = Float.parseFloat(jsonItem.getString("rate"));
                                String rateString = String.format("%.2f", rate);
                                map.put("rate", rateString);
                            } catch(NumberFormatException e) {

                            }
                        }
                    }
                    if(jsonItem.has("volume")) {
                        map.put("volume", jsonItem.getString("volume"));
                    }

                    if(jsonItem.has("seller_rating")) {
                        map.put("seller_rating", jsonItem.getString("seller_rating"));
                    }
                    if(jsonItem.has("api_url")) {
                        map.put("api_url", jsonItem.getString("api_url"));
                    }
                    if(jsonItem.has("url_order")) {
                        map.put("url_order", jsonItem.getString("url_order"));
                    } else {
                        map.put("url_order", "");
                    }
                    if(jsonItem.has("classification")) {
                        map.put("classification", jsonItem.getString("classification"));
                    } else {
                        map.put("classification", "");
                    }
                    if(jsonItem.has("price_type")) {
                        map.put("price_type", jsonItem.getString("price_type"));
                    } else {
                        // A missing price type becomes the text default, which goes to the
                        // activity's getPriceType like any other value.
                        map.put("price_type", "default");
                    }

                    if(jsonItem.has("shipping_policy")) {
                        map.put("shipping_policy", jsonItem.getString("shipping_policy"));
                    } else {
                        map.put("shipping_policy", "");
                    }

                    dataList.add(map);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MoreCompareAdapter adapter = new  MoreCompareAdapter();
        mMoreCompareList.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on each view creation so the group size is not added twice.
        storeNumber = 1;
        mInflater = inflater;
        try {
            // If the text is not a JSON array, the exception is printed, groupJson keeps its
            // previous value and the count stays 1.
            groupJson = new JSONArray(strJson);
            storeNumber += groupJson.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        View view = inflater.inflate(R.layout.fragment_more_compare, null);

        mMoreQuitView = view.findViewById(R.id.more_compare_quit_layout);
        mMoreQuitView.setOnTouchListener(this);

        final String titleFmt = getResources().getString(R.string.scan_more_title);
        TextView titleView = (TextView)view.findViewById(R.id.compare_more_title);
        // Fills the format's two placeholders with the current store name and the store count as
        // text.
        titleView.setText(String.format(titleFmt,
                currentStorename,
                storeNumber + ""));
        mMoreCompareList    = (ListView)view.findViewById(R.id.priceoz_details_morelist);
        mMoreCompareList.setOnItemClickListener(new moreItemClickListener());

        return view;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Any touch event on the quit area calls quit, not only a completed tap, and every event
        // is reported as consumed.
        if(view == mMoreQuitView) {
            quit();
        }

        return true;
    }

    private void quit() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    class ViewHolder {
        private TextView itemName;
        private TextView itemPrice;
        private TextView itemType;
        private TextView itemBusiness;
        private TextView itemStoreName;
        private View     itemTitleLayout;
        private TextView itemShipping;
        private TextView itemMore;
    }

    class MoreCompareAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated and its holder stored as the view's default tag; a recycled
            // row gets its holder back from that tag.
            ViewHolder  mHolder;
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.compare_list_item, null);
                mHolder = new ViewHolder();
                mHolder.itemName = (TextView)convertView.findViewById(R.id.item_title);
                mHolder.itemPrice = (TextView)convertView.findViewById(R.id.item_price);
                mHolder.itemType = (TextView)convertView.findViewById(R.id.item_type);
                mHolder.itemBusiness = (TextView)convertView.findViewById(R.id.item_business);
                mHolder.itemStoreName = (TextView)convertView.findViewById(R.id.item_seller);
                mHolder.itemTitleLayout = convertView.findViewById(R.id.item_title_layout);
                mHolder.itemShipping = (TextView)convertView.findViewById(R.id.item_shipping);
                mHolder.itemMore = (TextView)convertView.findViewById(R.id.item_more);
                convertView.setTag(mHolder);
                convertView.setTag(R.id.comapre_results, Tag);
            } else {
                mHolder = (ViewHolder)convertView.getTag();
            }
            // Every field is rewritten on each call because a recycled row still shows the values
            // of the row it last held.
            mHolder.itemPrice.setText(String.format(getResources().getString(R.string.comapre_item_price), dataList.get(position).get("price")));
            mHolder.itemName.setText(dataList.get(position).get("name"));
            String storename = dataList.get(position).get("seller_name");
            if (storename.equals("")) {
                storename = dataList.get(position).get("store_name");
            }

            mHolder.itemStoreName.setText(storename);


            if (!mActivity.getIsShowTitle()) {
                mHolder.itemTitleLayout.setVisibility(View.GONE);
            } else {
                mHolder.itemTitleLayout.setVisibility(View.VISIBLE);
            }

            mHolder.itemType.setText(mActivity.getItemType(dataList.get(position).get("classification")));
            mHolder.itemBusiness.setText(mActivity.getPriceType(dataList.get(position).get("price_type")));

            String shippingPolicy = dataList.get(position).get("shipping_policy");
            // Shipping shows only for non-empty text that is not the word null, which getString
            // returns for a JSON null.
            if (!shippingPolicy.equals("") && !shippingPolicy.equals("null") ) {
                mHolder.itemShipping.setText(shippingPolicy);
                mHolder.itemShipping.setVisibility(View.VISIBLE);
            } else {
                mHolder.itemShipping.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    class moreItemClickListener implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            goBuy(position);
        }
    }

    /**
     * Both logs are sent first, even when the row has no order URL. With a URL, the fragment is
     * removed and BrowserActivity opens with the URL, the SKU and the store name as title; without
     * one, only an error toast shows.
     */
    private void goBuy(int location) {
        sendBuyLog(location);
        sendSkuLog(location);

        String urlOrder = dataList.get(location).get("url_order");
        String mSkuNum  = dataList.get(location).get("sku");
        String mTitle = dataList.get(location).get("store_name");
        if(urlOrder.equals("")) {
            CustomToast.showToast(Constants.StringConst.ERROR_URL);
        } else {
            Intent buyIntent = new Intent(mActivity, BrowserActivity.class);
            buyIntent.putExtra("url", urlOrder);
            buyIntent.putExtra("rate", "");
            buyIntent.putExtra("sku", mSkuNum);
            buyIntent.putExtra("cashback_type", "");
            buyIntent.putExtra("title", mTitle);
            // The removal is only committed, so the fragment is still attached when startActivity
            // runs next.
            quit();
            startActivity(buyIntent);
        }
    }

    /**
     * Logs a buy event with the row's spid, store_id and sku, which default to empty text for
     * group rows whose JSON lacks them.
     */
    private void sendBuyLog(int position) {
        Map<String, String> buyLogInfo = new HashMap<String, String>();
        buyLogInfo.put("spid", dataList.get(position).get("spid"));
        buyLogInfo.put("store_id", dataList.get(position).get("store_id"));
        buyLogInfo.put("sku", dataList.get(position).get("sku"));
        buyLogInfo.put("type", "buy");
        RemoteLog.getSender().setParams(buyLogInfo);
        RemoteLog.getSender().send("http://rc.pricelog.example/api/log?");
    }

    /**
     * Same fields as sendBuyLog but with type item; each log sets its own params on the sender
     * right before its send call.
     */
    private void sendSkuLog(int position) {
        Map<String, String> skuLogInfo = new HashMap<String, String>();
        skuLogInfo.put("spid", dataList.get(position).get("spid"));
        skuLogInfo.put("store_id", dataList.get(position).get("store_id"));
        skuLogInfo.put("sku", dataList.get(position).get("sku"));
        skuLogInfo.put("type", "item");
        RemoteLog.getSender().setParams(skuLogInfo);
        RemoteLog.getSender().send("http://rc.pricelog.example/api/log?");
    }

}
