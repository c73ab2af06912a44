/*
 * Keeps an in-memory prefix index from query strings to Word entries, plus static helpers for a
 * barcode first-use flag and a digits-only check. addKeyWords registers a word under each of its
 * leading substrings, and getMatches looks a query up directly, so a lookup is a single map
 * access. The single instance is created lazily by getInstance.
 */
package com.bh.price.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SearchUtil {

	
	private static enum Type {
        KEYWORDS,
        SCAN,
        SNAP,
        SAY
    }
	
	public static class Word {
        public String word;
        public String definition;
        public Word(String word, String def) {
            this.word = word;
            this.definition = def;
        }
    }
	
	private static SearchUtil instance;
	/**
	 * Maps each prefix to the words that start with it; the lists held as values are plain
	 * ArrayLists.
	 */
	private final Map<String, List<Word>> mDict;
	private boolean mLoaded;
	
	
	private SearchUtil(){
		mDict = new ConcurrentHashMap<String, List<Word>>();
        mLoaded = false;
	}
	public static SearchUtil getInstance(){
		if(instance==null){
			instance=new SearchUtil();
		}
		return instance;
	}
	
	/**
	 * Does nothing once mLoaded is true.
	 */
	public synchronized void ensureLoaded(){
		if(!mLoaded){
			new Thread(new Runnable(){
				 @Override
				 public void run() {
					addKeyWords("", "");
			 			 
				 }
				 });
			
		}
	}
	
	/**
	 * Exact-key lookup: 'ca' returns every word added with that prefix, and an unknown query gives
	 * an empty list, never null. A non-empty result is the stored list itself.
	 */
	public List<Word> getMatches(String query){
		List<Word> list=mDict.get(query);
		return list==null?Collections.<Word>emptyList():list;
	}
	
	public void addKeyWords(String word,String definition){
		final Word theWord = new Word(word,definition);
		int len=word.length();
		// register the word under every prefix, longest first
		for(int i=0;i<len;i++){
			// For 'cat' (len 3), i runs 0 to 2, giving 'cat', 'ca' and 'c'; an empty word
			// registers nothing, and adding the same word twice stores two entries under each
			// prefix.
			final String prefix=word.substring(0,len-i);
			addMatch(prefix,theWord);
		}
	}
	
	private void addMatch(String query,Word word){
		// Creates the list for a prefix the first time it is seen, then appends the word.
		List<Word> matches=mDict.get(query);
		if(matches==null){
			matches=new ArrayList<Word>();
			mDict.put(query, matches);
		}
		matches.add(word);
	}
	
	public static void setFistUseBarcode(Context mContext,boolean isFirstUse){
		
		SharedPreferences sp=mContext.getSharedPreferences("barcode_pref", 0);
		
		SharedPreferences.Editor mEditor=sp.edit();
		
		mEditor.putBoolean("is_first", isFirstUse);
		
		mEditor.commit();
	}
	
	/**
	 * Defaults to true when the flag was never saved in 'barcode_pref'.
	 */
	public static boolean isFistUseBarcode(Context mContext){
		
		SharedPreferences sp=mContext.getSharedPreferences("barcode_pref", 0);
		
		return sp.getBoolean("is_first", true);
		
	}
	
	public static boolean isNumeric(String num){
		// True only for ten or more ASCII digits with nothing else, since matches tests the whole
		// string: '0123456789' passes, while '12345' and '12a4567890' fail. A null argument throws
		// NullPointerException.
		return num.matches("[0-9]{10,}");
	}
}
