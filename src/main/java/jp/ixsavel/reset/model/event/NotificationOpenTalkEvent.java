/*
 * Final pair of a talk id and an optional comment id.
 */
package jp.ixsavel.reset.model.event;

import android.support.annotation.Nullable;

public class NotificationOpenTalkEvent {

    public final String talkId;

    public final Integer commentId;

    public NotificationOpenTalkEvent(String talkId, @Nullable Integer commentId) {
        this.talkId = talkId;
        this.commentId = commentId;
    }
}
