/*
 * Binds a list of maps with "price" and "image_url" to rows showing an image and a price label,
 * reusing rows through a ViewHolder stored as the view tag. The list passed in is read directly,
 * so the count and rows follow whatever the caller holds.
 */
package com.bh.price.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.price.R;
import com.bh.price.cache.ImageDownloader;
import com.bh.price.util.UserStateUtil;

import java.util.List;
import java.util.Map;

public class PhotoWallAdapter extends BaseAdapter {
	private List<Map<String, String>> mWallData = null;
	private LayoutInflater mInflater = null;
	private ImageDownloader mDownloader = null;
	
	public PhotoWallAdapter(Context context, ImageDownloader downloader, List<Map<String, String>> wallDataList) {
		mWallData = wallDataList;
		mDownloader = downloader;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mWallData.size();
	}

	@Override
	public Object getItem(int position) {
		return mWallData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.sku_cluster_item, null);
			mHolder = new ViewHolder();
			mHolder.mItemImg = (ImageView)convertView.findViewById(R.id.cluster_item_img);
			mHolder.mItemName = (TextView)convertView.findViewById(R.id.cluster_item_price);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder)convertView.getTag();
		}
		
		// The price gets a fixed prefix character; a missing price shows as "null".
		mHolder.mItemName.setText("\uffe5" + mWallData.get(position).get("price"));
		// The placeholder is set first, so a recycled row never keeps the previous item's image. A
		// download runs only for a non-empty URL, and only when UserStateUtil allows image
		// loading.
		mHolder.mItemImg.setImageResource(R.drawable.grid_itembg);
		String imgUrl = mWallData.get(position).get("image_url");
		if (null != imgUrl && !imgUrl.equals("") && UserStateUtil.isLoadingImage()) {
			mDownloader.DisplayImage(imgUrl, mHolder.mItemImg);
		}
		return convertView;
	}

	class ViewHolder {
		private ImageView mItemImg;
		private TextView mItemName;
	}
	
}
