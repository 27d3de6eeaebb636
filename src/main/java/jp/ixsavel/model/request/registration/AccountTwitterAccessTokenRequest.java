/*
 * Carries only the device uuid for an access token request.
 */
package jp.ixsavel.model.request.registration;

public class AccountTwitterAccessTokenRequest {
    public final String uuid;

    public AccountTwitterAccessTokenRequest(String uuid) {
        this.uuid = uuid;
    }
}
