package jp.ixsavel.reset.model.event;

/**
 * プッシュ通知を受信した時に呼び出されるイベントです。
 *
 */
public class PushNotificationEvent {

    /**
     * Has no fields; only the arrival of the event matters.
     */
    public PushNotificationEvent() {
        // nothing to do
    }

}
