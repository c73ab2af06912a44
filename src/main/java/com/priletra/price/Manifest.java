/*
 * Declares the app's custom JPush message permission name as a constant.
 */
package com.priletra.price;

public final class Manifest { 
    public static final class permission { 
        public static final String JPUSH_MESSAGE="com.priletra.price.permission.JPUSH_MESSAGE";
    } 
}
