/*
 * Saves recent talk search queries for suggestions under a fixed authority, in query-only database
 * mode.
 */
package jp.ixsavel.content.provider;

import android.content.SearchRecentSuggestionsProvider;

public class TalkSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static int MODE = DATABASE_MODE_QUERIES;

    public TalkSearchSuggestionProvider() {
        setupSuggestions("jp.ixsavel.content.provider.talk.search", MODE);
    }
}
