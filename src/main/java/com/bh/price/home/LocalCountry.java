package com.bh.price.home;

/**
 * A language and country pair, as read from "language-country".
 */
public class LocalCountry {
	/**
	 * Both fields stay null until their setters are called.
	 */
	private String language;
	private String country;

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
