/*
 * Turns image files into Base64 text and supplies two small helpers: a fixed JSON payload builder
 * and an image-address size swap. dealPicture shrinks the image while decoding and then scales it
 * to a 300 by 300 JPEG; dealPictureWithoutCompressed keeps the decoded size. Both recycle their
 * bitmaps before returning, so only the encoded string survives.
 */
package com.bh.price.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.bh.price.android.Base64Coder;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 
 * @description: Image formate change.
 *
 */
public class BitmapUtil {

	
	public static String dealPicture(Uri file){
		BitmapFactory.Options opts = new BitmapFactory.Options(); 
		opts.inScaled=true;
		// A sample size above 1 makes the decoder read a reduced image, cutting memory before the
		// resize; the platform may round the factor down to a power of two.
		opts.inSampleSize=3;
		// decodeFile returns null for a missing or unreadable file, which is answered with null.
		Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), opts); 
		if (bmp == null) {
			return null;
		}
		// Forced to 300x300 whatever the source aspect ratio, so non-square images are stretched;
		// false skips filtering.
		Bitmap out=Bitmap.createScaledBitmap(bmp, 300, 300, false);
		
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		// JPEG at quality 85; the resulting bytes are then Base64-encoded.
		out.compress(Bitmap.CompressFormat.JPEG, 85, baos);
		byte[] bt=baos.toByteArray();
		String pic=new String(Base64Coder.encodeLines(bt));
		bmp.recycle();
		out.recycle();
		return pic;
	}
	
	public static String dealPictureWithoutCompressed(Uri file){
		
		Bitmap bmp=BitmapFactory.decodeFile(file.getPath());
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
		byte[] bt=baos.toByteArray();
		String pic=new String(Base64Coder.encodeLines(bt));
		bmp.recycle();
		return pic;
		
	}
	
	/**
	 * Any JSONException while building the payload is swallowed, in which case null is returned.
	 */
	public static JSONObject createJson(){
		JSONObject json=null;
		try {
			json=new JSONObject(getJson());
		} catch (JSONException e) {
		}
		
		return json;
	}
	
	/**
	 * Produces {"info":{"gtin":[...]}} with the three fixed values written below.
	 */
	private static String getJson() throws JSONException{
		JSONStringer js=new JSONStringer();
		js.object();
		js.key("info");
		getJsonAry(js);
		js.endObject();
		return js.toString();
	}
	
	private static void getJsonAry(JSONStringer js) throws JSONException{
		js.object();
		js.key("gtin");
		js.array();
		js.value("09787121070150");
		js.value("09780679034131");
		js.value("09780679034131");
		js.endArray();
		js.endObject();
		
	}
	/**
	 * @Description:display high quality photo.
	 * @param imageUrl
	 * @return
	 */
	public static String getPictureLarge(String imageUrl){
		// Replaces every '250x250' in the address with '640x640'; an address without that text
		// comes back unchanged.
		return imageUrl.replace("250x250", "640x640");
	}
	
}
