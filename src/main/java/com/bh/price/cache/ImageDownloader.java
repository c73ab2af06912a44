/*
 * Loads images from URLs into ImageViews through three layers: a memory cache, a disk LRU cache
 * shared by all instances, and an HTTP download. DisplayImage serves a memory hit at once;
 * otherwise a task on a shared six-thread pool checks disk, then downloads, compresses the image
 * into the disk cache and decodes it back from there, stores it in memory and posts it to the UI
 * thread. A weak map from each view to the URL it last asked for lets a task drop its result when
 * the view has since been given another URL. initDiskCache must run before any task reaches the
 * disk lookup, because the static cache starts null.
 */
package com.bh.price.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloader {
	private static final String Tag = "ImageDownloader"; 
	/**
	 * Disk cache cap of 10 MiB (10 × 1024 × 1024 bytes).
	 */
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10;
	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT = 1;
	private static DiskLruCache mDiskLruCache= null;
	private static ExecutorService mExecutorService=null;	
	private static CacheManager mCacheManager = null;
	MemoryCache mMemCache=new MemoryCache();
	final int stub_id=0;
	/**
	 * Weak keys keep this map from holding views alive; it is synchronized because worker threads
	 * and the UI thread read it at the same time.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private boolean needLoadingImage=true;
	private CacheParam mCacheParam;
	class CacheParam{
		Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
		int mCompressQuality=50;
	}
	public void setLoadingImage(boolean isLoading){
		needLoadingImage = isLoading;
	}
	/**
	 * Static, so one disk cache under the named subfolder serves every instance; an IOException is
	 * only printed and leaves the cache null.
	 */
	public static void initDiskCache(Context context,String uniqueName){
		mCacheManager = CacheManager.getInstance(context);
		File cache_file = mCacheManager.getCacheDir(uniqueName);
		try{
		mDiskLruCache = DiskLruCache.open(cache_file, APP_VERSION, VALUE_COUNT, DISK_CACHE_SIZE);
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
	}
	public ImageDownloader(){
		Log.d(Tag,"init image downloader");
		mExecutorService = getExecutorService();
		mCacheParam = new CacheParam();
	}

	/**
	 * Creates the pool once; later instances reuse the same six threads.
	 */
	private static synchronized ExecutorService getExecutorService(){
		if(mExecutorService==null)
			mExecutorService = Executors.newFixedThreadPool(6);
		return mExecutorService;
	}
	
	/**
	 * When loading is switched off nothing happens and the view keeps what it shows. The key is
	 * hashed from the URL, so the same URL reaches the same memory and disk entries.
	 */
	public void DisplayImage(String url,ImageView img){
		if(needLoadingImage){
		imageViews.put(img, url);	
		String key = StringUtils.MD5Encode(url);
		ImageHolder holder = new ImageHolder(url,key,img);
		Bitmap bitmap = mMemCache.get(key);

		if(bitmap!=null){
			Log.d(Tag,"load bitmap from mem cache");
		holder.img.setImageBitmap(bitmap);
		}else{
		mExecutorService.submit(new PhotoLoaderR(holder));
		}
		}
	}
		/**
		 * True when the view's latest request is for another URL, or for none, so this holder's
		 * result no longer belongs there.
		 */
		boolean imageViewReused(ImageHolder photoToLoad){
		String tag=imageViews.get(photoToLoad.img);
		if(tag==null || !tag.equals(photoToLoad.url))
			return true;
		return false;
	}
	
	private Bitmap getBitmap(String url){
		String key = StringUtils.MD5Encode(url);
		Bitmap bitmap = getBitmapFromDisk(key);
		if(bitmap!=null){
			Log.d(Tag,"find from disk");
		}else{
			try{
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();	
			conn.setDoOutput(false);
	        // Timeouts are in milliseconds: up to 70 seconds to connect and 30 seconds to wait on
	        // a read.
	        conn.setConnectTimeout(70000); 
	        conn.setReadTimeout(30000); 
			conn.setInstanceFollowRedirects(true);		
			InputStream is = new FlushedInputStream(conn.getInputStream());
			bitmap = BitmapFactory.decodeStream(is);
			addBitmapToDisk(key,bitmap);
			is.close();
			// Re-reads from disk so the returned bitmap is the compressed copy; if the store was
			// aborted this gives null.
			bitmap = getBitmapFromDisk(key);
			}catch(Exception ex){
				ex.printStackTrace();
				bitmap =null;
			}
		}
		return bitmap;
	}
	static class FlushedInputStream extends FilterInputStream{
        public FlushedInputStream(InputStream inputStream){
            super(inputStream);
        }
        /**
         * Some streams' skip returns 0 before the end; reading one byte then forces progress.
         * Example: n = 10, the inner skip gives 4, then 0, so one byte is read (total 5), and so
         * on until 10 is reached or the stream ends, in which case the smaller count is returned.
         */
        @Override
        public long skip(long n) throws IOException{
            long totalBytesSkipped=0L;
            while (totalBytesSkipped<n){
                long bytesSkipped=in.skip(n-totalBytesSkipped);
                if(bytesSkipped==0L){
                      int b = read();
                      if(b<0){
                          break;  
                      } else {
                          bytesSkipped=1;
                      }
                }
                totalBytesSkipped+=bytesSkipped;
                }
                return totalBytesSkipped;
        }
}
	
private Bitmap getBitmapFromDisk(String key){
	try{
		DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
		if(snapshot!=null){
			InputStream is = snapshot.getInputStream(0);
			if(is!=null){
			// Decoding from the file descriptor relies on the snapshot stream being a
			// FileInputStream.
			FileDescriptor fd = ((FileInputStream)is).getFD();
			Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd);
			snapshot.close();
			return bitmap;
			}
		}	}catch(IOException ioe){
			ioe.printStackTrace();
		}
	return null;
}
	
private void addBitmapToDisk(String key,Bitmap bitmap){
	try{
		// An existing entry is left untouched; edit returns null while another edit of the key is
		// open, and then nothing is written.
		DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
		if(snapshot==null){
				DiskLruCache.Editor mEditor = mDiskLruCache.edit(key);
				if(mEditor!=null){
					OutputStream out= mEditor.newOutputStream(0);					
					// A download that decodes to no image is not kept, so the key stays free for the next try.
					if(bitmap!=null && bitmap.compress(mCacheParam.mCompressFormat, mCacheParam.mCompressQuality, out)){
						mEditor.commit();
					}else{
						mEditor.abort();
					}
					out.close();
				}
			
		}else{
			snapshot.getInputStream(0).close();			
		}
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
}
	
	
	static class ImageHolder{
		public String url,key;
		public ImageView img;
		public ImageHolder(String url,String key,ImageView img){
			this.url=url;
			this.key = key;
			this.img=img;
		}
	}
class PhotoLoaderR implements Runnable{
	ImageHolder holder=null;
	public PhotoLoaderR(ImageHolder holder){
		this.holder=holder;
	}
	@Override
	public void run() {
		// Checked before the download to skip network work for views already reassigned, and again
		// afterwards because the download takes time.
		if(imageViewReused(holder))
			return;
		Bitmap bmp = getBitmap(holder.url);		
		// The bitmap goes into memory even when the view has moved on, so a later request for the
		// same URL is a memory hit.
		if(bmp!=null)
			mMemCache.put(holder.key,bmp);
		if(imageViewReused(holder))
			return;
		BitmapDisplayer bd = new BitmapDisplayer(bmp, holder);
		// The view's context must be an Activity for this cast and the UI-thread post to work.
		Activity a=(Activity)holder.img.getContext();
		a.runOnUiThread(bd);
	}	
}
//Used to display bitmap in the UI thread
class BitmapDisplayer implements Runnable
{
	Bitmap bitmap;
	ImageHolder photoToLoad;
	public BitmapDisplayer(Bitmap b, ImageHolder p){bitmap=b;photoToLoad=p;}
	@Override
	public void run()
	{
		// Checked once more on the UI thread, since DisplayImage may have reassigned the view
		// after the post.
		if(imageViewReused(photoToLoad))
			return;
		if(bitmap!=null)
			photoToLoad.img.setImageBitmap(bitmap);
	}
}
}
