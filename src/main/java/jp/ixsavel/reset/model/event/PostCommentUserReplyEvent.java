/*
 * Final pair of a user id and a user name, both declared @NonNull.
 */
package jp.ixsavel.reset.model.event;

import android.support.annotation.NonNull;

/**
 * コメントのユーザ名から、
 * コメント返信ビューにユーザ名を貼り付けるためのイベントです。
 *
 */
public class PostCommentUserReplyEvent {

    public final String userId;

    public final String userName;

    /**
     * The order is id first, then name; swapping them would still compile because both are String.
     */
    public PostCommentUserReplyEvent(@NonNull String userId, @NonNull String userName) {
        this.userId = userId;
        this.userName = userName;
    }
}
