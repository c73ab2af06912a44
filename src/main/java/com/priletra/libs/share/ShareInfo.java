/*
 * Plain holder of a shared item's data; store id, sku and spid can only be set, while name,
 * cashback, image url, price, rate and url can also be read back.
 */
package com.priletra.libs.share;

/**
 * What a share is about: the item or store, its price and cashback, its picture and link.
 */
public class ShareInfo {
	/**
	 * Every value is kept as the string given, with no parsing or checks, and a field never set
	 * stays null.
	 */
	private String storeId;
	private String sku;
	private String name;
	private String cashBack;
	private String imageUrl;
	private String spid;
	private String price;
	private String rate;
	private String url;

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCashBack() {
		return cashBack;
	}

	public void setCashBack(String cashBack) {
		this.cashBack = cashBack;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setSpid(String spid) {
		this.spid = spid;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
