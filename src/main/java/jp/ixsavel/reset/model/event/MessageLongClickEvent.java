/*
 * Final record of a long-pressed message, its position and the action chosen for it.
 */
package jp.ixsavel.reset.model.event;

/**
 * メッセージ長押し時に発行されるイベントです。
 *
 */
public class MessageLongClickEvent {

    /**
     * The three actions this event can carry.
     */
    public static enum TYPE {
        COPY,
        DELETE,
        RESEND,
    }

    /**
     * Typed as Object, so a receiver casts it to the message class it expects.
     */
    public final Object message;

    public final int position;

    public final TYPE type;

    public MessageLongClickEvent(final Object message, final int position, final TYPE type) {
        this.message = message;
        this.position = position;
        this.type = type;
    }
}
