/*
 * Resolves a "priceoz" folder under external storage when it is mounted, or else under the app's
 * internal cache directory, and measures, clears and hands out named subfolders inside it. A
 * single shared instance holds the Context from the first getInstance call, which
 * getInternalCacheDir later needs. Each public path method rebuilds the base folder through
 * getDir, so the location can move between external and internal storage if the mount state
 * changes between calls.
 */
package com.bh.price.cache;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class CacheManager {
	private static final int PER = 1024;
	private static CacheManager mInstance=null;
	private static Context mContext = null;
	private static final String Tag="CacheManager";
	private CacheManager(){}
	/**
	 * Only the first call stores its context; later calls return the existing instance and ignore
	 * the argument.
	 */
	public static CacheManager getInstance(Context context){
		if(mInstance==null){ 
			mInstance = new CacheManager();
			mContext = context;
		}		
		return mInstance;
	}
	
	  /**
	   * Deletes regular files at every depth but leaves the folder and all its subfolders in
	   * place, now empty. Creating the root first means a fresh install ends with an empty folder
	   * rather than a missing one.
	   */
	  public void clearCache()
	  {
		  File path = new File(getDir().getAbsolutePath()+File.separator+ "priceoz");
		    if (!path.exists()){
		      path.mkdirs();
		    }
		    File[] fileLists = path.listFiles();

		    // listFiles() returns null if the directory can't be read: then there is nothing to clear.
		    if (fileLists == null) return;
		    for (File subFile : fileLists){
		      if (subFile.isDirectory()){
		        deleteFiles(subFile);
		      }
		      else{
		        subFile.delete();
		      }
		    }
	  }
	  
	  private void deleteFiles(File dir)
	  {
		  File[] fileLists = dir.listFiles();
		    if (fileLists == null) return;

		    for (File file : fileLists)
		    {
		      if (file.isFile())
		      {
		        file.delete();
		      }
		      else
		      {
		        deleteFiles(file);
		      }
		    }
	  }
	
	  
	  public float getCacheSize()
	  {
		  
		  File path = new File(getDir().getAbsolutePath() + File.separator+ "priceoz");
		    if (!path.exists()) {
		      path.mkdirs();
		    }
		    Log.d(Tag, "cache dir path : " + path);
		    long cSize = 0L;
		    File[] fileLists = path.listFiles();
		    if (fileLists == null) return 0;

		    for (File subFile : fileLists){
		      if (subFile.isDirectory()) {
		        cSize += getDirSize(subFile);
		      }
		      else
		      {
		        cSize += subFile.length();
		      }
		    }

		    // The total is returned in units of 1024 bytes: 3072 bytes across all files gives 3.0.
		    float cacheSize = (float)cSize / PER;
		    Log.d(Tag, "cache size ----->" + cacheSize);
		    return cacheSize;
	  }

	  /**
	   * Sums file lengths recursively; a directory that cannot be listed counts as 0.
	   */
	  private long getDirSize(File dir)
	  {
		  long size = 0L;
		    File[] lists = dir.listFiles();
		    if (lists != null) {
		      for (File file : lists) {
		        if (file.isFile()) {
		          size += file.length();
		        }
		        else {
		          size += getDirSize(file);
		        }
		      }
		    }
		    else {
		      return 0L;
		    }

		    return size;
	  }
	  
	  /**
	   * Creates the subfolder and any missing parents, and returns the path whether or not mkdirs
	   * managed to create it.
	   */
	  public File getCacheDir(String sub)
	  {
		  
		     File path = new File(getDir().getAbsolutePath() + File.separator+ "priceoz" + File.separator + sub);
		    Log.d(Tag, "cache path -------->" + path.getAbsolutePath());
		    if (!path.exists()) {
		      path.mkdirs();
		    }
		    return path;
	  }
	  
	  public File getDir(){
		  if(isExternalStorageAvailable()){
			  return Environment.getExternalStorageDirectory();
		  }else{
			  return getInternalCacheDir();
		  }
	  }
	  
	  
	  public boolean isExternalStorageAvailable(){
		  return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	  }
	  
	  public File getInternalCacheDir(){		 
		  return mContext.getCacheDir();
	  }

}
