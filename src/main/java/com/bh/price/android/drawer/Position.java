package com.bh.price.android.drawer;

/**
 * The side of the screen the menu drawer is attached to.
 */
public enum Position {
	/**
	 * The only value; the menu is always laid out at the left edge.
	 */
	LEFT
}
