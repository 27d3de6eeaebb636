/*
 * Carries the new talk's id in a public field that is not final.
 */
package jp.ixsavel.reset.model.event;

/**
 * 新しいトークを作成したときのイベント。
 *
 */
public class TalkCreateEvent {
    public String talkId;

    public TalkCreateEvent(String talkId) {
        this.talkId = talkId;
    }
}
