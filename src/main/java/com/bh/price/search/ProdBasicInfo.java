/*
 * Serializable holder of one product's listed facts, all kept as strings, so it can travel in an
 * Intent or Bundle; name, image url, price and author can be read back, the other fields only set.
 */
package com.bh.price.search;

import java.io.Serializable;

/**
 * A search hit's basic facts, handed to the compare screen's header.
 */
public class ProdBasicInfo implements Serializable {
	/**
	 * Fixed serialization version; serialized copies can only be read by a class with the same
	 * value.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
	private String imgUrl;
	private String price;
	private String author;
	private String rate;
	private String starNum;
	private String brand;
	private String city;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public void setStarNum(String starNum) {
		this.starNum = starNum;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
