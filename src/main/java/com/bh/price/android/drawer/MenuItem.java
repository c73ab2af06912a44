package com.bh.price.android.drawer;

/**
 * One entry of the drawer's menu: its id, label and icon.
 */
public class MenuItem {
	/** The icon value of an item without an icon. */
	public static final int DEFAULT_ICON_VALUE = 0;
	/**
	 * id and icon are resource ids, and 0 when the menu XML has none. The text can be null.
	 */
	private int id;
	private String text;
	private int icon;

	public MenuItem(int id, String text, int icon) {
		this.id = id;
		this.text = text;
		this.icon = icon;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public int getIcon() {
		return icon;
	}
}
