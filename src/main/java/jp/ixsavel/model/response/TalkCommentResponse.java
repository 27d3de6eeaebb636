/*
 * Carries one OldComment in comment, beside the inherited result.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.data.model.OldComment;

/**
 * POST
 * コメントを投稿
 */
public class TalkCommentResponse extends HttpResponseDto {

    public OldComment comment;
}
