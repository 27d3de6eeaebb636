/*
 * Immutable request body naming the one talk to leave.
 */
package jp.ixsavel.model.request;

public class TalkMemberExitRequest {
    public final String talkId;

    public TalkMemberExitRequest(String talkId) {
        this.talkId = talkId;
    }
}
