/*
 * Log body for the app stopping, identified only by user id and uuid.
 */
package jp.ixsavel.model.request;

public class LogTrackingStopAppRequest {

    public String userId;
    public String uuid;

    public LogTrackingStopAppRequest(String userId, String uuid) {
        this.userId = userId;
        this.uuid = uuid;
    }

}
