/*
 * Holds one emoticon string in a final field; the constructor stores it without any check.
 */
package jp.ixsavel.reset.model.event;

public class ClickEmoticonEvent {
    public final String emoticon;

    public ClickEmoticonEvent(final String emoticon) {
        this.emoticon = emoticon;
    }
}
