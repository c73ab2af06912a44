/*
 * A WebView that overlays a thin horizontal progress bar along its top edge. Every constructor
 * creates the bar. Callers feed page progress into updateProgress, which hides the bar at 100 and
 * shows it again for any other value. On scroll, the bar's absolute position is moved to the
 * scroll offset.
 */
package com.bh.price.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.priletra.price.R;

public class ProgressWebview extends WebView {

    private ProgressBar mBar = null;

    public ProgressWebview(Context context) {
        super(context);
        initProgressBar(context);
    }

    public ProgressWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initProgressBar(context);
    }

    public ProgressWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initProgressBar(context);
    }

    private void initProgressBar(Context context) {
        mBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The bar is full width and 4 pixels tall at 0,0; WebView lays out children with
        // AbsoluteLayout params, which onScrollChanged casts back.
        mBar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, 4, 0, 0));
        mBar.setProgressDrawable(getResources().getDrawable(R.drawable.web_progressbar_state));
        mBar.setIndeterminate(false);
        addView(mBar);
    }

    public void updateProgress(int newProgress) {
        // Only exactly 100 hides the bar; any other value, such as 40, shows it again and sets the
        // progress.
        if (newProgress == 100) {
            mBar.setVisibility(View.GONE);
        } else {
            if (mBar.getVisibility() == View.GONE) {
                mBar.setVisibility(View.VISIBLE);
            }
            mBar.setProgress(newProgress);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // keep the progress bar pinned to the visible top edge while scrolling
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) mBar.getLayoutParams();
        lp.x = l;
        lp.y = t;
        mBar.setLayoutParams(lp);
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
