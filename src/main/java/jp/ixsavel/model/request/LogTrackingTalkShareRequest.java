/*
 * Log body for sharing a talk through a named provider; postId is a boxed Integer, so it may stay
 * null.
 */
package jp.ixsavel.model.request;

public class LogTrackingTalkShareRequest {

    public String provider;
    public String talkId;
    public Integer postId;
    public String userId;
    public String uuid;

    public LogTrackingTalkShareRequest(String provider, String talkId, Integer postId, String userId, String uuid) {
        this.provider = provider;
        this.talkId = talkId;
        this.postId = postId;
        this.userId = userId;
        this.uuid = uuid;
    }

}
