/*
 * Holds the search history string to remove in a final field, stored as given.
 */
package jp.ixsavel.reset.model.event;

public class SearchHistoryRemoveEvent {

    public final String history;

    public SearchHistoryRemoveEvent(String history) {
        this.history = history;
    }
}
