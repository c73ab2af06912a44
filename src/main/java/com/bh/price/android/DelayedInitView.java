package com.bh.price.android;

/**
 * Implement this interface to make on demand view creation work.
 */
public interface DelayedInitView {
    /**
     * Callback to handle tasks on view pushed into stack. Keep light work here
     * and do heavy work in another thread.
     */
    public void onPushViewCompleted();
}
