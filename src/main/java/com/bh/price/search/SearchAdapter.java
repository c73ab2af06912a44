/*
 * Binds a list of string maps to search result rows, each showing a numbered name, a price, an
 * image and, depending on the zone set through setType, author and brand lines, a seller line, or
 * neither. getView reuses recycled row views through a ViewHolder kept in the view tag, so lookups
 * by id run once per inflated row. setData and setType only swap fields, so the caller must notify
 * the list afterwards for the rows to redraw.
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

public class SearchAdapter extends BaseAdapter {
	/**
	 * Each map needs "name", "price" and "image_url", plus "author" and "book_mfr" or
	 * "seller_name" for the zones that show them; getView calls equals on those values, so they
	 * must be present and non-null.
	 */
	private List<Map<String, String>> data = null;
	private LayoutInflater mInflater = null;
	private Context mContext = null;
	private ImageDownloader mDownloader = null;
	/**
	 * Starts empty, which matches no named zone and so falls to the last branch of getView,
	 * showing author and brand.
	 */
	private String mSearchZone = "";

	public SearchAdapter(Context context,
			List<Map<String, String>> data_, ImageDownloader downloader) {
		
		mContext = context;
		data = data_;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDownloader = downloader;
	}
	
	public void setData(List<Map<String, String>> data_) {
		data = data_;
	}
	
	public void setType(String type) {
		mSearchZone = type;
	}

	/**
	 * Per-row cache of child views, created once when a row is inflated and recovered from the
	 * view tag on reuse.
	 */
	static class ViewHolder {

		private int id;
		private ImageView img;
		private TextView name;
		private TextView author;
		private TextView price;
		private TextView brand;
		private TextView seller;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not follow an item when setData changes the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			convertView = mInflater.inflate(
					R.layout.search_result_list_item, null);

			holder = new ViewHolder();
			holder.img = (ImageView) convertView
					.findViewById(R.id.search_list_item_image);
			holder.name = (TextView) convertView
					.findViewById(R.id.search_list_item_name);
			holder.author = (TextView) convertView
					.findViewById(R.id.search_list_item_author);

			holder.brand = (TextView) convertView
					.findViewById(R.id.search_list_item_brand);

			holder.seller = (TextView) convertView
					.findViewById(R.id.search_list_item_seller);

			holder.price = (TextView) convertView
					.findViewById(R.id.search_list_item_price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Display numbers are 1-based: position 0 is formatted as item 1 in the name string.
		holder.id = position + 1;
		String name_string = mContext.getResources().getString(
				R.string.search_list_item_name);
		holder.name.setText(String.format(name_string, holder.id,
				data.get(position).get("name")));

		String price_string = mContext.getResources().getString(
				R.string.search_list_item_price);

		holder.price.setText(String.format(price_string, data.get(position)
				.get("price")));

		// Every branch sets the visibility of all three optional lines, because a recycled row may
		// still show lines from the item it held before.
		if (mSearchZone.equals("b2c_search")) {

			String author_string = mContext.getResources().getString(
					R.string.search_results_author);

			if (data.get(position).get("author").equals("")) {

				holder.author.setVisibility(View.GONE);

			} else {

				holder.author.setVisibility(View.VISIBLE);
				holder.author.setText(String.format(author_string,
						data.get(position).get("author")));

			}

			String brand_string = mContext.getResources().getString(
					R.string.search_results_brand);
			// An empty "book_mfr" hides the brand line instead of formatting an empty value.
			if (!data.get(position).get("book_mfr").equals("")) {
				holder.brand.setVisibility(View.VISIBLE);
				holder.brand.setText(String.format(brand_string,
						data.get(position).get("book_mfr")));

			} else {
				holder.brand.setVisibility(View.GONE);
			}

			holder.seller.setVisibility(View.GONE);

		} else if (mSearchZone.equals("taobao_search")) {

			String seller_string = mContext.getString(
					R.string.search_results_seller);
			if (!data.get(position).get("seller_name").equals("")) {

				holder.seller.setVisibility(View.VISIBLE);
				holder.seller.setText(String.format(seller_string, data.get(
						position).get("seller_name")));

			} else {

				holder.seller.setVisibility(View.GONE);
			}

			holder.author.setVisibility(View.GONE);
			holder.brand.setVisibility(View.GONE);

		} else if(mSearchZone.equals("search10")){
			holder.author.setVisibility(View.GONE);
			holder.brand.setVisibility(View.GONE);
			holder.seller.setVisibility(View.GONE);
		} else{
			// Any other zone, including the initial empty one, gets the same author and brand
			// display as the first branch.
			String author_string = mContext.getResources().getString(
					R.string.search_results_author);
			if (data.get(position).get("author").equals("")) {

				holder.author.setVisibility(View.GONE);

			} else {

				holder.author.setVisibility(View.VISIBLE);
				holder.author.setText(String.format(author_string,
						data.get(position).get("author")));

			}
			String brand_string = mContext.getResources().getString(
					R.string.search_results_brand);
			if (!data.get(position).get("book_mfr").equals("")) {
				holder.brand.setVisibility(View.VISIBLE);
				holder.brand.setText(String.format(brand_string,
						data.get(position).get("book_mfr")));

			} else {
				holder.brand.setVisibility(View.GONE);
			}

			holder.seller.setVisibility(View.GONE);
		}

		String imgUrl = data.get(position).get("image_url");

		// The placeholder is set before any download so a recycled row never keeps the previous
		// item's picture, and it stays when the URL is null or empty.
		holder.img.setImageResource(R.drawable.grid_item_loading_picture);

		if(imgUrl!=null&&!imgUrl.equals("")){
			// The loading flag is read from UserStateUtil on every request, so a change to it
			// applies to the next row drawn.
			mDownloader.setLoadingImage(UserStateUtil
					.isLoadingImage());
			mDownloader.DisplayImage(imgUrl, holder.img);
		}
		return convertView;
	}
}
