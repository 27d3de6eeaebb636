/*
 * Carries the conversation as a plain Object plus its position, so a receiver must cast it to the
 * type it expects.
 */
package jp.ixsavel.reset.model.event;

/**
 * 会話の非表示の際に呼び出すイベントです。
 *
 */
public class HideConversationEvent {
    public final Object conversation;
    public final int position;

    public HideConversationEvent(Object conversation, int position) {
        this.conversation = conversation;
        this.position = position;
    }
}
