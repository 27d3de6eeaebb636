/*
 * Holds one emoji code string in a final field; the constructor stores it without any check.
 */
package jp.ixsavel.reset.model.event;

public class ClickEmojiEvent {
    public final String emojiCode;

    public ClickEmojiEvent(final String emojiCode) {
        this.emojiCode = emojiCode;
    }
}
