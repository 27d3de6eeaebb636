/*
 * Sends a version number, which is taken from the constructor argument named updatedDate.
 */
package jp.ixsavel.model.request;

public class UserGapRequest {
    public final long version;

    public UserGapRequest(long updatedDate) {
        this.version = updatedDate;
    }
}
