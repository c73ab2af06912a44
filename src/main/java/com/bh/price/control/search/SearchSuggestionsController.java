/*
 * Declares a SearchSuggestionsSubscriber field and a constructor that takes one; there are no
 * other methods.
 */
package com.bh.price.control.search;

import com.bh.shop.control.SearchSuggestionsSubscriber;

public class SearchSuggestionsController {
	
	private SearchSuggestionsSubscriber mSubscriber = null;
	
	public SearchSuggestionsController(SearchSuggestionsSubscriber subscriber){
		
	}
}
