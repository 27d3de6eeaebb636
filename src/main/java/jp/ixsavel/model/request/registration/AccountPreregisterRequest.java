/*
 * Pre-registers a telephone number together with its auth code.
 */
package jp.ixsavel.model.request.registration;

public class AccountPreregisterRequest {
    public final String telephone;
    public final String authCode;

    public AccountPreregisterRequest(String telephone, String authCode) {
        this.telephone = telephone;
        this.authCode = authCode;
    }
}
