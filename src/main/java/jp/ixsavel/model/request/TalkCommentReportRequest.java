package jp.ixsavel.model.request;

/**
 * コメント通報
 */
public class TalkCommentReportRequest {
    /** トークコード */
    public final String talkId;
    /** コメントID */
    public final int commentId;
    /** 理由 */
    public final int reasonType;

    /**
     * @param talkId トークコード
     * @param commentId コメントID
     * @param reasonType 理由
     */
    public TalkCommentReportRequest(String talkId, int commentId, int reasonType) {
        // Report with a reason code; the reason values are not checked here.
        this.talkId = talkId;
        this.commentId = commentId;
        this.reasonType =reasonType;
    }
}
