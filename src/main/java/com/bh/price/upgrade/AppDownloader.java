/*
 * Downloads an upgrade package over HTTP on a background thread into one fixed file and reports
 * progress and outcome in the status bar. start spawns an updateThread, which calls downloadFile;
 * that method streams the response to disk and posts DOWNLOAD_ING messages, and the thread then
 * posts DOWNLOAD_SUCCESS or DOWNLOAD_FAILED. mHandler turns those messages into notifications: a
 * progress bar under NOTIFY_ID, then a separate entry that opens the package installer on success
 * or opens conIntent on failure. tempPath is written by downloadFile and read by the success
 * branch, so that message must follow a download that set it.
 */
package com.bh.price.upgrade;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.priletra.price.R;
import com.bh.price.home.PriceOzActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppDownloader {

	private static final String Tag = "AppDownloader";
	/**
	 * Every progress update is posted under this id, so they replace one status-bar entry, and the
	 * final branches cancel it.
	 */
	public static final int NOTIFY_ID =17;
	/**
	 * Each download deletes and rewrites this one file, and the success branch rebuilds the same
	 * path to hand it to the installer.
	 */
	private static final	String AppName="bbbaotemp.apk";
	private static AppDownloader mDownloader = null;
	/**
	 * Static and replaced on every getDownloader call, while the singleton keeps the manager and
	 * notification built from the first context.
	 */
	private static Context mContext = null;
	private NotificationManager mNotificationManager = null;
	private Notification mNotification = null;
	private Intent conIntent = null;
	private PendingIntent pendingIntent =null;
	/**
	 * Empty until downloadFile picks the directory.
	 */
	private String tempPath="";
	
	/**
	 * Builds the reusable progress notification once; mContext must already be set, which
	 * getDownloader does before constructing.
	 */
	private AppDownloader() {
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification();
		mNotification.icon = android.R.drawable.stat_sys_download;
		mNotification.contentView = new RemoteViews(mContext.getPackageName(),R.layout.app_download_notification_layout);
		conIntent = new Intent(mContext, PriceOzActivity.class);
		// Tapping the progress entry opens conIntent; the failure branch reuses the same intent.
		pendingIntent = PendingIntent.getActivity(mContext, 1, conIntent, 0);
		mNotification.contentView.setProgressBar(R.id.app_load_progress, 100, 0, false);
		mNotification.contentIntent = pendingIntent;
		mNotification.flags =Notification.FLAG_ONGOING_EVENT;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
	}
	
	/**
	 * The context is stored on every call, even when the instance already exists, so later
	 * notification text and intents use the most recent one.
	 */
	public static AppDownloader getDownloader(Context context){
		mContext = context;
		if (mDownloader == null) {
			mDownloader = new AppDownloader();
		}
		return mDownloader;
	}
	  
	/**
	 * Bound to the looper of the thread that constructs the singleton, so messages posted from the
	 * download thread are handled there rather than on the download thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == Consts.DOWNLOAD_ING) {
				// arg1 is downloadFile's step counter, a multiple of 5, drawn against a maximum of
				// 100.
				mNotification.contentView.setProgressBar(R.id.app_load_progress, 100, msg.arg1, false);
				mNotification.contentView.setTextViewText(R.id.upgrade_progress_text, msg.arg1+"%");
				mNotificationManager.notify(NOTIFY_ID, mNotification);
			}else if(msg.what == Consts.DOWNLOAD_SUCCESS){
				//如果下载成功了不需要常驻通知，修改为新通知提示可以安装
				mNotificationManager.cancel(NOTIFY_ID);
				
				Notification notification = new Notification(R.drawable.priceoz_logo,
		    		    		mContext.getString(R.string.download_success), System.currentTimeMillis());
				//FLAG_AUTO_CANCEL: Notification被用户单击后自动取消
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				
				Intent intent=new Intent(Intent.ACTION_VIEW); 
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				
				// Rebuilds the path from the directory chosen during this download.
				File dir=new File(tempPath);
				File file=new File(dir,AppName);
				Log.d(Tag, "path ====="+file.getPath()+"len="+file.length());
				
				// Makes the package readable by every user so the app that handles ACTION_VIEW can
				// open it even from the cache directory; a failure is only logged.
				if (!file.setReadable(true, false)) { 
				    Log.d(Tag, "setReadable failed: " + file.getAbsolutePath()); 
				} 
				// Clears write access for everyone, then grants it back to the owner only.
				file.setWritable(false, false); 
				file.setWritable(true, true); 
				//设置安装包的数据和类型，这样才能点击安装
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive"); 
				
				PendingIntent contentIntent = PendingIntent.getActivity(mContext,0,intent,0);
				notification.setLatestEventInfo(mContext,mContext.getString(R.string.download_success),
						null,contentIntent);
				
				//最后统一发出通知
				mNotificationManager.notify(R.drawable.priceoz_logo, notification);
			}else {
				// Every code other than progress and success lands here, DOWNLOAD_FAILED included.
				mNotificationManager.cancel(NOTIFY_ID);
				Notification notification = new Notification(R.drawable.priceoz_logo, 
		    		    		mContext.getString(R.string.download_falied), System.currentTimeMillis());
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				
				PendingIntent contentIntent = PendingIntent.getActivity(mContext,0,conIntent,0);
				notification.setLatestEventInfo(mContext,mContext.getString(R.string.download_falied), null,contentIntent);
				
				mNotificationManager.notify(R.drawable.priceoz_logo, notification);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Returns at once; the result arrives later as a message to mHandler.
	 */
	public void start(String url) {
		new Thread(new updateThread(url)).start();
	}
	
	class updateThread implements Runnable{

		String mUrl = "";
		
		public updateThread(String url) {
			mUrl = url;
		}
		
		@Override
		public void run() {
			long downSize = downloadFile(mUrl);
			Log.d(Tag, "APP-SIZE : " + downSize);
			Message msg = mHandler.obtainMessage();
			// Zero covers both errors, since downloadFile resets the count on exceptions, and an
			// empty body.
			if (downSize > 0) {
				msg.what = Consts.DOWNLOAD_SUCCESS;
				mHandler.sendMessage(msg);
			}else {
				msg.what = Consts.DOWNLOAD_FAILED;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Returns bytes written, or 0 on a non-200 status, a protocol error or an I/O error; a null
	 * content stream instead throws an unchecked exception out of this method.
	 */
	private long downloadFile(String updateUrl) {
		 long hasDownloadSize = 0;
		 
		 // Progress step in percent: a message is posted each time the percentage has advanced
		 // another step past the counter.
		 int perNotiSize = 5;
		 int downloadCount = 0;

		 HttpClient client = new DefaultHttpClient(); 
	     HttpGet get = new HttpGet(updateUrl);
		 try {
			 HttpResponse response = client.execute(get);
			 // An error page is not the package: nothing is saved and the download fails.
			 if (response.getStatusLine().getStatusCode() != 200) {
				 return 0;
			 }
			 HttpEntity entity = response.getEntity();  
			 long length = entity.getContentLength();
			 long totalSize=length;
			 Log.d(Tag, "length="+length);
			 Log.isLoggable("DownTag", (int)length);
			 
			 InputStream is = entity.getContent(); 
			 if (is == null) {
			     throw new RuntimeException("isStream is null");  
			 }  

			 // Kept in the shared field so the handler can find the file after this thread has
			 // ended.
			 tempPath=UpgradeUtils.getDownloadDirPath(mContext);
			 File dir=new File(tempPath);
			 File file=new File(dir,AppName);
			 // Removes the package left by an earlier download.
			 if (file.exists()) {
				 file.delete();
			 }
			 Log.d(Tag, "path ====="+file.getPath());
	         int BUFFER_SIZE=1024;
			 FileOutputStream fileOutputStream = new FileOutputStream(file);
			 byte[] buf = new byte[BUFFER_SIZE];  
			 int ch = -1; 
			 while ((ch = is.read(buf)) > 0) {  
			     fileOutputStream.write(buf, 0, ch);
			     hasDownloadSize += ch;
			     // Multiplying before dividing keeps integer precision, e.g. 51200 of 1024000
			     // bytes gives 5120000/1024000 = 5.
			     int percent = (int)(100*hasDownloadSize/totalSize);
			     // 每增加perNotiSize个百分点更新一次进度通知
			     if (downloadCount==0||percent - perNotiSize >= downloadCount) {
			         downloadCount += perNotiSize;
			         Message msg = mHandler.obtainMessage();
			         msg.what = Consts.DOWNLOAD_ING;
			         msg.arg1 = downloadCount;
			         mHandler.sendMessage(msg);
			     }
			 }  
			 is.close();  
			 fileOutputStream.close();  
		 } catch (ClientProtocolException e) {
			 e.printStackTrace();
			 hasDownloadSize = 0;
		 } catch (IOException e) {
			 // A download cut short is a failure, not a smaller package.
			 e.printStackTrace();
			 hasDownloadSize = 0;
		 } 
		 return hasDownloadSize;
	}
}
