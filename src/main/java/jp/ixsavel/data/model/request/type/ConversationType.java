/*
 * Two conversation kinds, DIRECT and GROUP, used when building a ConversationBody.
 */
package jp.ixsavel.data.model.request.type;

public enum  ConversationType {
    DIRECT,
    GROUP
}
