/*
 * Pre-registers with an access token, the external user id it belongs to, and the device uuid; all
 * three are fixed at construction.
 */
package jp.ixsavel.model.request.registration;

public class AccountFacebookPreregisterRequest {
    public final String accessToken;
    public final String facebookUserId;
    public final String uuid;


    public AccountFacebookPreregisterRequest(String accessToken, String facebookUserId, String uuid) {
        this.accessToken = accessToken;
        this.facebookUserId = facebookUserId;
        this.uuid = uuid;
    }
}
