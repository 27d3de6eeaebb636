/*
 * Holds the parameters for listing comments on one post of a talk, paged from a cursor in a given
 * direction.
 */
package jp.ixsavel.model.request;

public class TalkPostCommentListRequest {
    public final String talkId;
    public final Long postId;
    /**
     * Boxed types let the cursor, direction and limit be left null.
     */
    public final Integer cursorId;
    public final String direction;
    public final Integer limit;

    public TalkPostCommentListRequest(String talkId, Long postId, Integer cursorId, String direction, Integer limit) {
        this.talkId = talkId;
        this.postId = postId;
        this.cursorId = cursorId;
        this.direction = direction;
        this.limit = limit;
    }
}
