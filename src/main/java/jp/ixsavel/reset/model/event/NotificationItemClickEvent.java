/*
 * Holds one int notice id in a final field set by the constructor.
 */
package jp.ixsavel.reset.model.event;

public class NotificationItemClickEvent {
    public final int noticeId;

    public NotificationItemClickEvent(int noticeId) {
        this.noticeId = noticeId;
    }
}
