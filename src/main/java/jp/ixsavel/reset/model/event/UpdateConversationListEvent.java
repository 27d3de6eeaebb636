/*
 * Holds one ConversationMessage reference in a final field, stored as given by the constructor.
 */
package jp.ixsavel.reset.model.event;

import jp.ixsavel.data.model.ConversationMessage;

public class UpdateConversationListEvent {
    public final ConversationMessage message;

    public UpdateConversationListEvent(ConversationMessage message) {
        this.message = message;
    }
}
