/*
 * Names the talk whose watching is to start.
 */
package jp.ixsavel.model.request;

public class TalkWatchStartRequest {
    public final String talkId;

    public TalkWatchStartRequest(String talkId) {
        this.talkId = talkId;
    }
}
