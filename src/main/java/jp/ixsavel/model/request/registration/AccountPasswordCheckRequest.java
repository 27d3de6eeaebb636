/*
 * Wraps one password for a check request.
 */
package jp.ixsavel.model.request.registration;

public class AccountPasswordCheckRequest {
    public final String password;

    public AccountPasswordCheckRequest(String password) {
        this.password = password;
    }
}
