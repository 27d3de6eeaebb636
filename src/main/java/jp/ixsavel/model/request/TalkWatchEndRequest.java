/*
 * Names the talk whose watching is to end.
 */
package jp.ixsavel.model.request;

public class TalkWatchEndRequest {
    public final String talkId;

    public TalkWatchEndRequest(String talkId) {
        this.talkId = talkId;
    }
}
