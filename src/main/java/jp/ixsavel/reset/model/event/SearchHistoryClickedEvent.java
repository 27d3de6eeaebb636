/*
 * Holds the clicked search history string in a final field, stored as given.
 */
package jp.ixsavel.reset.model.event;

public class SearchHistoryClickedEvent {

    public final String history;

    public SearchHistoryClickedEvent(String history) {
        this.history = history;
    }
}
