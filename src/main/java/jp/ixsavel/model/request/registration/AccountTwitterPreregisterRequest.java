/*
 * Pre-registers with an access token, its secret token, the external user id and the device uuid;
 * parameters come in field order and none can change afterwards.
 */
package jp.ixsavel.model.request.registration;

public class AccountTwitterPreregisterRequest {
    public final String accessToken;
    public final String accessSecretToken;
    public final String twitterUserId;
    public final String uuid;

    public AccountTwitterPreregisterRequest(String accessToken, String accessSecretToken, String twitterUserId, String uuid) {
        this.accessToken = accessToken;
        this.accessSecretToken = accessSecretToken;
        this.twitterUserId = twitterUserId;
        this.uuid = uuid;
    }
}
