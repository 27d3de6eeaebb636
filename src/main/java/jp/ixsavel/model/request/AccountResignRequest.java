/*
 * Immutable request body carrying one integer reason code for resigning the account.
 */
package jp.ixsavel.model.request;

public class AccountResignRequest {
    public final int reasonType;

    public AccountResignRequest(int reasonType) {
        this.reasonType = reasonType;
    }
}
