/*
 * The talk id is fixed at construction, while cursorId and limit stay null unless the caller sets
 * them.
 */
package jp.ixsavel.model.request;

/**
 * コメントリスト取得（最新）
 */
public class TalkCommentLatestRequest {
    public final String talkId;

    public Integer cursorId;
    public Integer limit;

    /**
     * @param talkId トークコード
     */
    public TalkCommentLatestRequest(String talkId) {
        this.talkId = talkId;
    }
}
