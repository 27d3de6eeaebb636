/*
 * Sets the notification setting of one talk, passed as an int code.
 */
package jp.ixsavel.model.request;

public class TalkSettingEditRequest {
    public final String talkId;
    public final int notification;

    public TalkSettingEditRequest(String talkId, int notification) {
        this.talkId = talkId;
        this.notification = notification;
    }

}
