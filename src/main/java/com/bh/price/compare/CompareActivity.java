/*
 * Shows the price comparison for one product code as a list of store offers, with two more tabs
 * for product details and history. The work is a chain of background tasks that hand off through
 * shared fields. DownloadTask registers the product and gets a search token (mQcs) and a first
 * progress value. GetCompareInfo then loads product info into the header and the two extra tabs,
 * and starts updateListThread. That runnable polls progress on the main Handler until it passes
 * 0.9, fetches the offers sorted by ascending price, and setResult turns them into mResourceList
 * rows for CompareAdapter.
 */
package com.bh.price.compare;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priletra.price.R;
import com.bh.price.android.UpdateGtinInfoDialog;
import com.bh.price.browser.BrowserActivity;
import com.bh.price.cache.ImageDownloader;
import com.bh.price.home.Constants.StringConst;
import com.bh.price.log.DebugLog;
import com.bh.price.log.RemoteLog;
import com.bh.price.search.ProdBasicInfo;
import com.bh.price.util.ApiUtils;
import com.bh.price.util.CustomToast;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.UserStateUtil;
import com.bh.price.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the back button and the three tab labels in the list header; list rows are
 * handled by the item click listener set in setResult.
 */
public class CompareActivity extends FragmentActivity implements View.OnClickListener{
    private static final String Tag = "CompareActivity";
    /**
     * Passed as the unit argument of TextView.setTextSize when a tab label is resized.
     */
    private static final int TextType = 1;

    private ListView         mCompareList = null;
    private View mListFooter = null;
    private View mListFooterLayout = null;
    private View mListHeader = null;
    private View mListHeaderMismatch = null;
    private View mListHeaderView = null;
    
    private View mCompareNumLayout = null;
    private View mCompareDetailLayout = null;
    private View mCompareHistoryLayout = null;
    private TextView mNumText = null;
    private TextView mDetailText = null;
    private TextView mHistoryText = null;
    private ImageView mNumImage = null;
    private ImageView mDetailImage = null;
    private ImageView mHistoryImage = null;
    
    /**
     * One map of strings per offer row, filled by getResList. CompareAdapter, the row click
     * handler, goBuy, the log senders and showMoreCompare all read it. List index equals ListView
     * position minus one, because the header takes position 0.
     */
    List<HashMap<String, String>> mResourceList = new ArrayList<HashMap<String,String>>();
    private LayoutInflater  mInflater = null;
    private CompareAdapter  mAdapter = null;
    
    private ImageDownloader mDownloader = null;
    /**
     * Product summary passed in by the caller. Only initHeader reads it, and only on the search
     * path.
     */
    private ProdBasicInfo   pBI = null;
    /**
     * Holds the api_url extra as given. StringBuffer.append writes "null" when the extra is
     * absent.
     */
    private StringBuffer    mCurrentApi = null;
    
    private CompareDetailAdapter mDetailAdapter = null;
    private CompareHistoryAdapter mHistoryAdapter = null;
    
    private JSONObject mSkuInfo;
    private Handler mHandler;
    
    private String mApiUrl;
    private String  mExecuteUrl;
    private String  mQcs;
    /**
     * Search progress parsed from the server's info.progress. It is compared against 0.9 to decide
     * between polling again and loading the final list, and stays 0 until a response carries a
     * progress value.
     */
    private float   mProgress;
    /**
     * Last response stored by a GetProgress task. It is read on the main thread one second after
     * that task starts.
     */
    private JSONObject mProgressObject;
    /**
     * Last response stored by a GetInfo task. The final-fetch task reads it back in onPostExecute.
     */
    private JSONObject mResultObject;
    private Dialog mUpdateGtinDialog;
    
    /**
     * Product code used in every request URL. It is taken from the api_url extra or the gtin extra
     * in getApiUrlString.
     */
    private String mGtin = "";
    private boolean isScan = false;
    private boolean isCompare = false;
    private boolean isCollected = false;
    private boolean isSearch = false;
    private String mReferencePrice = "";
    /**
     * Set by setCompareInfo from root_browse_id. CompareAdapter reads it to hide or show each
     * row's title block.
     */
    private boolean isShowTitle = true;
    public boolean getIsShowTitle(){
        return isShowTitle;
    }

    private FragmentManager mFragManager =null;
    /**
     * One fragment instance reused for every "more offers" click. showMoreCompare swaps its data
     * and re-adds it.
     */
    private MoreCompareFragment mFragment =null;
    
    /**
     * Log parameters collected across the flow (scan flag, keyword, gtin, counts). setResult sends
     * them once the final list is built.
     */
    Map<String, String> logInfo = new HashMap<String, String>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The disk cache is set up before the first ImageDownloader is made, so images in the
        // header and rows can use it.
        ImageDownloader.initDiskCache(CompareActivity.this, "compare");
        mDownloader = new ImageDownloader();
        mCurrentApi = new StringBuffer();
        String cmpApi = getIntent().getStringExtra("api_url");
        mCurrentApi.append(cmpApi);
        pBI = (ProdBasicInfo)getIntent().getSerializableExtra("basic_info");
        mInflater = getLayoutInflater();
        
        // "is_scan" is logged as soon as the extra exists, even when its value is false. isScan
        // itself follows the value.
        if (getIntent().hasExtra("isscan")) {
            isScan = getIntent().getBooleanExtra("isscan", false);
            logInfo.put("is_scan", "y");
        }
        if (getIntent().hasExtra("iscompare")) {
            isCompare = getIntent().getBooleanExtra("iscompare", false);
        }
        if (getIntent().hasExtra("isSearch")) {
            isSearch = getIntent().getBooleanExtra("isSearch", false);
        }
        logInfo.put("type", "compare");
        // The gtin copied here is overwritten later in getApiUrlString with the value actually
        // used in requests.
        if(getIntent().hasExtra("keyword")){
            logInfo.put("keyword",getIntent().getStringExtra("keyword"));
            logInfo.put("browse_id",getIntent().getStringExtra("browse_id"));
            logInfo.put("gtin",getIntent().getStringExtra("gtin"));
        }
        // The layout must be set before initViews looks up views. The flags above must be read
        // first because initViews uses them. initData goes last because it starts the network
        // chain.
        setContentView(R.layout.activity_compare);
        initViews();
        initFragment();
        initData();
    }
    
    @SuppressWarnings("deprecation")
    private void initViews(){
        mCompareList = (ListView) findViewById(R.id.priceoz_details_mainlist);
        mListFooter = mInflater.inflate(R.layout.priceoz_list_loading, null);
        mListHeader = mInflater.inflate(R.layout.compare_list_header, null);
        
        mCompareList.setFooterDividersEnabled(false);
        mCompareList.setHeaderDividersEnabled(false);
        
        mListFooterLayout = mListFooter.findViewById(R.id.priceoz_list_loading_layout);
        mListHeaderMismatch = mListHeader.findViewById(R.id.priceoz_report_mismatch_layout);
        mListHeaderView = mListHeader.findViewById(R.id.priceoz_details_listheader_id);
        
        initLables();
        
        // The mismatch block is hidden in every case. The header body is hidden for scans and
        // compares until setResult makes it visible once offers arrive.
        if ( isScan ) {
            mListHeaderMismatch.setVisibility(View.GONE);
            mListHeaderView.setVisibility(View.GONE);
        }
        else if ( isCompare ) {
            mListHeaderMismatch.setVisibility(View.GONE);
            mListHeaderView.setVisibility(View.GONE);
        }
        else {
            mListHeaderMismatch.setVisibility(View.GONE);
            mListHeaderView.setVisibility(View.VISIBLE);
        }
        // Only the search path has a ProdBasicInfo to fill the header before any network answer.
        // Other paths fill it later in setCompareInfo.
        if (isSearch) {
            initHeader();
        }
        
        // The header is added before setAdapter, which older ListView versions require for header
        // views.
        mCompareList.addHeaderView(mListHeader);
        mAdapter = new CompareAdapter();
        mCompareList.setAdapter(mAdapter);
        
        // The footer shows the loading row while progress is at or below 0.9. setResult removes it
        // once the final list is shown.
        mCompareList.addFooterView(mListFooter);
        
        findViewById(R.id.back).setOnClickListener(CompareActivity.this);
    }
    private void initLables(){
        mCompareNumLayout = mListHeader.findViewById(R.id.compare_number_layout);
        mCompareDetailLayout = mListHeader.findViewById(R.id.compare_detail_layout);
        mCompareHistoryLayout = mListHeader.findViewById(R.id.compare_history_layout);
        
        mNumText = (TextView) mListHeader.findViewById(R.id.number_search_title);
        // The offer-count tab starts as the selected label, matching the list adapter set in
        // initViews.
        mNumText.setSelected(true);
        mDetailText = (TextView) mListHeader.findViewById(R.id.detail_search_title);
        mHistoryText = (TextView) mListHeader.findViewById(R.id.history_search_title);
        mNumImage = (ImageView) mListHeader.findViewById(R.id.number_search_bg);
        mDetailImage = (ImageView) mListHeader.findViewById(R.id.detail_search_bg);
        mHistoryImage = (ImageView) mListHeader.findViewById(R.id.history_search_bg);
        
        mCompareNumLayout.setOnClickListener(CompareActivity.this);
        mCompareDetailLayout.setOnClickListener(CompareActivity.this);
        mCompareHistoryLayout.setOnClickListener(CompareActivity.this);
    }
    
    private void initHeader(){
        ImageView img = (ImageView) mListHeader.findViewById(R.id.details_prodimage);
        TextView name = (TextView) mListHeader.findViewById(R.id.details_prodInfo);
        TextView author = (TextView) mListHeader.findViewById(R.id.details_prodGroup);
        TextView price = (TextView) mListHeader.findViewById(R.id.item_low_price);
        // pBI comes straight from the intent extra. This runs only when isSearch is set, so that
        // caller is expected to pass basic_info.
        mDownloader.DisplayImage(pBI.getImgUrl(), img);
        name.setText(pBI.getName());
        author.setText(pBI.getAuthor());
        price.setText(String.format(getResources().getString(R.string.comapre_item_price), pBI.getPrice()));
    }
    private void initFragment(){

        mFragManager = getSupportFragmentManager();
        // Only creates the fragment. It is attached later by showMoreCompare inside the container
        // R.id.compare_content.
        mFragment    = MoreCompareFragment.newInstance();

    }
    private void initData(){

        DebugLog.d(Tag,"init data");
        // Created on the main thread, so updateListThread and every postDelayed call from it run
        // on the UI thread.
        mHandler = new Handler();
        String apiUrl = getApiUrlString();
        // Starts the chain: DownloadTask, then GetCompareInfo, then updateListThread polling, then
        // setResult.
        new DownloadTask().execute(apiUrl);
    }
    
    private String getApiUrlString(){
        StringBuffer apiUrl = new StringBuffer();
        Intent searchIntent = getIntent();
        if(searchIntent.hasExtra("api_url")){
            String url = searchIntent.getStringExtra("api_url");
            // finish() only schedules the close. The method still goes on to build and return a
            // URL from the empty string.
            if(url.equals(""))
            {
                CustomToast.showToast(StringConst.ERROR_URL);
                finish();
            }
            // getGtin returns null when the URL has no "gtin=" followed by digits.
            mGtin = getGtin(url);
        } else if(searchIntent.hasExtra("gtin")){
            mGtin = getIntent().getStringExtra("gtin");
            // A 13-digit code gets a leading zero to make 14 digits, e.g. "1234567890123" becomes
            // "01234567890123". Codes of any other length are used as given.
            if(mGtin!=null&&mGtin.length()==13){
                mGtin = "0"+mGtin;
            }
        }
        logInfo.put("gtin", mGtin);
        apiUrl.append(ApiUtils.getProdRegister());
        apiUrl.append("gtin=" + mGtin);
        if (isScan)
        {
            apiUrl.append("&is_scan=y");
        }
        apiUrl.append(Utils.addLogInfo());
        // The signature is made over the whole query, including the log parameters, so nothing may
        // be appended after this call.
        String executeUrl = Utils.createSignature(apiUrl.toString());
        return executeUrl;
    }
    
    /**
     * Builds the product-info request with 160 px thumbnails and hands it to GetCompareInfo. That
     * task's onPostExecute is what starts offer polling.
     */
    private void getSkuInfo(){
        StringBuffer compareInfo = new StringBuffer();
        compareInfo.append(ApiUtils.getProdInfo());
        compareInfo.append("gtin=" + mGtin);
        if (isScan)
        {
            compareInfo.append("&is_scan=y");
        }
        compareInfo.append("&thumbnails=160");
        compareInfo.append(Utils.addLogInfo());
        GetCompareInfo compareInfoTask = new GetCompareInfo();
        compareInfoTask.execute(compareInfo.toString());
    }

    /**
     * Takes the first "gtin=" followed by one or more digits and drops the five characters of
     * "gtin=". For example, "...?gtin=0123&x=1" yields "0123".
     */
    private String getGtin(String url){
        String gtinString = null;
        Pattern pattern = Pattern.compile("gtin=[0-9]+");
        Matcher matcher = pattern.matcher(url);
        if(matcher.find()){
            gtinString = matcher.group();
            gtinString = gtinString.substring(5, gtinString.length());
        }
        return gtinString;
    }
    
    /**
     * Reads info.qcs, or info.msg when qcs is absent, so a server message can take the token's
     * place. A null object, a missing info, or a JSON error all give "".
     */
    private String getQcs(JSONObject object){
        String qcsString = "";
        try {
            if(object!=null&&object.has("info")&&object.getJSONObject("info").has("qcs")){
                qcsString = object.getJSONObject("info").getString("qcs");
            }
            else if(object!=null&&object.has("info")&&object.getJSONObject("info").has("msg")){
                qcsString = object.getJSONObject("info").getString("msg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return qcsString;
    }
    /**
     * mProgress changes only when the response has info.progress. A null or incomplete response
     * leaves the previous value. A non-numeric string throws NumberFormatException, which this
     * catch does not handle.
     */
    private void getCompareProgress(JSONObject result){
        try {
            if (result!=null&&result.has("info")
                    &&result.getJSONObject("info").has("progress")) {
                mProgress = Float.parseFloat(result.getJSONObject("info").getString("progress"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shows the bad-barcode toast and closes the screen. DownloadTask uses it for every failure:
     * bad_ean, no token, or no progress response.
     */
    private void DealBadEan()
    {
        CustomToast.showToast(StringConst.ErrorBarcodeString);
        finish();
    }
    
    /**
     * Fills the header title and image from the product-info response and sets isShowTitle.
     * image_url is read first with getString, so if it is missing the JSONException skips every
     * later field. The header is still drawn, with an empty ProdBasicInfo.
     */
    private void setCompareInfo(JSONObject result){
        ProdBasicInfo prodBasic = new ProdBasicInfo();
        try {
            JSONObject info = result.getJSONObject("info");
            prodBasic.setImgUrl(info.getString("image_url"));
            if(info.has("creator")){
                prodBasic.setAuthor(info.getString("creator"));
            }
            // When both creator and author are present, author wins because it is set second.
            if(info.has("author")){
                prodBasic.setAuthor(info.getString("author"));
            }
            if(info.has("brand")){
                prodBasic.setBrand(info.getString("brand"));
            }
            if(info.has("city")){
                prodBasic.setCity(info.getString("city"));
            }
            if(info.has("title")){
                prodBasic.setName(info.getString("title"));
            }
            if(info.has("reference_price")){
                float price = Float.parseFloat(info.getString("reference_price"));
                // The reference price arrives in hundredths and is shown with two decimals in the
                // default locale. For example, "1999" becomes "19.99".
                prodBasic.setPrice(String.format("%.2f", price/100));
            }
            if (info.has("root_browse_id")) {
                String rootBrowseId = info.getString("root_browse_id");
                // Root browse ids "10", "17" and "19" hide row titles. Any other id shows them.
                // When the key is absent, the current value is kept.
                if (rootBrowseId.equals("10")||rootBrowseId.equals("17")||rootBrowseId.equals("19")) {
                    isShowTitle = false;
                }else {
                    isShowTitle = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ImageView img = (ImageView) mListHeader.findViewById(R.id.details_prodimage);
        TextView name = (TextView) mListHeader.findViewById(R.id.details_prod_title);
        // Whether images load at all follows the user setting read here, before DisplayImage is
        // called.
        mDownloader.setLoadingImage(UserStateUtil.isLoadingImage());
        mDownloader.DisplayImage(prodBasic.getImgUrl(), img);
        name.setText(prodBasic.getName());
    }
    /**
     * Shows the update-code dialog for mGtin. The image and the first button both lead to
     * JumpToUpdateGtin, and the second button closes the dialog and the screen.
     */
    private void updateGtin(){
        mUpdateGtinDialog = new UpdateGtinInfoDialog(this, R.style.MyDialog, mGtin , new UpdateGtinInfoDialog.UpdateGtinInfoDialogListener() {
            
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                case R.id.activity_image:
                case R.id.button1:
                    JumpToUpdateGtin();
                    break;
                case R.id.button2:
                    backToPreview();
                    break;

                default:
                    break;
                }
            }

        });
        mUpdateGtinDialog.show();
    }

    private void backToPreview(){
        mUpdateGtinDialog.dismiss();
        this.finish();
    }
    
    private void JumpToUpdateGtin (){
    }
    
    /**
     * Rebuilds the offer list from a result response. The list is cleared first, so an early
     * return leaves it empty. Past 0.9 progress it reads result_count, updates the count tab, may
     * award scan points, and then parses rows and stats. The adapter, header, footer and click
     * listener are reset unless the search is finished and nothing was found.
     */
    public void setResult(JSONObject jsonObject) {
        DebugLog.d(Tag, "setResult");
        mResourceList.clear();
        int resultCount = 0;
        // The float is widened to double here. A server value of "0.9" becomes about 0.89999998,
        // which still counts as in progress; "1" or "0.95" take the else branch.
        if(mProgress<=0.9){
            mListFooter.setVisibility(View.VISIBLE);
        }else{
            mListFooterLayout.setVisibility(View.GONE);
            if(jsonObject == null)return;
            try {
                // org.json renders a JSON null as the string "null", so a null "results" is
                // rejected here together with an empty one.
                if(jsonObject.has("results") && !jsonObject.getString("results").equals("")&&!jsonObject.getString("results").equals("null")){
                    String countString = "";
                    if(jsonObject.has("result_count")){
                        countString = jsonObject.getString("result_count");
                        if(countString!=null&&!countString.equals("")){
                            // An empty or absent count leaves resultCount at 0. A non-numeric
                            // count throws NumberFormatException, which is not caught here.
                            resultCount = Integer.parseInt(countString);
                        }
                    }
                    DebugLog.d(Tag,"results count : "+countString);
                    logInfo.put("result_count", countString);
                    String numFmt = getResources().getString(R.string.compare_num_lable);
                    mNumText.setText(String.format(numFmt, countString));
                    
                }else{
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            // Points are requested only for a logged-in scan that found at least one offer.
            if(UserStateUtil.isLogin() && isScan && resultCount>0){
                addPoint();
            }
        }
        getResList(jsonObject);
        getStatus(jsonObject);
        // With progress past 0.9 and no rows or a zero count, nothing below runs. The old adapter
        // stays attached to the now-cleared list, and no log is sent.
        if(mProgress>0.9&&(mResourceList.size()==0||resultCount==0)){
            
        }else{
            mAdapter = new CompareAdapter();
            mCompareList.setAdapter(mAdapter);
            mListHeaderView.setVisibility(View.VISIBLE);
            // The footer is removed only once the search is finished. While in progress it stays
            // attached but its loading layout is hidden.
            if( mProgress>0.9 ) {
                mCompareList.removeFooterView(mListFooter);
            }
            mListFooterLayout.setVisibility(View.GONE);
            mCompareList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // Rows carrying the detail or history tag belong to the other tabs and are
                    // ignored here. CompareAdapter rows set only the comapre_results tag.
                    if(null==view.getTag(R.id.comapre_detail)&&null==view.getTag(R.id.comapre_history)){
                        // Position 0 is the header, so position p maps to mResourceList index p-1.
                        // Rows with has_more "yes" open the group fragment; all others, including
                        // rows with no has_more key, go to the store.
                        if(position>0){
                            String hasMore = mResourceList.get(position-1).get("has_more");
                            if(hasMore!=null&&hasMore.equals("yes")){
                                showMoreCompare(position);
                            }else{
                                goBuy(position);
                            }
                        }
                    }
                }
                
            });
            RemoteLog.getSender().setParams(logInfo);
            RemoteLog.getSender().send("http://rc.price-log.example/api/log?");
        }
    }
    
    /**
     * Takes a ListView position and uses position-1. The group results travel as the JSON array
     * string stored by dealGroup.
     */
    private void showMoreCompare(int location){
        mFragment.setCurrentItem(mResourceList.get(location-1));
        mFragment.setCurrentGroup(mResourceList.get(location-1).get("group_res"));
        FragmentTransaction transaction = mFragManager.beginTransaction();
        // The shared fragment may still be attached from an earlier click. It is removed in the
        // same transaction before being added again with the new row's data.
        if ( mFragment.isAdded() ) {
            transaction.remove(mFragment);
        }
        transaction.add(R.id.compare_content, mFragment);
        // With the back stack entry, the back button detaches the fragment and returns to the list
        // instead of closing the screen.
        transaction.addToBackStack("CompareMore");
        transaction.commit();
    }
    /**
     * Takes a ListView position. It sends the buy and item logs first, then opens the offer's
     * url_order in BrowserActivity. rate may be absent from the map, in which case the extra is
     * null.
     */
    private void goBuy(int location){
        sendBuyLog(location - 1);
        sendSkuLog(location - 1);
        String urlOrder = mResourceList.get(location-1).get("url_order");
        String mSkuNum = mResourceList.get(location-1).get("sku");
        String cashbackType = mResourceList.get(location-1).get("cashback_type");
        String mRate   = mResourceList.get(location-1).get("rate");
        String storename = mResourceList.get(location-1).get("store_name");
        // getResList always stores url_order, defaulting to "", so an offer without a link shows
        // the error toast instead of opening a page.
        if(urlOrder.equals(""))
        {
            CustomToast.showToast(StringConst.ERROR_URL);
        }else{
            Intent buyIntent = new Intent(getApplicationContext(),
                    BrowserActivity.class);
            buyIntent.putExtra("url", urlOrder);
            buyIntent.putExtra("rate", mRate);
            buyIntent.putExtra("sku", mSkuNum);
            buyIntent.putExtra("title", storename);
            buyIntent.putExtra("cashback_type", cashbackType);
            startActivity(buyIntent);
        }
    }
    
    /**
     * Takes a list index, not a ListView position. setParams and send are called back to back on
     * the shared sender, so each send carries its own map.
     */
    private void sendBuyLog(int position) {
        Map<String, String> buyLogInfo = new HashMap<String, String>();
        buyLogInfo.put("spid", mResourceList.get(position).get("spid"));
        buyLogInfo.put("store_id", mResourceList.get(position).get("store_id"));
        buyLogInfo.put("sku", mResourceList.get(position).get("sku"));
        buyLogInfo.put("type", "buy");
        RemoteLog.getSender().setParams(buyLogInfo);
        RemoteLog.getSender().send("http://rc.price-log.example/api/log?");
    }
    
    /**
     * Same fields as sendBuyLog, but with type "item". goBuy calls it right after sendBuyLog, so
     * each click produces two log requests.
     */
    private void sendSkuLog(int position) {
        Map<String, String> skuLogInfo = new HashMap<String, String>();
        skuLogInfo.put("spid", mResourceList.get(position).get("spid"));
        skuLogInfo.put("store_id", mResourceList.get(position).get("store_id"));
        skuLogInfo.put("sku", mResourceList.get(position).get("sku"));
        skuLogInfo.put("type", "item");
        RemoteLog.getSender().setParams(skuLogInfo);
        RemoteLog.getSender().send("http://rc.price-log.example/api/log?");
    }

    /**
     * Appends one map per element of "results" to mResourceList. name, store_name, price and
     * group_key are read with getString, so an item missing any of them throws. The outer catch
     * then stops the loop, keeping the rows already added. Optional keys get "" or a default so
     * that the adapter can call equals on them.
     */
    public void getResList(JSONObject jsonObject){
        if(jsonObject!=null){
            try{
                JSONArray array = null;
                if(jsonObject.has("results")){
                    array = jsonObject.getJSONArray("results");
                }
                
                if(array!=null&&array.length()>0){
                    for(int i =0;i<array.length();i++){
                        JSONObject jsonItem = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        String itemname = jsonItem.getString("name");
                        try {
                            // Re-decodes the name from the platform default charset bytes as
                            // UTF-8. If that throws, the original string is kept.
                            itemname = new String(itemname.getBytes(),"utf8");
                        } catch (Exception e) {
                            
                        }
                        map.put("name",itemname);
                        map.put("store_name", jsonItem.getString("store_name"));
                        if(jsonItem.has("seller_name")){
                            map.put("seller_name", jsonItem.getString("seller_name"));
                        }else{
                            map.put("seller_name", "");
                        }
                        map.put("price", jsonItem.getString("price"));
                        if(jsonItem.has("spid")){
                            map.put("spid", jsonItem.getString("spid"));
                        }else{
                            map.put("spid", "");
                        }
                        if(jsonItem.has("sku")){
                            map.put("sku", jsonItem.getString("sku"));
                        }else{
                            map.put("sku", "");
                        }
                        if (jsonItem.has("store_id")) {
                            map.put("store_id", jsonItem.getString("store_id"));
                        }else {
                            map.put("store_id", "");
                        }
                        if (jsonItem.has("qcs")) {
                            map.put("qcs", jsonItem.getString("qcs"));
                        }else {
                            map.put("qcs", "");
                        }
                        // Point offers show the localized point count cut to an integer, e.g.
                        // "12.7" becomes "12" followed by the point suffix. Every other offer must
                        // carry localized_cashback.
                        if (jsonItem.has("cashback_type") && jsonItem.getString("cashback_type").equals("point")) {
                            int cash = (int) Float.parseFloat(jsonItem.getString("localized_point"));
                            map.put("cashback", cash+StringConst.POINT);
                        }
                        else {
                            // Cashback is shown with two decimals in the default locale, e.g.
                            // "3.5" becomes "3.50" followed by the currency symbol.
                            float cashback = Float.parseFloat(jsonItem.getString("localized_cashback"));
                            String cashbackString = String.format("%.2f", cashback);
                            map.put("cashback", cashbackString + StringConst.MONEY_SYMBLE);
                        }
                        if(jsonItem.has("image_url")){
                            String imageUrl = jsonItem.getString("image_url");
                            if(imageUrl!=null){
                                map.put("image_url", imageUrl);
                            }
                        }
                        // An empty rate leaves no "rate" key at all, so goBuy passes a null rate
                        // extra. Otherwise the rate is formatted to two decimals, e.g. "2.5"
                        // becomes "2.50".
                        if(jsonItem.has("rate")&&!jsonItem.getString("rate").equals("")){
                            float rate = Float.parseFloat(jsonItem.getString("rate"));
                            String rateString = String.format("%.2f", rate);
                            map.put("rate", rateString);
                        }
                        if (jsonItem.has("volume")) {
                            map.put("volume", jsonItem.getString("volume"));
                        }
                        if (jsonItem.has("seller_rating")) {
                            map.put("seller_rating", jsonItem.getString("seller_rating"));
                        }
                        if (jsonItem.has("api_url")) {
                            map.put("api_url", jsonItem.getString("api_url"));
                        }
                        // url_order is always present so that goBuy can call equals on it. An
                        // absent link becomes "".
                        if(jsonItem.has("url_order")){
                            map.put("url_order", jsonItem.getString("url_order"));
                        }else{
                            map.put("url_order", "");
                        }
                        if (jsonItem.has("classification")) {
                            map.put("classification", jsonItem.getString("classification"));
                        }else{
                            map.put("classification", "");
                        }
                        // An absent price_type becomes "default", which getPriceType shows with
                        // the self-operated label.
                        if (jsonItem.has("price_type")) {
                            map.put("price_type", jsonItem.getString("price_type"));
                        }else{
                            map.put("price_type", "default");
                        }
                        if (jsonItem.has("shipping_policy")) {
                            map.put("shipping_policy", jsonItem.getString("shipping_policy"));
                        }else{
                            map.put("shipping_policy", "");
                        }
                        // group_key is required and is also the key dealGroup looks up in
                        // group_results.
                        map.put("group_key", jsonItem.getString("group_key"));
                        dealGroup(map,jsonObject);
                        mResourceList.add(map);
                    }
                }
                
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Marks the row as grouped when group_results holds the row's group_key with a non-empty
     * results array. The array string is then kept in group_res for the fragment. When the
     * response has no group_results at all, has_more is not set and the row behaves as a plain
     * offer.
     */
    private void dealGroup(Map<String, String> map, JSONObject json) throws JSONException{
        JSONObject groupJson = null;
        if(json.has("group_results")){
            groupJson = json.getJSONObject("group_results");
        }
        if(groupJson!=null){
            String groupKey = map.get("group_key");
            if(groupJson.has(groupKey)){
                DebugLog.d(Tag, "group_key: "+groupKey);
                JSONArray groupRes = groupJson.getJSONObject(groupKey).getJSONArray("results");
                if(groupRes!=null&&groupRes.length()>=1){
                    map.put("has_more", "yes");
                    map.put("group_res", groupRes.toString());
                }else{
                    map.put("has_more", "no");
                }
            }else{
                map.put("has_more", "no");
            }
        }
    }
    
    /**
     * Writes stats.lowest_price into the header price and logs stats.store_count. A response
     * without stats leaves both unchanged.
     */
    private void getStatus(JSONObject json){
        try {
            if(json.has("stats")){
                JSONObject stat = json.getJSONObject("stats");
                if(stat.has("lowest_price")){
                    TextView itemPrice = (TextView) mListHeader.findViewById(R.id.search_list_item_price);
                    String priceFmt = getResources().getString(R.string.priceoz_price_style);
                    itemPrice.setText(String.format(priceFmt, stat.getString("lowest_price")));
                }
                if (stat.has("store_count")) {
                    logInfo.put("store_result_count", stat.getString("store_count"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Requests scan points for mGtin, signing the whole query. AddPointTask reports the server's
     * answer as a bottom toast.
     */
    private void addPoint(){
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(ApiUtils.getAddPoint());
        urlBuffer.append("&gtin=" + mGtin);
        urlBuffer.append("&reference_price=" + mReferencePrice);
        urlBuffer.append("&is_scan=y");
        urlBuffer.append(Utils.addLogInfo());
        AddPointTask pointTask = new AddPointTask();
        pointTask.execute(Utils.createSignature(urlBuffer.toString()));
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    class CompareAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mResourceList.size();
        }

        @Override
        public Object getItem(int position) {
            return mResourceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup group) {
            ViewHolder mHolder;
            // ViewHolder caching: a new row is inflated and its child views are looked up once,
            // then recycled rows reuse the stored holder.
            if(convertView==null){
                convertView = mInflater.inflate(R.layout.compare_list_item, null);
                mHolder = new ViewHolder();
                mHolder.itemName = (TextView) convertView.findViewById(R.id.item_title);
                mHolder.itemPrice = (TextView) convertView.findViewById(R.id.item_price);
                mHolder.itemType = (TextView) convertView.findViewById(R.id.item_type);
                mHolder.itemBusiness = (TextView) convertView.findViewById(R.id.item_business);
                mHolder.itemStoreName = (TextView) convertView.findViewById(R.id.item_seller);
                mHolder.itemTitleLayout = convertView.findViewById(R.id.item_title_layout);
                mHolder.itemShipping = (TextView) convertView.findViewById(R.id.item_shipping);
                mHolder.itemMore = (TextView) convertView.findViewById(R.id.item_more);
                convertView.setTag(mHolder);
                convertView.setTag(R.id.comapre_results, Tag);
            }else{
                mHolder = (ViewHolder) convertView.getTag();
            }
            // Rows are recycled, so both visibility branches are needed. Otherwise a reused view
            // would keep the previous row's state.
            if (!isShowTitle) {
                mHolder.itemTitleLayout.setVisibility(View.GONE);
            }else{
                mHolder.itemTitleLayout.setVisibility(View.VISIBLE);
            }
            mHolder.itemPrice.setText(String.format(getResources().getString(R.string.comapre_item_price), mResourceList.get(position).get("price")));
            mHolder.itemName.setText(mResourceList.get(position).get("name"));
            mHolder.itemStoreName.setText(mResourceList.get(position).get("store_name"));
            mHolder.itemType.setText(getItemType(mResourceList.get(position).get("classification")));
            mHolder.itemBusiness.setText(getPriceType(mResourceList.get(position).get("price_type")));
            // Uses the has_more flag from dealGroup. A row without the key hides the "more"
            // marker.
            if ( "yes".equals(mResourceList.get(position).get("has_more")) ) {
                mHolder.itemMore.setVisibility(View.VISIBLE);
            }
            else {
                mHolder.itemMore.setVisibility(View.GONE);
            }
            String shippingPolicy = mResourceList.get(position).get("shipping_policy");
            // A JSON null arrives as the string "null", so it is treated like an empty policy and
            // the shipping line is hidden.
            if (shippingPolicy.equals("") || shippingPolicy.equals("null")) {
                mHolder.itemShipping.setVisibility(View.GONE);
            }else{
                mHolder.itemShipping.setText(shippingPolicy);
                mHolder.itemShipping.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
        
    }
    /**
     * Fetches the add-point URL off the main thread, then shows a toast for the OK,
     * ALREADY_SCANNED and DAILY_LIMIT messages. Any other message or a null response shows
     * nothing.
     */
    class AddPointTask extends AsyncTask<String, Integer, JSONObject>{
        @Override
        protected JSONObject doInBackground(String... params) {
            DebugLog.d(Tag, params[0]);
            JSONObject resultJson = NetworkUtil.doGet(params[0]);
            return resultJson;
        }

        @Override
        protected void onPostExecute(JSONObject resultJson) {
            if(resultJson!=null){
                String add_point_msg = "";
                String add_point_count = "";
                try {
                    if(resultJson.has("info")){
                        JSONObject infoObject = resultJson.getJSONObject("info");
                        if(infoObject.has("add_point_msg")){
                            add_point_msg = infoObject.getString("add_point_msg");
                        }
                        if(infoObject.has("add_point_count")){
                            add_point_count = infoObject.getString("add_point_count");
                        }
                    }
                    if (add_point_msg.equals("OK")) {
                        // add_point_count is shown as the server sent it, followed by the point
                        // suffix.
                        CustomToast.showBottomToast(StringConst.COMPARE_SACN_SUCCESS+add_point_count+StringConst.POINT);
                    }else if(add_point_msg.equals("ALREADY_SCANNED")){
                        CustomToast.showBottomToast(StringConst.COMPARE_SCAN_ALREADY);
                    }else if(add_point_msg.equals("DAILY_LIMIT")){
                        CustomToast.showBottomToast(StringConst.COMPARE_SCAN_LIMIT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            super.onPostExecute(resultJson);
        }
              
    }

    @Override
    public void onClick(View v) {
        // The three tab layouts swap the ListView adapter. The header travels with the list, so
        // the tabs stay on screen.
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        case R.id.compare_number_layout:
            showCompareList();
            break;
        case R.id.compare_detail_layout:
            showCompareDetail();
            break;
        case R.id.compare_history_layout:
            showHistoryView();
            break;
            
        default:
            break;
        }
    }
    class ViewHolder{
        private TextView itemPrice;
        private TextView itemName;
        private TextView itemType;
        private TextView itemBusiness;
        private TextView itemStoreName;
        private View itemTitleLayout;
        private TextView itemShipping;
        private TextView itemMore;
    }
    
    /**
     * Maps a classification to a label. null and "" give "". new, used, ebook and rental have
     * their own labels, and any other non-empty value gets the prod_classify_int label.
     */
    public String getItemType(String type){
        String label = "";
        if (type!=null && !type.equals("")) {
            if (type.equals("new")) {
                label = getResources().getString(R.string.prod_classify_new);
            }else if(type.equals("used")){
                label = getResources().getString(R.string.prod_classify_used);
            }else if (type.equals("ebook")) {
                label = getResources().getString(R.string.prod_classify_ebook);
            }else if (type.equals("rental")) {
                label = getResources().getString(R.string.prod_classify_rental);
            }else {
                label = getResources().getString(R.string.prod_classify_int);
            }
        }
        return label;
    }
    
    /**
     * Only "marketplace" gets the market label. "", "default" and any other value get the
     * self-operated label. The argument must not be null, which getResList ensures by always
     * storing price_type.
     */
    public String getPriceType(String priceType){
        String label = "";
        if (priceType.equals("")) {
            label = getResources().getString(R.string.self_business);
        }else if (priceType.equals("default")) {
            label = getResources().getString(R.string.self_business);
        }else if (priceType.equals("marketplace")) {
            label = getResources().getString(R.string.market_business);
        }else {
            label = getResources().getString(R.string.self_business);
        }
        return label;
    }
    /**
     * Registers the product code and gets the search token, then one progress response. Returns
     * null whenever the chain cannot go on, which onPostExecute turns into DealBadEan.
     */
    class DownloadTask extends AsyncTask<String, Integer, JSONObject> {
        
        @Override
        protected void onPreExecute() {
            
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            DebugLog.d(Tag,params[0]);
            JSONObject jsonObject = NetworkUtil.doGet(params[0]);
            // A null response is retried once with the same URL. A second failure makes getQcs
            // return "", which ends the task below.
            if ( jsonObject ==null ) {
                jsonObject = NetworkUtil.doGet(params[0]);
            }
            mQcs = getQcs(jsonObject);
            // "bad_ean", "" and "null" all stop the chain. Since getQcs falls back to info.msg, a
            // message of "bad_ean" also ends the screen.
            if (mQcs.equals("bad_ean") || mQcs.equals("") || mQcs.equals("null")) {
                return null;
            }
            StringBuffer apiUrl = new StringBuffer();
            apiUrl.append(ApiUtils.getProdSeachProgress());
            apiUrl.append("qcs="+mQcs);
            String executeUrl = Utils.createSignature(apiUrl.toString());
            DebugLog.d(Tag,executeUrl);
            // The progress response is returned as it is. onPostExecute reads info.progress from
            // it to seed mProgress before polling starts.
            jsonObject = NetworkUtil.doGet(executeUrl);
            if ( jsonObject ==null ) {
                return null;
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            
            // mProgress is set before getSkuInfo, so the first run of updateListThread already
            // knows whether the search is finished.
            if (result != null ) {
                getCompareProgress(result);
                getSkuInfo();
            }
            else {
                DealBadEan();
            }
            super.onPostExecute(result);
        }
        
    }
    
    /**
     * Stores its response in mProgressObject and returns nothing. The polling runnable reads the
     * field after a fixed pause instead of waiting for onPostExecute.
     */
    class GetProgress extends AsyncTask<String, Integer, String>{
        @Override
        protected String doInBackground(String... params) {
            JSONObject progressResult = NetworkUtil.doGet(params[0]);
            mProgressObject = progressResult;
            return null;
        }
    }
    /**
     * Stores its response in mResultObject and returns nothing. The final fetch overrides
     * onPostExecute to hand that field to setResult.
     */
    class GetInfo extends AsyncTask<String, Integer, String>{
        @Override
        protected String doInBackground(String... params) {
            JSONObject result = NetworkUtil.doGet(params[0]);
            mResultObject = result;
            return null;
        }
    }
    
    // Polls the search progress every few seconds; once it passes 0.9 the final sorted results are loaded
    Runnable updateListThread = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread, since the Handler was created in onCreate; the
            // Thread.sleep in the polling branch blocks the UI while it waits. A closed screen
            // stops polling, also when the first post comes after it closed.
            if (isFinishing()) return;
            // Values above 0.9 load the final list; otherwise the runnable polls again. For
            // example, progress 0.5 polls again, and a later 0.95 makes the next run load the
            // final list.
            if ( mProgress > 0.9 ) {
                StringBuffer apiUrl = new StringBuffer();
                apiUrl.append(ApiUtils.getProdResult());
                apiUrl.append("qcs="+mQcs);
                // mApiUrl keeps only the base and token, before the scan flag, sort and log
                // parameters are added.
                mApiUrl = apiUrl.toString();
                if (isScan)
                {
                    apiUrl.append("&is_scan=y");
                }
                // Offers are requested in ascending localized price, so the list shows the
                // cheapest first.
                apiUrl.append("&sort=localized_price:asc");
                apiUrl.append(Utils.addLogInfo());
                mExecuteUrl = Utils.createSignature(apiUrl.toString());
                DebugLog.d(Tag, mExecuteUrl);
                // The list is set from this final fetch's own answer once it arrives, not from an
                // earlier poll's snapshot and without blocking the UI thread.
                GetInfo getInfoTask = new GetInfo() {
                    @Override
                    protected void onPostExecute(String result) {
                        setResult(mResultObject);
                    }
                };
                getInfoTask.execute(mExecuteUrl);
            }
            else {
                StringBuffer apiUrl = new StringBuffer();
                apiUrl.append(ApiUtils.getProdResult());
                apiUrl.append("qcs="+mQcs);
                apiUrl.append("&sort=localized_price:asc");
                String executeUrl = Utils.createSignature(apiUrl.toString());
                DebugLog.d(Tag, "prod results: " + executeUrl);
                GetInfo getInfoTask = new GetInfo();
                // The result of this fetch is stored in mResultObject but not shown in this
                // branch.
                getInfoTask.execute(executeUrl);

                StringBuffer progressUrl = new StringBuffer();
                progressUrl.append(ApiUtils.getProdSeachProgress());
                progressUrl.append("qcs="+mQcs);
                String progressExecuteUrl = Utils.createSignature(progressUrl.toString());
                DebugLog.d(Tag,"search prod : "+ progressExecuteUrl);
                GetProgress getProgressTask = new GetProgress();
                getProgressTask.execute(progressExecuteUrl);
                
                // After the pause, mProgressObject holds whatever the last finished GetProgress
                // stored. If this poll's request has not returned yet, that is an earlier poll's
                // value. On the first poll it is null, which leaves mProgress unchanged.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                getCompareProgress(mProgressObject);
                // Each cycle takes about four seconds: the one-second sleep plus this three-second
                // delay.
                mHandler.postDelayed(updateListThread, 3000);
            }
        }
    };
    
    /**
     * Each tab method sets the selected state, text size and underline image of all three labels,
     * then swaps the adapter. The three methods differ only in which label is marked.
     */
    private void showCompareList(){
        mNumText.setSelected(true);
        mNumText.setTextSize(TextType, getResources().getDimension(R.dimen.lable_text_size_press));
        mDetailText.setSelected(false);
        mDetailText.setTextSize(TextType, getResources().getDimension(R.dimen.lable_text_size_normal));
        mHistoryText.setSelected(false);
        mHistoryText.setTextSize(TextType, getResources().getDimension(R.dimen.lable_text_size_normal));
        mNumImage.setImageResource(R.drawable.tabselectimg);
        mDetailImage.setImageResource(R.drawable.transparent_drawable);
        mHistoryImage.setImageResource(R.drawable.transparent_drawable);
        // Restores the adapter last built by setResult, or the empty one from initViews if no
        // results have arrived yet.
        mCompareList.setAdapter(mAdapter);
    }
    private void showCompareDetail(){
        mNumText.setSelected(false);
        mNumText.setTextSize(TextType, getResources().getDimension(R.dimen.lable_text_size_normal));
        mDetailText.setSelected(true);
        mDetailText.setTextSize(TextType, getResources().getDimension(R.dimen.lable_text_size_press));
        mHistoryText.setSelected(false);
        mHistoryText.setTextSize(TextType, getResources().getDimension(R.dimen.lable_text_size_normal));
        mNumImage.setImageResource(R.drawable.transparent_drawable);
        mDetailImage.setImageResource(R.drawable.tabselectimg);
        mHistoryImage.setImageResource(R.drawable.transparent_drawable);
        mCompareList.setAdapter(mDetailAdapter);
    }
    private void showHistoryView(){
        mNumText.setSelected(false);
        mNumText.setTextSize(TextType, getResources().getDimension(R.dimen.lable_text_size_normal));
        mDetailText.setSelected(false);
        mDetailText.setTextSize(TextType, getResources().getDimension(R.dimen.lable_text_size_normal));
        mHistoryText.setSelected(true);
        mHistoryText.setTextSize(TextType, getResources().getDimension(R.dimen.lable_text_size_press));
        mNumImage.setImageResource(R.drawable.transparent_drawable);
        mDetailImage.setImageResource(R.drawable.transparent_drawable);
        mHistoryImage.setImageResource(R.drawable.tabselectimg);
        mCompareList.setAdapter(mHistoryAdapter);
    }
    /**
     * Loads product info once. It builds the detail and history adapters, fills the header, and
     * starts offer polling.
     */
    class GetCompareInfo extends AsyncTask<String, Integer, JSONObject>{
        @Override
        protected void onPreExecute() {
            // The adapters are created on the main thread before the background parse, so
            // showCompareDetail and showHistoryView find non-null adapters once this task has
            // started.
            mDetailAdapter = new CompareDetailAdapter(CompareActivity.this);
            mHistoryAdapter = new CompareHistoryAdapter(CompareActivity.this);
            super.onPreExecute();
        }
        
        @Override
        protected JSONObject doInBackground(String... params) {
            DebugLog.d(Tag,"prod info: "+params[0]);
            JSONObject jObject = NetworkUtil.doGet(params[0]);
            // A failed fetch is retried once with the same URL before falling back to the empty
            // answer below.
            if(jObject ==null){
                jObject = NetworkUtil.doGet(params[0]);
            }
            // Parsing happens on the worker thread; a fetch that failed twice is parsed as an empty
            // answer, so the tabs show nothing.
            JSONObject answer = jObject == null ? new JSONObject() : jObject;
            mDetailAdapter.parseJson(answer);
            mHistoryAdapter.parseHistory(answer);
            return jObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // With no product info the header stays empty; the offers are still polled.
            if (result != null) {
                setCompareInfo(result);
            }
            // Polling starts only after product info has been tried. mQcs and mProgress from
            // DownloadTask are already set by then.
            mHandler.post(updateListThread);
        }
        
    }
}
