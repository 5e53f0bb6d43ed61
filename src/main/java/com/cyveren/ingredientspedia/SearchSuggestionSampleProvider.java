/*
 * Registers a recent-search suggestions provider under AUTHORITY in query mode, so the search
 * framework keeps past queries as suggestions.
 */
package com.cyveren.ingredientspedia;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionSampleProvider extends SearchRecentSuggestionsProvider {
	final static String AUTHORITY = "com.cyveren.ingredientspedia.SuggestionProvider";
	
	final static int MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES;

	public SearchSuggestionSampleProvider(){
		setupSuggestions(AUTHORITY, MODE);
	}
}
