package jp.ixsavel.model.request;

import android.support.annotation.NonNull;

/**
 * Logs a video view; the view type is always "click".
 */
public class LogVideoTrackingRequest {
    public final String videoViewType;
    public final int postId;
    public final String talkId;
    public final String userId;
    public final String uuid;

    /**
     * @param userId ユーザID
     * @param talkId トークID
     * @param postId コメントID
     * @param uuid 広告IDを送信
     */
    public LogVideoTrackingRequest(String userId, @NonNull String talkId, int postId, String uuid) {
        // Fixed value; no constructor lets callers set another view type.
        this.videoViewType = "click";   // 固定
        this.userId = userId;
        this.talkId = talkId;
        this.postId = postId;
        this.uuid = uuid;
    }

}
