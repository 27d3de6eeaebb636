/*
 * Pairs a talk id with an int post id for a read request on that post.
 */
package jp.ixsavel.model.request;

public class TalkPostReadRequest {
    public final String talkId;
    public final int postId;

    public TalkPostReadRequest(String talkId, int postId) {
        this.talkId = talkId;
        this.postId = postId;
    }
}
