/*
 * Wraps a telephone number for a call check.
 */
package jp.ixsavel.model.request.registration;

public class AccountCallCheckRequest {
    public final String telephone;

    public AccountCallCheckRequest(String telephone) {
        this.telephone = telephone;
    }

}
