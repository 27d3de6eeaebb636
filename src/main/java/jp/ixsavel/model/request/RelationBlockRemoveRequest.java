/*
 * Immutable request body naming the one user id whose block is removed.
 */
package jp.ixsavel.model.request;

public class RelationBlockRemoveRequest {
    public final String userId;

    public RelationBlockRemoveRequest(String userId) {
        this.userId = userId;
    }
}
