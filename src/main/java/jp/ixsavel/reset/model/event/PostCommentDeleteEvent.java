/*
 * Final wrapper around one CommentInfo, the comment to delete, set at construction.
 */
package jp.ixsavel.reset.model.event;

import jp.ixsavel.reset.model.entities.view.CommentInfo;

public class PostCommentDeleteEvent {
    public final CommentInfo commentInfo;

    public PostCommentDeleteEvent(CommentInfo info) {
        this.commentInfo = info;
    }
}
