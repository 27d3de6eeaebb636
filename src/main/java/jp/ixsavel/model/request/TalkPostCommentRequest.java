/*
 * Carries a comment body to post on one post, identified by a talk id and a long post id.
 */
package jp.ixsavel.model.request;

public class TalkPostCommentRequest {
    public final String talkId;
    public final long postId;
    public final String body;

    public TalkPostCommentRequest(String talkId, long postId, String body) {
        this.talkId = talkId;
        this.postId = postId;
        this.body = body;
    }

}
