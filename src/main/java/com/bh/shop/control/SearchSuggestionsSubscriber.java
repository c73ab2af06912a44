/*
 * Adds a callback that delivers a list of search suggestions to the error contract.
 */
package com.bh.shop.control;

import java.util.Vector;

public interface SearchSuggestionsSubscriber extends GenericSubscriber {
    public void onSearchSuggestionsReceived(Vector<?> suggestionList);
}
