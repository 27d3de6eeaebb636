/*
 * Log body for an app launch: its source, text, talk, push type, user and uuid; pushType is a
 * boxed Integer, so it may be left null.
 */
package jp.ixsavel.model.request;

public class LogTrackingLaunchAppRquest {

    public String from;
    public String text;
    public String talkId;
    public Integer pushType;
    public String userId;
    public String uuid;

    public LogTrackingLaunchAppRquest(String from, String text, String talkId, Integer pushType, String userId, String uuid) {
        this.from = from;
        this.text = text;
        this.talkId = talkId;
        this.pushType = pushType;
        this.userId = userId;
        this.uuid = uuid;
    }

}
