/*
 * Carries OAuth token details and a registration token in mutable fields. Three constructors each
 * fill a different subset, and the rest stay null.
 */
package jp.ixsavel.model.request.registration;

public class AccountTwitterInfoRequest {
    public String registToken;
    public String oauthToken;
    public String oauthTokenSecret;
    public String uuid;

    /**
     * Sets only the two OAuth values; registToken and uuid stay null until assigned.
     */
    public AccountTwitterInfoRequest(String oauthToken, String oauthTokenSecret) {
        this.oauthToken = oauthToken;
        this.oauthTokenSecret = oauthTokenSecret;
    }

    public AccountTwitterInfoRequest(String registToken, String oauthToken, String oauthTokenSecret, String uuid) {
        this.registToken = registToken;
        this.oauthToken = oauthToken;
        this.oauthTokenSecret = oauthTokenSecret;
        this.uuid = uuid;
    }

    /**
     * Sets only registToken; both OAuth fields and uuid stay null.
     */
    public AccountTwitterInfoRequest(String registToken) {
        this.registToken = registToken;
    }
}
