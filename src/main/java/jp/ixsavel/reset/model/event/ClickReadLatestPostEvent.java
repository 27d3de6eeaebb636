/*
 * Final talk id and talk code, both stored unchecked; the constructor takes the id first, then the
 * code.
 */
package jp.ixsavel.reset.model.event;

public class ClickReadLatestPostEvent {
    public final String talkId;
    public final String talkCode;

    public ClickReadLatestPostEvent(String talkId, String talkCode) {
        this.talkId = talkId;
        this.talkCode = talkCode;
    }
}
