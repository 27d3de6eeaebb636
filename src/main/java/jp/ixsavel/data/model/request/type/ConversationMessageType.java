/*
 * Message content kinds; their names serve as content type tags.
 */
package jp.ixsavel.data.model.request.type;

public enum ConversationMessageType {
    TEXT,
    STAMP,
    PHOTO;
}
