/*
 * A dialog built from a layout the caller supplies, which passes presses of its OK and cancel
 * buttons to a listener and can close on touches outside its body. onCreate looks up three views
 * by fixed ids, so the layout must contain the OK button, the cancel button and a body view.
 */
package com.bh.price.control.home;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.priletra.price.R;

public class CustomDialog extends Dialog implements View.OnClickListener, View.OnTouchListener{

    private int         layoutId            = 0;
    private boolean     isOutsideCancelable = true;
    private Context     mContext            = null;
    private View        positView           = null;
    private View        negaView            = null;
    private View        dialogBody          = null;

    private CustomListener mListener        = null;

    public interface CustomListener {
        public void onPositiveButtonPressed();
        public void onCancelButtonPressed();
    }

    public CustomDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public CustomDialog(Context context, int layoutId) {
        super(context);
        this.mContext   = context;
        this.layoutId   = layoutId;

    }

    public CustomDialog(Context context, int theme, int layoutId) {
        super(context, theme);
        this.mContext = context;
        this.layoutId   = layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(layoutId, null);
        setContentView(view);
        positView   = findViewById(R.id.priceoz_dialog_ok_btn_id);
        negaView    = findViewById(R.id.priceoz_dialog_cancel_btn_id);
        dialogBody  = findViewById(R.id.priceoz_dialog_body);
        positView.setOnClickListener(this);
        negaView.setOnClickListener(this);
        // The root gets the touch handler to catch touches around the body, and the body gets it
        // so onTouch can tell the two apart.
        view.setOnTouchListener(this);
        dialogBody.setOnTouchListener(this);
    }

    public void setOnButtonListener(CustomListener listener) {
        this.mListener  = listener;
    }

    public void setOutsideCancelable(boolean isOutsideCancelable) {
        this.isOutsideCancelable    = isOutsideCancelable;
    }

    /**
     * Only passes the press on: the dialog stays open unless the listener dismisses it, and with
     * no listener a press does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.priceoz_dialog_ok_btn_id:
            if(mListener != null) {
                mListener.onPositiveButtonPressed();
            }
            break;

        case R.id.priceoz_dialog_cancel_btn_id:
            if(mListener != null) {
                mListener.onCancelButtonPressed();
            }
            break;

        default:
            break;
        }
    }

    /**
     * When outside cancel is on, a touch on the root outside the body dismisses the dialog, and a
     * touch on the body is consumed without closing it. When it is off, false lets the touch go on
     * to other handlers.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean isPerformed = true;
        if(isOutsideCancelable) {
            if(view != dialogBody) {
                dismiss();
            }
        } else {
            isPerformed = false;
        }

        return isPerformed;
    }

}
