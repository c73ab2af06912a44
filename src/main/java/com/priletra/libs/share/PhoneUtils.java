/*
 * Shows text toasts for an activity. showToast centres the toast with a 20-pixel horizontal
 * offset, and showBottomToast keeps the default position.
 */
package com.priletra.libs.share;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

public class PhoneUtils {

    /**
     * Passed to makeText as the duration by both methods.
     */
    private static final int SHOW_TIME = 500;

    public static void showToast(Activity activity, String content) {
        Toast mToast = Toast.makeText(activity, content, SHOW_TIME);
        mToast.setGravity(Gravity.CENTER,20,0);
        mToast.show();

    }

    public static void showBottomToast(Activity activity, String content) {
        Toast mToast = Toast.makeText(activity, content, SHOW_TIME);
        mToast.show();
    }
}
