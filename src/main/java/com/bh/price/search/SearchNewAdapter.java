/*
 * Binds search-result rows, each a map of string fields, to a recycled list item layout. getView
 * inflates a row once and keeps its child views in a ViewHolder stored as the view's tag. It then
 * picks one of three sub-layouts from the zone string set through setType: "b2c_search",
 * "search10" or "taobao_search". Any other zone, including the initial empty one, fills only the
 * name and the image. For each row the image view is reset to a placeholder and then handed to the
 * ImageDownloader by URL.
 */
package com.bh.price.search;

import android.content.Context;
import android.content.res.Resources;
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

public class SearchNewAdapter extends BaseAdapter {
	
	/**
	 * The caller's list itself, not a copy. getCount and getView read it directly, so it must be
	 * non-null before the adapter is attached.
	 */
	private List<Map<String,String>> mData = null;
	
	private ImageDownloader mDownloader = null;
	
	private LayoutInflater mInflater = null;
	
	/**
	 * Selects the row sub-layout in getView. It starts empty, which matches none of the branches.
	 */
	private String mSearchZone = "";
	
	private Resources mRes = null;
	
	public SearchNewAdapter(Context context,List<Map<String,String>> data,ImageDownloader downloader){
		mData = data;
		mDownloader = downloader;
		mRes = context.getResources();
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Takes effect only on rows bound after the call; rows already drawn keep their layout until
	 * getView runs for them again.
	 */
	public void setType(String type){
		mSearchZone = type;
	}
	
	/**
	 * Swaps the list reference only; getCount and getView use the new list from their next call.
	 */
	public void setData(List<Map<String,String>> data){
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes whenever its place in the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;
		// A row is inflated only when no recycled view is offered, so the child lookups below run
		// once per inflated row.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.search_results_new_item, null);
			
			mHolder = new ViewHolder();
			mHolder.mItemImg = (ImageView)convertView.findViewById(R.id.search_list_item_image);
			mHolder.mItemName = (TextView)convertView.findViewById(R.id.search_list_item_name);
			mHolder.mItemPrice = (TextView)convertView.findViewById(R.id.search_list_item_price);
			
			mHolder.mItemAuthor = (TextView)convertView.findViewById(R.id.search_list_item_author);
			
			mHolder.mItemBrand = (TextView)convertView.findViewById(R.id.search_list_item_brand);
			mHolder.mItemXinghao = (TextView)convertView.findViewById(R.id.search_list_item_xinghao);
			
			mHolder.mItemSeller = (TextView)convertView.findViewById(R.id.search_list_item_seller);
			mHolder.mItemVolume = (TextView)convertView.findViewById(R.id.search_list_item_volume);
			
			mHolder.mBookLayout = convertView.findViewById(R.id.search_list_item_book_layout);
			mHolder.mNewLayout = convertView.findViewById(R.id.search_list_item_new_layout);
			mHolder.mTbLayout = convertView.findViewById(R.id.search_list_item_tb_layout);
			
			mHolder.mItemgtin = (TextView)convertView.findViewById(R.id.search_list_item_gtin);
			
			convertView.setTag(mHolder);
		}else{
			mHolder = (ViewHolder)convertView.getTag();
		}
		
		mHolder.mItemName.setText(mData.get(position).get("name"));
		// Both price format strings are read on every bind. Which one is used depends on the zone
		// and on the row's script field.
		String priceStyle = mRes.getString(R.string.priceoz_price_style);
		String comp_price_style = mRes.getString(R.string.comapre_item_price);
		if(mSearchZone.equals("b2c_search")){
			mHolder.mNewLayout.setVisibility(View.GONE);
			mHolder.mTbLayout.setVisibility(View.GONE);
			mHolder.mBookLayout.setVisibility(View.VISIBLE);
			String author_style = mRes.getString(R.string.search_results_author);
			
			mHolder.mItemgtin.setText(mData.get(position).get("gtin"));
			// A script of "sku" selects the compare-price format and any other value the plain
			// price format. The row must carry a script key, since equals is called on it.
			if(mData.get(position).get("script").equals("sku"))
				mHolder.mItemPrice.setText(String.format(comp_price_style, mData.get(position).get("price")));
			else
				mHolder.mItemPrice.setText(String.format(priceStyle, mData.get(position).get("price")));
			
			// An empty author falls back to the store name; a non-empty one is passed through the
			// author style string. The author key must be present, since equals is called on it.
			if(mData.get(position).get("author").equals(""))
				mHolder.mItemAuthor.setText(mData.get(position).get("store_name"));
			else
				mHolder.mItemAuthor.setText(String.format(author_style, mData.get(position).get("author")));
		}else if(mSearchZone.equals("search10")){
			mHolder.mNewLayout.setVisibility(View.VISIBLE);
			mHolder.mTbLayout.setVisibility(View.GONE);
			mHolder.mBookLayout.setVisibility(View.GONE);
			
			// gtin is hidden first and shown again below only for rows with a non-empty price, so
			// a recycled row does not keep the previous row's state.
			mHolder.mItemgtin.setVisibility(View.GONE);
			
			// When key1 is absent the brand text is emptied, so a recycled row does not keep the
			// previous row's brand.
			if(mData.get(position).get("key1") != null)
			{
				// The first property is shown as a key: value pair, the format of the second one.
				String brand_style = mRes.getString(R.string.search_results_xinghao);
				mHolder.mItemBrand.setText(String.format(brand_style, mData.get(position).get("key1"), mData.get(position).get("value1")));
			} else {
				mHolder.mItemBrand.setText("");
			}
			
			if(mData.get(position).get("key2") != null)
			{
				String xinghao_style = mRes.getString(R.string.search_results_xinghao);
				mHolder.mItemXinghao.setText(String.format(xinghao_style, mData.get(position).get("key2"), mData.get(position).get("value2")));
				// a recycled row may have hidden this view
				mHolder.mItemXinghao.setVisibility(View.VISIBLE);
			}else{
				mHolder.mItemXinghao.setVisibility(View.GONE);
			}
			
			// The price value must be present here, since equals is called on it.
			if(!mData.get(position).get("price").equals(""))
				mHolder.mItemgtin.setVisibility(View.VISIBLE);
			
			if(mData.get(position).get("script").equals("sku"))
				mHolder.mItemPrice.setText(String.format(comp_price_style, mData.get(position).get("price")));
			else
				mHolder.mItemPrice.setText(String.format(priceStyle, mData.get(position).get("price")));
		}else if(mSearchZone.equals("taobao_search")){
			mHolder.mNewLayout.setVisibility(View.GONE);
			mHolder.mTbLayout.setVisibility(View.VISIBLE);
			mHolder.mBookLayout.setVisibility(View.GONE);
			
			mHolder.mItemgtin.setVisibility(View.GONE);
			
			// Taobao rows always use the compare-price format and do not look at script.
			mHolder.mItemPrice.setText(String.format(comp_price_style, mData.get(position).get("price")));
			
			mHolder.mItemSeller.setText(mData.get(position).get("seller_name"));
			String volume_style = mRes.getString(R.string.search_results_volume);
			mHolder.mItemVolume.setText(String.format(volume_style, mData.get(position).get("volume")));
		}
		
		// Read for every zone, including a zone that matched no branch.
		String imagUrl = mData.get(position).get("image_url");
		
		// The placeholder is set before any download, so a recycled row does not show the previous
		// row's picture. Rows with a null or empty URL keep only the placeholder.
		mHolder.mItemImg.setImageResource(R.drawable.conver_item_bg);
		if((imagUrl != null) && !imagUrl.equals("")){
			// The loading-image flag is read from the user state on each bind, so a change there
			// applies from the next row drawn.
			mDownloader.setLoadingImage(UserStateUtil.isLoadingImage());
			mDownloader.DisplayImage(imagUrl, mHolder.mItemImg);
		}
			
		return convertView;
	}
	
	/**
	 * Child views of one inflated row. Being static, it holds no reference to the adapter.
	 */
	static class ViewHolder{
		private ImageView mItemImg;
		
		private TextView mItemName;
		
		private TextView mItemPrice;
		
		private TextView mItemAuthor;
		
		private TextView mItemBrand;
		
		private TextView mItemXinghao;
		
		private TextView mItemSeller;
		
		private TextView mItemVolume;
		
		private TextView mItemgtin;
		
		private View mBookLayout;
		
		private View mNewLayout;
		
		private View mTbLayout;
	}
	
	
	

}
