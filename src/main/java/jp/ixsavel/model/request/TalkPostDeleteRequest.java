/*
 * Names one post to delete by its talk id and int post id, both fixed at construction.
 */
package jp.ixsavel.model.request;

import android.support.annotation.NonNull;

public class TalkPostDeleteRequest {
    public final String talkId;
    public final int postId;

    public TalkPostDeleteRequest(@NonNull String talkId,
                                 @NonNull int postId) {
        this.talkId = talkId;
        this.postId = postId;
    }
}
