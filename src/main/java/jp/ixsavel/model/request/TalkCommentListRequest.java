/*
 * Only talkId is fixed; cursorId, direction and limit are optional mutable fields, left null until
 * the caller sets them.
 */
package jp.ixsavel.model.request;

/**
 * コメントリスト取得
 */
public class TalkCommentListRequest {
    public final String talkId;

    public Integer cursorId;
    /** 取得方向 */
    public String direction;
    public Integer limit;

    /**
     * @param talkId トークコード
     */
    public TalkCommentListRequest(String talkId) {
        this.talkId = talkId;
    }
}
