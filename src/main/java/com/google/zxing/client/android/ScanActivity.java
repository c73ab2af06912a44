/*
 * Screen for typing a barcode, with a dropdown of codes entered before, which are stored as one
 * semicolon-joined string in private preferences. On OK the text is trimmed and checked locally,
 * and then an AsyncTask fetches a lookup URL built from it. If the reply's "info" object carries
 * msg "bad_ean", an error toast is shown. Otherwise the code is added to the history and
 * CompareActivity is started with it before this screen finishes. The code travels from gtinSumit
 * to the task's result handler through the mGtinString field rather than through the task.
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;
import com.bh.price.compare.CompareActivity;
import com.bh.price.util.ApiUtils;
import com.bh.price.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanActivity extends BaseActivity implements View.OnClickListener {

    private Button scanOk;
    private Button scanCancel;
    private String mGtinString = "";
    private AutoCompleteTextView mBarcodeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_layout);
        initInputHistoryList();
        scanOk = (Button) findViewById(R.id.scan_ok);
        scanOk.setOnClickListener(this);
        scanCancel = (Button) findViewById(R.id.scan_cancel);
        scanCancel.setOnClickListener(this);

    }


    /**
     * With no saved history the default "" splits into one empty string, so the adapter gets a
     * single empty entry.
     */
    private void initInputHistoryList() {
        SharedPreferences settints = getSharedPreferences("input_barcode_list", MODE_PRIVATE);
        String barcodeListStr = settints.getString("barcodeString", "");
        String[] barcodeArray = barcodeListStr.split(";");
        ArrayAdapter<String> av = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, barcodeArray);
        mBarcodeTextView = (AutoCompleteTextView) findViewById(R.id.scan_code);
        mBarcodeTextView.setAdapter(av);
    }

    /**
     * Checks spaces before length and stops at the first failure, so each call shows at most one
     * toast; only the count of 12 or 13 characters is tested, not whether they are digits.
     */
    private boolean checkScanCode(String mGtinString) {
        boolean flag = false;
        if (mGtinString.contains(" ")) {
            Toast.makeText(this, getResources().getString(R.string.barcode_contains_space), 500).show();
        } else if (mGtinString.length() != 12 && mGtinString.length() != 13) {
            Toast.makeText(this, getResources().getString(R.string.barcode_error), 500).show();
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * doInBackground runs off the UI thread and onPostExecute runs on it. A null reply does
     * nothing and shows no message. A reply without "info" throws JSONException, which is printed,
     * and no navigation happens.
     */
    class CheckGtinTask extends AsyncTask<String, Integer, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = NetworkUtil.doGet(params[0]);
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                try {
                    JSONObject infoObject = result.getJSONObject("info");
                    if (infoObject.has("msg") && infoObject.getString("msg").equals("bad_ean")) {
                        Toast.makeText(ScanActivity.this, getResources().getString(R.string.barcode_error), 500).show();
                    } else {
                        // Reads mGtinString as it is when the reply arrives, not the URL passed to
                        // execute.
                        jumpToCompare(mGtinString);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPostExecute(result);
            }
        }
    }

    private void gtinSumit() {
        mGtinString = mBarcodeTextView.getText().toString();
        mGtinString = mGtinString.trim();
        if (checkScanCode(mGtinString)) {
            StringBuffer executeUrl = new StringBuffer();
            executeUrl.append(ApiUtils.getEanLoad() + "query=" + mGtinString);
            CheckGtinTask checkTask = new CheckGtinTask();
            checkTask.execute(executeUrl.toString());
        }
    }

    /**
     * Saves the code to history before navigating, then finishes so Back does not return to this
     * screen. Codes starting with "978" get cat_id "10", for example "9780306406157", and every
     * other code gets "96".
     */
    private void jumpToCompare(String inputCode) {
        Intent intent = new Intent();
        intent.setClass(ScanActivity.this, CompareActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setInputHistory(inputCode);
        intent.putExtra("gtin", inputCode);
        intent.putExtra("iscompare", true);
        intent.putExtra("isscan", true);
        if (inputCode.startsWith("978")) {
            intent.putExtra("cat_id", "10"); // Books
        } else {
            intent.putExtra("cat_id", "96");
        }
        startActivity(intent);
        this.finish();
    }

    /**
     * Adds the code only if no stored entry equals it exactly. Each addition is prefixed with ";",
     * so from empty history, saving "012345678905" stores ";012345678905", which splits back into
     * "" and the code.
     */
    private void setInputHistory(String barcodeStr) {
        SharedPreferences settints = getSharedPreferences("input_barcode_list", MODE_PRIVATE);
        SharedPreferences.Editor editor = settints.edit();
        String barcodeListStr = settints.getString("barcodeString", "");
        String[] barcodeArray = barcodeListStr.split(";");
        int flag = 0;
        for (int i = 0; i < barcodeArray.length; i++) {
            if (barcodeArray[i].equals(barcodeStr)) {
                flag = 1;
                break;
            }
        }
        if(flag==0) {
            barcodeListStr+=";"+barcodeStr;
        }
        editor.putString("barcodeString", barcodeListStr);
        editor.commit();
    }


    /**
     * OK runs validation and the lookup, and Cancel just closes the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_ok:
                gtinSumit();
                break;
            case R.id.scan_cancel:
                this.finish();
                break;
        }
    }
}
