/*
 * Shows one merchant's details. onCreate builds a request URL from the store_id extra and starts
 * DownloadTask; its GET reply either swaps in a retry prompt on failure or is passed to setResult.
 * setResult reads the info object and fills the logo, name, monthly-visit line and cashback rate,
 * records share fields in resMap, and renders detail, warning and description HTML into the
 * WebView. The collection requests reuse info's store_id, and the check, add and delete tasks
 * share isCollected, mCollectionValue and mCollectionType. The posting tasks show progress dialogs
 * by id through onCreateDialog and remove them when they finish.
 */
package com.bh.price.browser;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priletra.libs.share.ShareInfo;
import com.priletra.price.BaseActivity;
import com.priletra.price.R;
import com.priletra.price.account.LoginActivity;
import com.bh.price.cache.ImageDownloader;
import com.bh.price.home.Constants;
import com.bh.price.util.CustomToast;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.UserStateUtil;
import com.bh.price.util.Utils;
import com.bh.price.view.LoadingInfoView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog picks the dialog's message
     * from the id.
     */
    private static final int DIALOG_TASKING = 1;

    private static final int DIALOG_FOCUSING = 2;

    private static final int DEL_SKU_CONNECTION = 3;

    /**
     * Page section texts, rebuilt on every setResult call.
     */
    private StringBuffer mB2cStoreCashbackDetail;

    private StringBuffer mB2cStoreErrorInfo;

    private StringBuffer mB2cStoreInfo;

    private LinearLayout mCollectBar;

    private TextView mCollectText;

    private WebView mWebView;

    private String mApiUrl = "";

    private TextView mStoreNameTextView;

    private TextView mGoShoppingNum;
    
    public ImageDownloader imageLoader;

    /**
     * Set by the status check and by the add and delete tasks; B2CShopCollection reads it to
     * choose between a delete and an add.
     */
    private Boolean isCollected = false;

    /**
     * Identifiers from the status check's reply that deleteCollectionData sends back; both stay
     * empty until a reply carries them.
     */
    private String mCollectionValue = "";

    private String mCollectionType = "";

    /**
     * Share fields gathered in setResult and read back by copyMaptoShareInfo; keys never stored
     * there, such as sku, come back null.
     */
    private Map<String, String> resMap = new HashMap<String, String>();

    private ProgressDialog mLoadingDialog;

    /**
     * The info object from the last load; null until setResult runs, and the collection URL
     * builders read its store_id.
     */
    private JSONObject info;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image disk cache is set up under the shop name before the downloader is created.
        ImageDownloader.initDiskCache(this, "shop");
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.b2c_shop_info);
        imageLoader = new ImageDownloader();
        mLoadinglayout = (LoadingInfoView) findViewById(R.id.loading_layout);
        mLoadinglayout.init("加载中...");
        findViewById(R.id.back).setOnClickListener(this);
        // The title uses the store_name extra directly, before any reply arrives.
        String storeName = getIntent().getStringExtra("store_name");
        mStoreNameTextView = (TextView) findViewById(R.id.b2c_shop_title);
        mStoreNameTextView.setText(storeName);
        mGoShoppingNum = (TextView) findViewById(R.id.goShoppingNum);
        mWebView = (WebView) findViewById(R.id.web_b2c_store_info);
        // The store_id extra is appended as given, followed by the shared log parameters from
        // Utils.addLogInfo.
        mApiUrl = "http://api.pricehub.example/api/merchant_detail?store_id=" + getIntent().getStringExtra("store_id");
        mApiUrl += Utils.addLogInfo();
        checkNetWorkState();
    }
    /**
     * Creates a new task on every call because an AsyncTask can execute only once; this runs from
     * onCreate and again when the user taps the network prompt after a failure.
     */
    private void checkNetWorkState() {
        DownloadTask dTask = new DownloadTask();
        dTask.execute(mApiUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The message depends on the id; an id outside the three constants leaves it empty.
        StringBuffer showInfoBuffer = new StringBuffer();
        switch (id) {
        case DIALOG_TASKING:
            showInfoBuffer.append(Constants.StringConst.LOADING);
            break;
        case DIALOG_FOCUSING:
            showInfoBuffer.append(Constants.StringConst.ADDING_COLLECTION);
            break;
        case DEL_SKU_CONNECTION:
            showInfoBuffer.append(Constants.StringConst.DELETING_COLLECTION);
            break;
        }
        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setMessage(showInfoBuffer.toString());
        // Cancelable, so the back key can dismiss the dialog before its task ends.
        mLoadingDialog.setCancelable(true);
        return mLoadingDialog;
    }

    /**
     * Called on the main thread by DownloadTask with a non-null reply. A JSONException, such as
     * from a missing info, store_id, store_name, click_count_monthly or cashback_type key, is
     * caught at the end and stops the rest of the rendering, which leaves later views unchanged.
     */
    public void setResult(JSONObject obj) {
        try {
            info = obj.getJSONObject("info");
            if ((null == info) || info.toString().equals("")) {
                String noInfoText = getResources().getString(R.string.merchant_detail_no_info);
                CustomToast.showToast(noInfoText);
                this.finish();
            }
            // The logo address is derived from store_id, and the image is fetched only when the
            // image-loading setting allows it.
            String imageUrl = "http://www.pricehub.example/img/pricehub.example/store_logo/" + info.getString("store_id") + ".png";
            ImageView img = (ImageView) findViewById(R.id.b2c_shop_img);
            resMap.put("store_id", info.getString("store_id"));
            resMap.put("image_url", imageUrl);
            if (UserStateUtil.isLoadingImage()) {
                imageLoader.DisplayImage(imageUrl, img);
            }
            String storeName = info.getString("store_name");
            ((TextView) findViewById(R.id.b2c_store_name)).setText(storeName);
            resMap.put("name", storeName);
            float avg_rating = 0;
            // Optional numeric fields here count as 0 when they are missing, empty or the text
            // null.
            if (info.has("avg_rating") && !info.getString("avg_rating").equals("")
                    && !info.getString("avg_rating").equals("null")) {
                avg_rating = Float.parseFloat(info.getString("avg_rating"));
            }
            // Rounds down unless the fraction exceeds 0.75: 3.8 gives 4, while 3.75 and 3.7 give
            // 3.
            int star_index = (int) avg_rating;
            if ((avg_rating - star_index) > 0.75) {
                star_index++;
            }
            // Share fields get defaults when absent: cashback becomes 0 and spid becomes empty;
            // price is stored only when present.
            if (info.has("localized_cashback")) {
                resMap.put("localized_cashback", info.getString("localized_cashback"));
            } else {
                resMap.put("localized_cashback", "0");
            }
            if (info.has("spid")) {
                resMap.put("spid", info.getString("spid"));
            } else {
                resMap.put("spid", "");
            }
            if (info.has("price")) {
                resMap.put("price", info.getString("price"));
            }
            String click_count_monthly = info.getString("click_count_monthly");
            // getString throws when click_count_monthly is missing, so this check only guards an
            // empty value; the text reads prompt1, the count, prompt2, the store name, then
            // prompt3.
            if ((null != click_count_monthly) && (!click_count_monthly.equals(""))) {
                Resources res = getResources();
                String part1 = res.getString(R.string.merchant_detail_prompt1);
                String part2 = res.getString(R.string.merchant_detail_prompt2);
                String part3 = res.getString(R.string.merchant_detail_prompt3);
                mGoShoppingNum.setText(part1 + click_count_monthly + part2 + storeName + part3);
                mGoShoppingNum.setVisibility(View.VISIBLE);
            }
            float rate_min = 0;
            if (info.has("rate_min") && !info.getString("rate_min").equals("")
                    && !info.getString("rate_min").equals("null")) {
                rate_min = Float.parseFloat(info.getString("rate_min"));
            }

            float rate_max = 0;
            if (info.has("rate_max") && !info.getString("rate_max").equals("")
                    && !info.getString("rate_max").equals("null")) {
                rate_max = Float.parseFloat(info.getString("rate_max"));
            }

            Float avgRate = (float) 0;
            if (info.has("rate_avg") && !info.getString("rate_avg").equals("")
                    && !info.getString("rate_avg").equals("null")) {
                // rate_avg is divided by 100 for display, so 250 shows as 2.5.
                avgRate = Float.parseFloat(info.getString("rate_avg")) / 100;
            }

            // Equal minimum and maximum, compared before scaling, take the flat-rate branch; this
            // also happens when both are missing and count as 0. A store_id of 7130 always takes
            // the highest-rate branch. For example, rate_min 300 with rate_max 500 shows 5.0 under
            // the highest label.
            if ((rate_min == rate_max) && !info.getString("store_id").equals("7130")) {
                ((TextView) findViewById(R.id.b2c_cashback_type)).setText(Constants.StringConst.ALL);
                // Cash cashback is shown with a percent sign; any other type uses the DOUBLE unit
                // text, and resMap's rate adds POINT after it.
                if (info.getString("cashback_type").equals("cash")) {
                    ((TextView) findViewById(R.id.b2c_shop_rate)).setText("" + avgRate);
                    ((TextView) findViewById(R.id.b2c_shop_rate_type)).setText("%");
                    ((TextView) findViewById(R.id.b2c_shop_rate_type)).setVisibility(View.VISIBLE);
                    resMap.put("rate", Constants.StringConst.ALL_BACK + avgRate + "%");
                } else {
                    ((TextView) findViewById(R.id.b2c_shop_rate)).setText("" + avgRate);
                    ((TextView) findViewById(R.id.b2c_shop_rate_type)).setText(Constants.StringConst.DOUBLE);
                    ((TextView) findViewById(R.id.b2c_shop_rate_type)).setVisibility(View.VISIBLE);
                    resMap.put("rate", Constants.StringConst.ALL_BACK + avgRate + Constants.StringConst.DOUBLE
                            + Constants.StringConst.POINT);
                }
            }
            else {
                ((TextView) findViewById(R.id.b2c_cashback_type)).setText(Constants.StringConst.HIGHTEST);
                // Both sub-branches show rate_max divided by 100 and differ only in the unit text.
                if (info.getString("cashback_type").equals("cash")) {
                    // rate_max is read once above, where "null" or "" counts as 0.
                    String max_rate = String.valueOf(rate_max / 100);
                    ((TextView) findViewById(R.id.b2c_shop_rate)).setText(max_rate);
                    ((TextView) findViewById(R.id.b2c_shop_rate_type)).setText("%");
                    ((TextView) findViewById(R.id.b2c_shop_rate_type)).setVisibility(View.VISIBLE);
                    resMap.put("rate", Constants.StringConst.HIGHTEST_BACK + max_rate + "%");
                } else {
                    // rate_max is read once above, where "null" or "" counts as 0.
                    String max_rate = String.valueOf(rate_max / 100);
                    ((TextView) findViewById(R.id.b2c_shop_rate)).setText(max_rate);
                    ((TextView) findViewById(R.id.b2c_shop_rate_type)).setText(Constants.StringConst.DOUBLE
                            + Constants.StringConst.POINT);
                    ((TextView) findViewById(R.id.b2c_shop_rate_type)).setVisibility(View.VISIBLE);
                    resMap.put("rate", Constants.StringConst.HIGHTEST_BACK + max_rate + Constants.StringConst.DOUBLE + Constants.StringConst.POINT);
                }
            }
            // Each section buffer stays empty when its field is missing, empty or the text null,
            // which leaves only that section's heading in the page.
            mB2cStoreCashbackDetail = new StringBuffer();
            if ((info.has("detail")) && (!info.getString("detail").equals("")) && (!info.getString("detail").equals("null"))) {
                mB2cStoreCashbackDetail.append(info.getString("detail"));
            }
            mB2cStoreErrorInfo = new StringBuffer();
            if ((info.has("warning")) && (!info.getString("warning").equals("")) && (!info.getString("warning").equals("null"))) {
                mB2cStoreErrorInfo.append(info.getString("warning"));
            }
            mB2cStoreInfo = new StringBuffer();
            if ((info.has("description")) && (!info.getString("description").equals("")) && (!info.getString("description").equals("null"))) {
                mB2cStoreInfo.append(info.getString("description"));
            }
            // The page has three headed sections in this order: cashback detail, notes and store
            // description, each with its own inline styles; server HTML is inserted as received.
            StringBuffer showInfoBuffer = new StringBuffer();
            showInfoBuffer.append("<h2>返利详情</h2>");
            showInfoBuffer
                    .append("<style>body{background:#fff;padding:3px;margin:0;font-size:8pt;}table{border-collapse:collapse;width:100%;}td,th{min-width:60px;border:1px solid #eee;font-size:8pt;}th{background:#f7f7f7;padding:3px}#his-commission,.toggle-door{display:none}</style>");
            showInfoBuffer.append(mB2cStoreCashbackDetail.toString());
            showInfoBuffer.append("<h2>注意事项</h2>");
            showInfoBuffer
                    .append("<style>body{background:#fff;padding:3px;margin:3px 0;font-size:8pt;}ol{padding:0 5px 0 20px;margin:0;list-style:decimal outside;}</style>");
            showInfoBuffer.append(mB2cStoreErrorInfo.toString());
            showInfoBuffer.append("<h2>商家简介</h2>");
            showInfoBuffer.append(mB2cStoreInfo);
            // A null base URL loads the markup as data, with UTF-8 encoding.
            mWebView.loadDataWithBaseURL(null, showInfoBuffer.toString(), "text/html", "utf-8", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles collection. A logged-out user gets a toast and the login screen with CLEAR_TOP, and
     * this activity closes; otherwise isCollected picks the delete or the add request, each passed
     * through Utils.createSignature before posting.
     */
    private void B2CShopCollection() {
        if (!UserStateUtil.isLogin()) {
            CustomToast.showToast(Constants.StringConst.LOGIN_FIRST);
            Intent toLogin = new Intent(this, LoginActivity.class);
            toLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(toLogin);
            this.finish();
        } else {
            StringBuffer collectingData = new StringBuffer();
            if (isCollected) {
                collectingData = deleteCollectionData();
                DelCollectTask delCollectTask = new DelCollectTask();
                delCollectTask.execute(Utils.createSignature(collectingData.toString()));
            } else {
                collectingData = addCollectionData();
                AddCollectTask aTask = new AddCollectTask();
                String executeString = Utils.createSignature(collectingData.toString());
                aTask.execute(executeString);
            }
        }
    }

    /**
     * Logged-out users simply see the bar unselected; otherwise the server is asked whether this
     * merchant's page is already collected.
     */
    private void getCollectionStatus() {
        if (!UserStateUtil.isLogin()) {
            setCollectUnselected();
        } else {
            StringBuffer collectionData = getCollectionData();
            CheckCollectingStatus aTask = new CheckCollectingStatus();
            String executeString = Utils.createSignature(collectionData.toString());
            aTask.execute(executeString);
        }

    }

    /**
     * The check and add requests both identify the merchant by its page URL, URL-encoded as the
     * url parameter. If info is still null, the exception is caught and the partly built buffer is
     * returned.
     */
    private StringBuffer getCollectionData() {
        StringBuffer collectionData = new StringBuffer();
        try {
            StringBuffer shopUrl = new StringBuffer();
            shopUrl.append("http://www.pricehub.example/merchant_detail?");
            shopUrl.append("store_id=" + info.getString("store_id"));
            collectionData.append("http://api.pricehub.example/api/user/check_list_item?");
            collectionData.append("&url=" + URLEncoder.encode(shopUrl.toString(), "UTF-8"));
            collectionData.append(Utils.addLogInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return collectionData;
    }

    /**
     * Sends back the value and result_type stored by CheckCollectingStatus, appended without
     * encoding.
     */
    private StringBuffer deleteCollectionData() {
        StringBuffer collectionData = new StringBuffer();
        try {
            collectionData.append("http://api.pricehub.example/api/user/delete_list_item?");
            collectionData.append("&value=" + mCollectionValue);
            collectionData.append("&result_type=" + mCollectionType);
            collectionData.append(Utils.addLogInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return collectionData;
    }

    private StringBuffer addCollectionData() {
        StringBuffer collectionData = new StringBuffer();
        try {
            StringBuffer skuUrl = new StringBuffer();
            skuUrl.append("http://www.pricehub.example/merchant_detail?");
            skuUrl.append("store_id=" + info.getString("store_id"));
            collectionData.append("http://api.pricehub.example/api/user/add_list_item?");
            collectionData.append("&url=" + URLEncoder.encode(skuUrl.toString(), "UTF-8"));
            collectionData.append(Utils.addLogInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return collectionData;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        // The prompt gets this listener only after a failed load, so tapping it retries the
        // download.
        case R.id.network_prompt:
            checkNetWorkState();
            break;
        }
    }

    /**
     * The bar's selected state and text show whether the merchant is collected.
     */
    private void setCollectUnselected() {
        mCollectText.setText(Constants.StringConst.COLLECTION);
        mCollectBar.setSelected(false);
    }

    private void setCollectSelected() {
        mCollectText.setText(Constants.StringConst.COLLECTED);
        mCollectBar.setSelected(true);
    }

    private void shareTo() {
    }

    /**
     * Copies the share fields from resMap; the share link carries the store_id and the shop app
     * marker.
     */
    private ShareInfo copyMaptoShareInfo() {
        ShareInfo sinfo = new ShareInfo();
        sinfo.setStoreId(resMap.get("store_id"));
        sinfo.setSku(resMap.get("sku"));
        sinfo.setName(resMap.get("name"));
        sinfo.setCashBack(resMap.get("localized_cashback"));
        sinfo.setImageUrl(resMap.get("image_url"));
        sinfo.setSpid(resMap.get("spid"));
        sinfo.setRate(resMap.get("rate"));
        StringBuffer sb = new StringBuffer();
        sb.append("http://api.pricehub.example/merchant_detail?");
        sb.append("&store_id=" + resMap.get("store_id"));
        sb.append("&app=shop");
        sinfo.setUrl(sb.toString());
        return sinfo;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Records the server's collection status without touching the bar. Both ok and exist count as
     * collected, and value and result_type are kept only when the reply has them.
     */
    class CheckCollectingStatus extends AsyncTask<String, Integer, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject result = NetworkUtil.doPost(params[0]);
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                JSONObject infoJsonObject = result.getJSONObject("info");
                String status = infoJsonObject.getString("status");
                if (status.equals("ok") || status.equals("exist")) {
                    isCollected = true;
                } else {
                    isCollected = false;
                }
                if (infoJsonObject.has("value")) {
                    mCollectionValue = infoJsonObject.getString("value");
                }
                if (infoJsonObject.has("result_type")) {
                    mCollectionType = infoJsonObject.getString("result_type");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    class DelCollectTask extends AsyncTask<String, Integer, JSONObject> {

        @Override
        protected void onPreExecute() {
            // The deleting dialog is shown on the main thread before the post starts.
            MerchantDetailActivity.this.showDialog(DEL_SKU_CONNECTION);
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject result = NetworkUtil.doPost(params[0]);
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                JSONObject infoJsonObject = result.getJSONObject("info");
                String status = infoJsonObject.getString("status");
                // A status of ok or exist is reported as a failed delete and leaves the state
                // alone; any other status counts as removed and unselects the bar.
                if (status.equals("ok") || status.equals("exist")) {
                    CustomToast.showToast(Constants.StringConst.DELETE_COLLECTION_FAILED);
                } else {
                    CustomToast.showToast(Constants.StringConst.ALREADY_DELETE_COLLECTION);
                    isCollected = false;
                    setCollectUnselected();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // removeDialog discards the dialog, so the next showDialog with this id rebuilds it
            // through onCreateDialog.
            MerchantDetailActivity.this.removeDialog(DEL_SKU_CONNECTION);
            super.onPostExecute(result);
        }
    }

    /**
     * Both ok and exist mark the merchant collected and select the bar, each with its own toast;
     * any other status only shows the failure toast.
     */
    class AddCollectTask extends AsyncTask<String, Integer, JSONObject> {

        @Override
        protected void onPreExecute() {
            MerchantDetailActivity.this.showDialog(DIALOG_FOCUSING);
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject result = NetworkUtil.doPost(params[0]);
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                JSONObject infoJsonObject = result.getJSONObject("info");
                String status = infoJsonObject.getString("status");
                if (status.equals("ok")) {
                    CustomToast.showToast(Constants.StringConst.COLLECTED_SUCCESS);
                    isCollected = true;
                    setCollectSelected();
                } else if (status.equals("exist")) {
                    CustomToast.showToast(Constants.StringConst.ADDING_COLLECTION);
                    isCollected = true;
                    setCollectSelected();
                } else {
                    CustomToast.showToast(Constants.StringConst.COLLECTED_FAIL);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MerchantDetailActivity.this.removeDialog(DIALOG_FOCUSING);
            super.onPostExecute(result);
        }
    }
    /**
     * Loading overlay shown while DownloadTask runs; it is assigned in onCreate.
     */
    private LoadingInfoView mLoadinglayout = null;
    /**
     * Loads the merchant details with a GET; the overlay is shown before the request and hidden
     * once the reply arrives.
     */
    class DownloadTask extends AsyncTask<String, Integer, JSONObject> {

        @Override
        protected void onPreExecute() {
            mLoadinglayout.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = NetworkUtil.doGet(params[0]);
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            mLoadinglayout.setVisibility(View.GONE);
            // A null reply hides the content and shows the network prompt, wiring the prompt to
            // onClick for a retry; otherwise the content is shown and setResult renders the reply.
            if (null == result) {
                findViewById(R.id.content_body).setVisibility(View.GONE);
                findViewById(R.id.network_prompt).setVisibility(View.VISIBLE);
                findViewById(R.id.network_prompt).setOnClickListener(MerchantDetailActivity.this);
            } else {
                findViewById(R.id.content_body).setVisibility(View.VISIBLE);
                findViewById(R.id.network_prompt).setVisibility(View.GONE);
                setResult(result);
            }
            super.onPostExecute(result);
        }

    }
}
