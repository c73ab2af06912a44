/*
 * A base class whose cancel hook does nothing unless a subclass overrides it.
 */
package com.bh.shop.control;

public class BaseController implements Cancellable {
    public static final String Tag = "BaseController";

    private TaskCallback taskCallback = null;


    public void cancel() {
    }
}
