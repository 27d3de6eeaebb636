/*
 * Final wrapper around the CommentInfo to resend; the constructor stores the reference it is
 * given.
 */
package jp.ixsavel.reset.model.event;

import jp.ixsavel.reset.model.entities.view.CommentInfo;

public class PostCommentResendEvent {
    public final CommentInfo commentInfo;

    public PostCommentResendEvent(CommentInfo info) {
        this.commentInfo = info;
    }
}
