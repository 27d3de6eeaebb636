/*
 * Immutable log body pairing a talk code with the numeric id of the news article that was clicked.
 */
package jp.ixsavel.model.request;

import android.support.annotation.NonNull;

public class LogClickArticleRequest {
    public final String talkId;
    public final int newsArticleId;

    /**
     * @param talkId トークコード
     */
    public LogClickArticleRequest(@NonNull String talkId, int newsArticleId) {
        this.talkId = talkId;
        this.newsArticleId = newsArticleId;
    }
}
