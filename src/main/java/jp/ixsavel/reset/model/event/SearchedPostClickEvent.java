/*
 * The constructor sets a final talk id; userId stays null until it is assigned directly.
 */
package jp.ixsavel.reset.model.event;

public class SearchedPostClickEvent {

    public final String talkId;
    public String userId;

    public SearchedPostClickEvent(String talkId) {
        this.talkId = talkId;
    }
}
