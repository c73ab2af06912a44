/*
 * Dialog that shows the unknown-barcode text followed by a GTIN. It sends clicks on its two
 * buttons and its image view to the one listener given by the caller, so that listener must tell
 * the views apart by id.
 */
package com.bh.price.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priletra.price.R;
import com.bh.price.home.Constants;

public class UpdateGtinInfoDialog extends Dialog
        implements View.OnClickListener {

    private Button mOkButton;
    private Button mCancelButton;
    private TextView mGtinInfoTextView;

    private UpdateGtinInfoDialogListener listener = null;
    private String mGtinString;

    public UpdateGtinInfoDialog(Context context,
                                int theme,
                                String gtinString,
                                UpdateGtinInfoDialogListener updateGtinInfoDialogListener) {
        super(context, theme);
        listener = updateGtinInfoDialogListener;

        // Drops the first character, so "0123" is shown as "123". An empty string throws
        // StringIndexOutOfBoundsException, and null throws NullPointerException.
        mGtinString = gtinString.substring(1, gtinString.length());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update_gtin_info_dialog);

        // Must run after setContentView, because findViewById looks up views in the layout that
        // call inflates.
        initViews();
    }

    private void initViews(){

        mOkButton = (Button) findViewById(R.id.button1);
        mCancelButton = (Button) findViewById(R.id.button2);

        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        
        findViewById(R.id.activity_image).setOnClickListener(this);
        mGtinInfoTextView = (TextView) findViewById(R.id.gtin_info);
        mGtinInfoTextView.setText(new StringBuilder(Constants.StringConst.UNKNOWN_BARCODE)
        				.append("：")
        				.append(mGtinString)
        				.toString());
    }

    @Override
    public void onClick(View v) {
        // The listener is called without a null check, so the constructor must receive a non-null
        // listener.
        listener.onClick(v);
    }

    public interface UpdateGtinInfoDialogListener{
        void onClick(View v);
    }

}
