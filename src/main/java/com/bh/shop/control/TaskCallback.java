/*
 * Declares two hooks, one for a task beginning and one for its end.
 */
package com.bh.shop.control;

public interface TaskCallback {
    public void beginTask();

    public void endTask();
}
