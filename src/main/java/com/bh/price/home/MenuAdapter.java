/*
 * Supplies the rows of a menu list from menu items that MenuUtil parses out of the resource id
 * passed to the constructor. Each row shows the item's text, plus its icon unless the icon equals
 * MenuItem.DEFAULT_ICON_VALUE, in which case the icon view is hidden.
 */
package com.bh.price.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.price.R;
import com.bh.price.android.drawer.MenuItem;
import com.bh.price.util.MenuUtil;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

	private ArrayList<MenuItem> mList = null;
	private LayoutInflater mInflater = null;

	public MenuAdapter(Context context, int menu) {
		mList = MenuUtil.parseXml(context, menu);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// Items are parsed once in the constructor; the count never changes afterwards.
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses a recycled row through its ViewHolder tag and sets both the title and the icon
	 * visibility each time, so a recycled row never keeps an old icon.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu_list_item,null);
			mHolder = new ViewHolder();
			mHolder.img = (ImageView) convertView
					.findViewById(R.id.menu_item_icon);
			mHolder.title = (TextView) convertView
					.findViewById(R.id.menu_item_title);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		MenuItem mItem = mList.get(position);
		mHolder.title.setText(mItem.getText());
		
		if (mItem.getIcon() != MenuItem.DEFAULT_ICON_VALUE) {
			mHolder.img.setVisibility(View.VISIBLE);
			mHolder.img.setImageResource(mItem.getIcon());
		} else {
			mHolder.img.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		private ImageView img;
		private TextView title;
	}
}
