/*
 * Asks for a token to be issued for a device uuid and an auth id.
 */
package jp.ixsavel.model.request;

public class TokenPublishRequest {
    public final String uuid;
    public final String authId;

    public TokenPublishRequest(String uuid, String authId) {
        this.uuid = uuid;
        this.authId = authId;
    }
}
