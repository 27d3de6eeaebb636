/*
 * Records a received comment in final fields: the talk id, whether the comment is the user's own,
 * and the latest comment id.
 */
package jp.ixsavel.reset.model.event;

public class LatestCommentReceiveEvent {

    public final int latestCommentId;

    public final boolean isMyComment;

    public final String talkId;

    /**
     * The parameters run talkId, isMyComment, latestCommentId, the reverse of the order the fields
     * are declared in.
     */
    public LatestCommentReceiveEvent(String talkId, boolean isMyComment, int latestCommentId) {
        this.latestCommentId = latestCommentId;
        this.isMyComment = isMyComment;
        this.talkId = talkId;
    }
}
