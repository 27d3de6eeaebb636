/*
 * Holds one talk id string in a final field, stored unchecked by the constructor.
 */
package jp.ixsavel.reset.model.event;

public class ClickTalkCustomEvent {
    public final String talkId;

    public ClickTalkCustomEvent(String talkId) {
        this.talkId = talkId;
    }
}
