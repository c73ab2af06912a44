/*
 * Read-only content provider for search suggestions. query takes the last path segment as the
 * typed text, and getSuggestions lowercases it and asks the SearchUtil singleton for matches. Each
 * match becomes a MatrixCursor row holding an id, the word, its definition and the word again as
 * intent data. Insert, update and delete return 0, and getType returns null. The provider also
 * subscribes to a SearchSuggestionsController and stores the suggestions it receives in the values
 * field.
 */
package com.priletra.price.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.bh.price.control.search.SearchSuggestionsController;
import com.bh.price.log.DebugLog;
import com.bh.price.util.SearchUtil;
import com.bh.shop.control.SearchSuggestionsSubscriber;

import java.util.List;
import java.util.Vector;

public class SuggestionsProvider extends ContentProvider 
implements SearchSuggestionsSubscriber{

    private static final String Tag = "SuggestionsProvider";

    public static final String AUTHORITY = "com.foo.price.search.SuggestionsProvider";
    /**
     * With SearchManager's constant this is "/search_suggest_query/".
     */
    public static final String SEARCH_URL_LAST_SEGMENT = "/" + SearchManager.SUGGEST_URI_PATH_QUERY +"/";
    public static final String VALUE_QUESTION_MARK = "?";
    
    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri arg0, ContentValues arg1) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Loads the SearchUtil data before the first query needs it.
        SearchUtil.getInstance().ensureLoaded();
        return false;
    }

    /*
     * The last path segment, when present, is the typed query.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String query = null;
        // A path such as "search_suggest_query/tv" has two segments, so the query is "tv". A path
        // with only the first segment leaves the query null.
        if(uri.getPathSegments().size() > 1)
            query = uri.getLastPathSegment().toLowerCase();
        return getSuggestions(query);
    }

    /*
     * Returns the matching suggestions as a cursor.
     */
    private Cursor getSuggestions(String query){
        // A null query becomes the empty string, so getMatches is never passed null.
        String q = query==null ? "" : query.toLowerCase();
        DebugLog.i(Tag, "query ="+q);
        List<SearchUtil.Word> items = SearchUtil.getInstance().getMatches(q);
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // Gives every row a distinct _id counting up from 0, because suggestion cursors need an
        // _id column.
        long index = 0;
        for(SearchUtil.Word w : items){
            cursor.addRow(columnValuesOfWord(index++, w));
        }
        return cursor;
    }

    /** Columns for each row */
    private static final String[] COLUMNS = {
        "_id", // 0
        SearchManager.SUGGEST_COLUMN_TEXT_1, // 1 
        SearchManager.SUGGEST_COLUMN_TEXT_2, // 2  
        SearchManager.SUGGEST_COLUMN_INTENT_DATA };
            
    private final String COLUMN = "1";
    
    /*
     * Creates a new row of values. 
     */
    private Object[] columnValuesOfWord(long id, SearchUtil.Word word) {
        // The values must follow the order of COLUMNS: _id, text 1, text 2, then intent data.
        return new Object[] {
                id, 
                word.word,  
                word.definition,
                word.word };
    }

    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2,
            String[] arg3) {
        return 0;
    }

    private SearchSuggestionsController ssc = null;
    private Vector<String> values = null;
    /**
     * Registers this provider as the controller's subscriber and starts values with three
     * suggestion column names.
     */
    public SuggestionsProvider() {
        ssc = new SearchSuggestionsController(this);
        values = new Vector<String>();
        values.add("_id");
        values.add("suggest_text_1");
        values.add("suggest_intent_data");
    }

    @Override
    public void onError(Exception e) {
    	
    }
    
    @Override
    public void onSearchSuggestionsReceived(Vector<?> suggestions) {
        // The received vector replaces the field outright. The cast is unchecked, so non-String
        // elements fail only when they are read as Strings.
        values = (Vector<String>) suggestions;
        try{
            values.notify();
        }
        catch(Exception e){
        	e.printStackTrace();
        }
    }

}
