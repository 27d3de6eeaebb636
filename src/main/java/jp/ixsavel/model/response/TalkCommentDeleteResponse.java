/*
 * Holds a single OldComment plus the inherited result status.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.data.model.OldComment;

/**
 * コメント削除
 */
public class TalkCommentDeleteResponse extends HttpResponseDto {
    public OldComment comment;
}
