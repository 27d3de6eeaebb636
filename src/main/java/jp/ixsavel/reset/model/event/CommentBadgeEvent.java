/*
 * Final pair of a new-comment flag and a Color; the Color is stored even when the flag is false.
 */
package jp.ixsavel.reset.model.event;

import jp.ixsavel.data.model.Color;

public class CommentBadgeEvent {
    public final boolean hasNewComment;

    public final Color color;

    public CommentBadgeEvent(boolean hasNewComment, Color color) {
        this.hasNewComment = hasNewComment;
        this.color = color;
    }
}
