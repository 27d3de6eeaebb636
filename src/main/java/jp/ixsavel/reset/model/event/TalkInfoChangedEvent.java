/*
 * Holds the id of the talk whose info changed in a final field.
 */
package jp.ixsavel.reset.model.event;

public class TalkInfoChangedEvent {
    public final String talkId;

    public TalkInfoChangedEvent(String talkId) {
        this.talkId = talkId;
    }
}
