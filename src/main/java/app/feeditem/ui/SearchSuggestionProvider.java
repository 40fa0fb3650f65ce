/*
 * Records recent search queries only (DATABASE_MODE_QUERIES) under a fixed authority, which must
 * match the authority declared for this provider.
 */
package app.feeditem.ui;

import android.content.SearchRecentSuggestionsProvider;

/** Stores the article searches as recent suggestions (authority: package + ".suggestion.provider"). */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public SearchSuggestionProvider() {
        setupSuggestions("com.scifi.movies.spedjsulyjcjupw.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
