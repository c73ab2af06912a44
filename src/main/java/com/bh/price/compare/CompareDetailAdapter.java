/*
 * Shows one product's details as a single list row that holds a WebView. parseJson takes the
 * title, creation time and description from the "info" object, fills an HTML template from the
 * assets with them and keeps the page text; getView then loads that text into the row's WebView.
 * parseJson must run before the first getView, because the page buffer starts null.
 */
package com.bh.price.compare;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;

import com.priletra.price.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CompareDetailAdapter extends BaseAdapter {

	public static final String Tag = "CompareDetailAdapter";
	
	private Map<String, String> mData=null;
	private LayoutInflater mInflater=null;
	private StringBuffer sb =null;
	AssetManager mAssetManager = null;
	private WebView mView =null;
	private Resources mRes=null;
	public CompareDetailAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAssetManager  = context.getAssets();
		mData = new HashMap<String, String>();
		mRes = context.getResources();
	}
	
	/**
	 * Every call starts from an empty map and buffer; a JSON, date or asset error is silently
	 * dropped, the page stays empty and the map may hold only the fields read so far.
	 */
	public void parseJson(JSONObject json){
		mData.clear();
		sb = new StringBuffer();
		// dt_created arrives as "yyyy-MM-dd hh:mm:ss" and is shown only as year, month and day in
		// the pattern above.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		SimpleDateFormat par = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		
		try{
			JSONObject info = json.getJSONObject("info");
			if(info!=null){
				if(info.has("title")){
					mData.put("name", info.getString("title"));
				}else{
					mData.put("name", "");
				}
				if(info.has("dt_created")){
					 Date date = par.parse(info.getString("dt_created"));
					 mData.put("time", sdf.format(date));
				}else{
					mData.put("time","");
				}
				
				if(info.has("description")){
					mData.put("description", info.getString("description"));
				}else{
					mData.put("description", "");
				}
				InputStream is =  mAssetManager.open("prod_detail.xml");
				String data = readFile(is);
				// The name is HTML-escaped, the time is inserted as is and the description is
				// percent-encoded by Uri.encode, so the template decides how each one is read
				// back.
				data = data.replace("[%name%]", TextUtils.htmlEncode(mData.get("name")));
				data = data.replace("[%time%]", mData.get("time"));
				data = data.replace("[%description%]", Uri.encode(mData.get("description")));
				sb.append(data);
			}
		}catch(IOException ioe){
			
		}catch(JSONException jse){
			
		}catch(ParseException pe){
			
		}
	}
	
	
	/**
	 * Copies the stream in 1024-byte chunks, decodes the bytes with the platform default charset
	 * and closes the input when done.
	 */
	private String readFile(InputStream in) throws IOException{
		int len = 0;
		byte[] buf = new byte[1024];
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		while ((len = in.read(buf)) != -1) {
			outputStream.write(buf, 0, len);
		}
		outputStream.close();
		in.close();
		
		return outputStream.toString(); 
		
	}
	@Override
	public int getCount() {
		// Always a single row; getItem hands back the whole field map whatever the position.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return mData;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.compare_prod_detail, null);
		}
		convertView.setTag(R.id.comapre_detail, Tag);
		// The field keeps the last WebView bound, which CustomClient reloads.
		mView = (WebView) convertView.findViewById(R.id.detail_webview);
		mView.setWebViewClient(new CustomClient());
		mView.loadData(sb.toString(),"text/html", "utf-8");
			return convertView;
	}
	class CustomClient extends WebViewClient {
	       @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	  mView.loadData(sb.toString(),"text/html", "utf-8");
	          return true;
	       }
	 }

}
