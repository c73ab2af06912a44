/*
 * Declares a single operation for stopping work that is in progress.
 */
package com.bh.shop.control;

public interface Cancellable {
    public void cancel();
}
