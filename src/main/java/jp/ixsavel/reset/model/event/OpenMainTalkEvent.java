/*
 * Holds one final user id, stored by the constructor without checks.
 */
package jp.ixsavel.reset.model.event;

/**
 * MainTalk画面に遷移するためのイベントです。
 *
 */
public class OpenMainTalkEvent {

    public final String userId;

    public OpenMainTalkEvent(String userId) {
        this.userId = userId;
    }
}
