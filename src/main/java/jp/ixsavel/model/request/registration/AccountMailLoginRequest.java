/*
 * Logs in with a mail address and password, and ties the attempt to the device uuid.
 */
package jp.ixsavel.model.request.registration;

public class AccountMailLoginRequest {
    public final String mail;
    public final String password;
    public final String uuid;

    public AccountMailLoginRequest(String mail, String password, String uuid) {
        this.mail = mail;
        this.password = password;
        this.uuid = uuid;
    }
}
