/*
 * Holds the message text to send in a final field, stored unchecked.
 */
package jp.ixsavel.reset.model.event;

public class SendConversationMessageEvent {
    public final String messageText;

    public SendConversationMessageEvent(String messageText) {
        this.messageText = messageText;
    }
}
