/*
 * Pairs a registration token with an access token and the device uuid.
 */
package jp.ixsavel.model.request.registration;

public class AccountFacebookInfoRequest {
    public final String accessToken;
    public final String registToken;
    public final String uuid;

    /**
     * Takes registToken first and accessToken second, the reverse of the field order, so callers
     * must not swap them.
     */
    public AccountFacebookInfoRequest(String registToken, String accessToken, String uuid) {
        this.accessToken = accessToken;
        this.registToken = registToken;
        this.uuid = uuid;
    }
}
