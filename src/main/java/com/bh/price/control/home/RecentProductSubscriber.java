/*
 * Subscriber for recent product updates; redeclares onError from GenericSubscriber.
 */
package com.bh.price.control.home;

import com.bh.shop.control.GenericSubscriber;

public interface RecentProductSubscriber extends GenericSubscriber {

    @Override
    public void onError(Exception err);

}
