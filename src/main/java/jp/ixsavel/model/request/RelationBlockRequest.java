/*
 * Immutable request body naming the one user id to block.
 */
package jp.ixsavel.model.request;

public class RelationBlockRequest {
    public final String userId;

    public RelationBlockRequest(String userId) {
        this.userId = userId;
    }
}
