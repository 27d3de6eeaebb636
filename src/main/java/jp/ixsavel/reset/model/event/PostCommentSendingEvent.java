/*
 * Final pair of the comment text and the user id.
 */
package jp.ixsavel.reset.model.event;

import android.support.annotation.NonNull;

/**
 * コメント投稿時に通信中を表示に切り替えるイベントです。
 *
 */
public class PostCommentSendingEvent {

    public final String text;

    public final String userId;

    public PostCommentSendingEvent(@NonNull String text, @NonNull String userId) {
        this.text = text;
        this.userId = userId;
    }

}
