/*
 * Pre-registers a mail address with an auth code and the device uuid.
 */
package jp.ixsavel.model.request.registration;

public class AccountMailPreregisterRequest {
    public final String mail;
    public final String authCode;
    public final String uuid;

    public AccountMailPreregisterRequest(String mail, String authCode, String uuid) {
        this.mail = mail;
        this.authCode = authCode;
        this.uuid = uuid;
    }
}
