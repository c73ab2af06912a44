/*
 * Keeps one shared list of recently compared products, fetched in pages of 12 from the compare
 * history API, and tells one listener when the data changes. loadData resets the paging and runs
 * LoadHistoryTask, whose result replaces the list. loadNextPage moves the start offset and runs
 * LoadMoreTask, whose result is appended. Both tasks fetch on a background thread, set the page
 * count there, and change the list only in onPostExecute. isMore compares the pages received with
 * the page count and with the requests sent, so the next page is asked for only when none is
 * pending.
 */
package com.bh.price.control.home;

import android.content.Context;
import android.os.AsyncTask;

import com.priletra.price.BaseApplication;
import com.bh.price.android.TaskSegment;
import com.bh.price.home.Constants;
import com.bh.price.log.DebugLog;
import com.bh.price.util.ApiUtils;
import com.bh.price.util.CustomToast;
import com.bh.price.util.NetworkUtil;
import com.bh.price.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentProductController {

    private static final String Tag = "RecentProductController";
    /**
     * The single instance, built lazily under the class lock by getInstance; it holds the
     * application context, not an activity.
     */
    private static RecentProductController mController = null;
    private Context mContext = null;

    private String      apiUrl          = "";
    /**
     * Offset of the first row asked for; each page moves it by LIMIT.
     */
    private int         mStart          = 0;
    private final static int LIMIT      = 12;
    /**
     * apiCount counts requests sent since the last loadData, mCurrentPage counts pages received,
     * and page is the total page count from total_row; isMore reads all three.
     */
    private int         apiCount        = 0;
    private int         mCurrentPage    = 0;
    private int         page            = 0;

    public static synchronized RecentProductController getInstance() {
        if(mController == null) {
            mController = new RecentProductController();
        }
        return mController;
    }

    private   OnLoadDataListener mListener = null;

    public interface OnLoadDataListener {

        public void onLoadDataCompleted();

        public void onClearAllData();

        public void startLoadMore();

        public void endLoadMore();
    }

    /**
     * Only one listener is kept; setting another replaces it.
     */
    public void setOnLoadDataListener(OnLoadDataListener listener) {
        this.mListener = listener;
    }

    private List<Map<String, String>> mRecentProducts = null;

    private RecentProductController() {
        mContext = BaseApplication.getInstance();
        mRecentProducts = new ArrayList<Map<String, String>>();
        init();
    }

    private void init() {
        apiUrl = ApiUtils.getCompareHistory();
    }

    /**
     * get list size
     */
    public int getSize() {

        if(mRecentProducts != null && !mRecentProducts.isEmpty()) {
            return mRecentProducts.size();
        } else {
            return 0;
        }

    }

    /**
     * list is empty
     */
    public boolean isEmpty() {
        // False when the list is missing, whereas getSize returns 0 in that case.
        if(mRecentProducts != null && mRecentProducts.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the live list, which the load tasks change on the UI thread.
     */
    public List<Map<String, String>> getData() {
        return mRecentProducts;
    }

    /**
     * Empties the rows and notifies the listener, but leaves the paging counters as they are until
     * the next loadData.
     */
    public void clearAll() {
        mRecentProducts.clear();
        if(mListener != null) {
            mListener.onClearAllData();
        }
    }

    public void reloadData() {
        loadData();
    }

    public void loadData() {

        // Paging restarts at offset 0 with one request counted and no page received, so isMore
        // stays false until this page arrives.
        mStart      = 0;
        apiCount    = 1;
        mCurrentPage = 0;

        // The query adds thumbnails, limit and start plus Utils.addLogInfo, and the whole URL
        // passes through Utils.createSignature before use.
        StringBuffer    sb = new StringBuffer();
        sb.append(apiUrl);
        sb.append("&thumbnails=220");
        sb.append("&limit=" + LIMIT + "&start=" + mStart);
        sb.append(Utils.addLogInfo());

        String api = Utils.createSignature(sb.toString());

        // Without a network no task runs, but the counters stay reset.
        if(NetworkUtil.isNetworkAvailable()) {
            new LoadHistoryTask().execute(api);
        } else {
            CustomToast.showToast(Constants.StringConst.NETWORK_UNAVAILABLE);
        }
    }

    class LoadHistoryTask extends AsyncTask<String, Integer, Integer> {
        // The answer whose rows onPostExecute applies, on the UI thread the list reads them on.
        private JSONObject mAnswer = null;

        @Override
        protected Integer doInBackground(String... params) {
            DebugLog.d(Tag, params[0]);
            JSONObject json = NetworkUtil.doGet(params[0]);
            if(json == null) {
                // Result codes: SUCCESS is done, FAILED is no response or no results, NO_RESULT is
                // zero rows. Only SUCCESS tells the listener.
                return TaskSegment.FAILED;
            }
            try {
                // A total_row of 0 or the text null ends with NO_RESULT; any other value sets the
                // page count here, on the background thread.
                if(json.has("total_row")) {
                    String totalRowStr = json.getString("total_row");
                    if(totalRowStr.equals("0") || totalRowStr.equals("null")) {
                        return TaskSegment.NO_RESULT;
                    }
                    setResultsCount(totalRowStr);
                }

                String resStr = json.getString("results");

                if(resStr.equals("") || resStr.equals("null")) {
                    return TaskSegment.FAILED;
                }

                mAnswer = json;
            } catch (JSONException e) {
                e.printStackTrace();
                return TaskSegment.FAILED;
            }

            return TaskSegment.SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Rows are replaced only on SUCCESS with a stored answer; other results leave the list
            // and the listener untouched.
            if(result.intValue() == TaskSegment.SUCCESS) {
                if(mAnswer != null) {
                    try {
                        setResults(mAnswer);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(mListener != null) {
                    mListener.onLoadDataCompleted();
                }
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Rounds up: 30 rows give 30 / 12 = 2 with remainder 6, so page becomes 3.
     */
    private void setResultsCount(String totalRow) throws JSONException {
        int rows = Integer.parseInt(totalRow);
        page = rows / LIMIT;
        int remainder = rows % LIMIT;
        if(remainder > 0) {
            page ++;
        }
    }

    private void setResults(JSONObject json) throws JSONException {
        // The first page replaces the old rows.
        mRecentProducts.clear();

        mCurrentPage ++;

        getResults(json);
    }

    /**
     * Each result needs save_time, image_url defaults to empty text, and an entry without name is
     * skipped. A JSONException stops at that entry and keeps the rows added before it.
     */
    private void getResults(JSONObject json) throws JSONException {
        JSONArray ary = json.getJSONArray("results");

        for(int i = 0; i < ary.length(); i ++) {
            JSONObject obj = ary.getJSONObject(i);
            HashMap<String, String> item = new HashMap<String, String>();

            item.put("save_time", obj.getString("save_time"));

            if(obj.has("image_url")) {
                item.put("image_url", obj.getString("image_url"));
            } else {
                item.put("image_url", "");
            }
            if(obj.has("name")) {
                item.put("name", obj.getString("name"));
                item.put("gtin", obj.getString("gtin"));
                mRecentProducts.add(item);
            }
        }
    }

    /**
     * Appends after the rows already in the list, without clearing them.
     */
    private void setMoreResults(JSONObject json) throws JSONException {
        mCurrentPage ++;
        getResults(json);
    }

    /**
     * Example: after the first page, page 3, mCurrentPage 1 and apiCount 1 give true; loadNextPage
     * makes apiCount 2, so this is false until that page arrives and mCurrentPage becomes 2.
     */
    public boolean isMore() {
        if(page > mCurrentPage && apiCount == mCurrentPage) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves start forward before the request; LoadMoreTask moves it back if the page does not
     * arrive. There is no network check here.
     */
    public void loadNextPage() {
        StringBuffer    sb = new StringBuffer();
        mStart += LIMIT;
        apiCount ++;

        sb.append(apiUrl);
        sb.append("&thumbnails=220");
        sb.append("&limit=" + LIMIT + "&start=" + mStart);
        sb.append(Utils.addLogInfo());

        String api = Utils.createSignature(sb.toString());

        new LoadMoreTask().execute(api);
    }

    class LoadMoreTask extends AsyncTask<String, Integer, Integer > {
        // The answer whose rows onPostExecute adds, on the UI thread the list reads them on.
        private JSONObject mAnswer = null;

        @Override
        protected Integer doInBackground(String... params) {
            DebugLog.d(Tag, params[0]);
            JSONObject json = NetworkUtil.doGet(params[0]);
            if(json == null) {
                return TaskSegment.FAILED;
            }
            try {
                if(json.has("total_row")) {
                    String totalRowStr = json.getString("total_row");
                    if(totalRowStr.equals("0") || totalRowStr.equals("null")) {
                        return TaskSegment.NO_RESULT;
                    }
                    setResultsCount(totalRowStr);
                }

                String resStr = json.getString("results");

                if(resStr.equals("") || resStr.equals("null")) {
                    return TaskSegment.FAILED;
                }
                mAnswer = json;
            } catch (JSONException e) {
                e.printStackTrace();
                return TaskSegment.FAILED;
            }
            return TaskSegment.SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(result.intValue() == TaskSegment.SUCCESS && mAnswer != null) {
                try {
                    setMoreResults(mAnswer);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The page did not arrive: step back, so the next scroll asks for it again.
                mStart -= LIMIT;
                apiCount --;
            }
            // endLoadMore is called whatever the result, pairing the startLoadMore sent from
            // onPreExecute.
            if(mListener != null) {
                mListener.endLoadMore();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, so the listener can show that loading has
            // begun.
            if(mListener != null) {
                mListener.startLoadMore();
            }
            super.onPreExecute();
        }

    }

}
