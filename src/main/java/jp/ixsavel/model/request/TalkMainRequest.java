/*
 * Immutable request body holding one talk code, annotated as never null.
 */
package jp.ixsavel.model.request;

import android.support.annotation.NonNull;

public class TalkMainRequest {
    /** トークコード */
    public final String talkId;

    /**
     * @param talkId トークコード
     */
    public TalkMainRequest(@NonNull String talkId) {
        this.talkId = talkId;
    }
}
