/*
 * Holds the fields of one share request, which AShare.prepare appends into its query string. Most
 * setters store Uri.encode output, so getters return the encoded form and callers must pass raw
 * text. setShareSource and setShareShortUrl store values unchanged. Defaults are empty strings,
 * except "normal" for the template style and "sku" for the share type.
 */
package com.priletra.libs.share;

import android.net.Uri;

import java.io.Serializable;

/**
 * @Description：分享Share
 * 
 * @Class：Share
 * 
 */

public class Share implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content = "";//分享内容

	private String url = "";//点击进入地址

	private String imageUrl = "";//分享图片地址

	private String templateStyle = "normal";//分享模块样式,默认是普通
	
	private String shareType = "sku";//分享模块
	
	private String title = "";//分享标题

	private String shareSource = "";//分享目的地
	
	private String shareShortUrl = "";
	
	public String getShareShortUrl() {
		return shareShortUrl;
	}

	public void setShareShortUrl(String shareShortUrl) {
		this.shareShortUrl = shareShortUrl;
	}

	public Share() {
		content = "";
		url = "";
		imageUrl = "";
		templateStyle = "normal";
		shareType = "sku";
		title = "";
		shareSource = "";
		shareShortUrl = "";
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = encode(content);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = encode(url);
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = encode(imageUrl);
	}

	public String getTemplateStyle() {
		return templateStyle;
	}

	public void setTemplateStyle(String templateStyle) {
		this.templateStyle = encode(templateStyle);
	}

	public String getShareType() {
		return shareType;
	}

	public void setShareType(String shareType) {
		this.shareType = encode(shareType);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = encode(title);
	}

	/**
	 * Percent-encodes everything except letters, digits and _-!.~'()*, so "a b&c" becomes
	 * "a%20b%26c" and cannot split the query. Passing an already-encoded value encodes it again:
	 * "%20" turns into "%2520".
	 */
	private String encode(String source) {
		return Uri.encode(source);
	}

	public String getShareSource() {
		return shareSource;
	}

	public void setShareSource(String shareSource) {
		this.shareSource = shareSource;
	}
	
}
