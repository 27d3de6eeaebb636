package jp.ixsavel.model.request;

/**
 * コメント削除
 */
public class TalkCommentDeleteRequest {
    /** トークコード */
    public final String talkId;
    /** コメントID */
    public final int commentId;

    /**
     * @param talkId トークコード
     * @param commentId コメントID
     */
    public TalkCommentDeleteRequest(String talkId, int commentId) {
        // Identifies the comment to delete by talk and comment id.
        this.talkId = talkId;
        this.commentId = commentId;
    }
}
