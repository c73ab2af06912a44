package com.bh.price.android.drawer;

/**
 * A menu entry whose title is shown in the drawer.
 */
public class Category {

    /**
     * Name of category, displayed in menu
     */
    String mTitle;

    Category(String title) {
        mTitle = title;
    }
}
