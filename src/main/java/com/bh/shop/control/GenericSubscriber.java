/*
 * Contract through which a subscriber is handed an exception when work fails.
 */
package com.bh.shop.control;

public interface GenericSubscriber {
    public void onError(Exception error);
}
