/*
 * Wraps the CommentInfo being replied to; toggleDrawer starts true and stays true unless a
 * receiver changes it.
 */
package jp.ixsavel.reset.model.event;

import jp.ixsavel.reset.model.entities.view.CommentInfo;

public class CommentReplyEvent {
    public boolean toggleDrawer = true;
    public CommentInfo replyComment;

    public CommentReplyEvent(CommentInfo comment) {
        this.replyComment = comment;
    }
}
