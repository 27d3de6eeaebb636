/*
 * WebSocketMessage naming a message id to delete within a given conversation. Both fields are
 * fixed at construction.
 */
package jp.ixsavel.data.model;

public class DeleteMessage implements WebSocketMessage {

    public final Long id;
    public final String conversationCode;

    public DeleteMessage(Long id, String conversationCode) {
        this.id = id;
        this.conversationCode = conversationCode;
    }

}
