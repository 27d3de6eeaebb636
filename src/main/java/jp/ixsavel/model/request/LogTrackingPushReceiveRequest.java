/*
 * Log body for a received push, holding its text, share id, a boxed push type that may be null,
 * the user id and uuid.
 */
package jp.ixsavel.model.request;

public class LogTrackingPushReceiveRequest {

    public String text;
    public String shareId;
    public Integer pushType;
    public String userId;
    public String uuid;

    public LogTrackingPushReceiveRequest(String text, String shareId, Integer pushType, String userId, String uuid) {
        this.text = text;
        this.shareId = shareId;
        this.pushType = pushType;
        this.userId = userId;
        this.uuid = uuid;
    }

}
