/*
 * Holds the target user id in a final field, stored as given without validation.
 */
package jp.ixsavel.reset.model.event;

public class CreateConversationEvent {
    public final String targetUserId;

    public CreateConversationEvent(String targetUserId) {
        this.targetUserId = targetUserId;
    }
}
