/*
 * Keeps one shared, ordered list of four sort labels (default, price, credit, commissionNum) plus
 * the index of the selected label. Each label is a string map with name, value, active, inverse
 * and current keys. Callers change the maps in place by list position, and getList returns the
 * live list, so every reader sees the same state. Positions index that list directly, so getItem,
 * the setters and getSortValue throw IndexOutOfBoundsException for any position outside 0 to 3.
 */
package com.bh.price.control.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchLableManager {
	public static final int DEFAULT = 0;
	public static final int PRICE_ASC = 1;
	public static final int CREDIT = 2;
	public static final int CommissionNum = 3;
	public static final int PRICE_DESC = 4;
	/**
	 * Kept in the order default, price, credit, commissionNum, so DEFAULT, PRICE_ASC, CREDIT and
	 * CommissionNum are their indexes.
	 */
	private List<Map<String,String>> lables = null;
	private static SearchLableManager mInstance = null;
	/**
	 * Index of the selected label. It starts at 0 (default), and setCurrentPosition does no range
	 * check, so getCurrentItem throws if it was set above 3.
	 */
	private int currentPosition = 0;
	private SearchLableManager(){
		this.lables = new ArrayList<Map<String,String>>();
		setData();
	}
	
	/**
	 * Synchronized, so threads that call it for the first time at once still build only one
	 * instance.
	 */
	public static synchronized SearchLableManager init(){
		if(mInstance ==null){
			mInstance = new SearchLableManager();
		}
		return mInstance;
	}
	
	/**
	 * Every label starts with active y. Inverse is n on all labels except price, which holds no,
	 * and current is 1 on all except price, which holds 0.
	 */
	private void setData(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", "default");
		map.put("value", "default");
		map.put("active", "y");
		map.put("inverse", "n");
		map.put("current", "1");
		lables.add(map);
		map = new HashMap<String, String>();
		map.put("name", "price");
		map.put("value", "price");
		map.put("active", "y");
		map.put("inverse", "no");
		map.put("current", "0");
		lables.add(map);
		map = new HashMap<String, String>();
		map.put("name", "credit");
		map.put("value", "credit_desc");
		map.put("active", "y");
		map.put("inverse", "n");
		map.put("current", "1");
		lables.add(map);
		map = new HashMap<String, String>();
		map.put("name", "commissionNum");
		map.put("value", "salesrank");
		map.put("active", "y");
		map.put("inverse", "n");
		map.put("current", "1");
		lables.add(map);
	}
	
	/**
	 * With isPromotion, every label gets active y and inverse y; otherwise every label gets active
	 * n and inverse is left as it was. In both cases the default label then gets inverse n, so
	 * with isPromotion true it ends with active y and inverse n.
	 */
	public void setAllVisible(boolean isPromotion){
		if(isPromotion){
			for(Map<String, String> map : lables){
				map.put("active", "y");
				map.put("inverse", "y");
			}
		}else{
			for(Map<String, String> map : lables){
				map.put("active", "n");
			}
		}
		setUnInversePosition(DEFAULT);
	}
	
	public void setVisiblePosition(int pos){
		Map<String, String> map = lables.get(pos);
		map.put("active", "y");
	}
	
	/**
	 * Replaces the sort value that getSortValue later returns for that position.
	 */
	public void setValuePosition(int pos,String value){
		Map<String, String> map = lables.get(pos);
		map.put("value", value);
	}
	
	public void setInverseposition(int pos){
		Map<String, String> map = lables.get(pos);
		map.put("inverse", "y");
	}
	
	public void setUnInversePosition(int pos){
		Map<String, String> map = lables.get(pos);
		map.put("inverse", "n");
	}
	
	public List<Map<String, String>> getList(){
		return lables;
	}
	
	public Map<String, String> getItem(int pos){
		
		return lables.get(pos);
	}
	
	public Map<String, String> getCurrentItem(){
		return lables.get(currentPosition);
	}
	
	public void setCurrentPosition(int pos){
		this.currentPosition = pos;
	}
	
	public int getCurrent(){
		return this.currentPosition;
	}
	
	public String getSortValue(int position){
		Map<String, String> map = lables.get(position);
		return map.get("value");
	}
	/**
	 * 设置标签的当前状态
	 * @param position 对应标签的位置
	 * @param state 对应标签的状态
	 */
	public void setCurrentInverse(int position,String state){
		// Stores the given state string as it is, with no check on its value.
		Map<String, String> map = lables.get(position);
		map.put("current", state);
	}
	
}
