/*
 * Logs in with an external account's token, secret and user id plus the device uuid; all four are
 * fixed at construction and taken in that parameter order.
 */
package jp.ixsavel.model.request.registration;

public class AccountTwitterLoginRequest {
    public final String twitterToken;
    public final String twitterSecret;
    public final String twitterUserId;
    public final String uuid;

    public AccountTwitterLoginRequest(String twitterToken, String twitterSecret, String twitterUserId, String uuid) {
        this.twitterToken = twitterToken;
        this.twitterSecret = twitterSecret;
        this.twitterUserId = twitterUserId;
        this.uuid = uuid;
    }
}
