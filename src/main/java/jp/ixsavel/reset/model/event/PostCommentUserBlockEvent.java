/*
 * Final wrapper around the CommentInfo whose author is to be blocked, fixed at construction.
 */
package jp.ixsavel.reset.model.event;

import jp.ixsavel.reset.model.entities.view.CommentInfo;

public class PostCommentUserBlockEvent {
    public final CommentInfo commentInfo;

    public PostCommentUserBlockEvent(CommentInfo info) {
        this.commentInfo = info;
    }
}
