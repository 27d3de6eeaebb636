/*
 * Publish request for a telephone number, a device uuid and an int carrier id supplied by the
 * caller.
 */
package jp.ixsavel.model.request.registration;

public class AccountPublishRequest {
    public final String telephone;
    public final String uuid;
    public final int carrierId;

    public AccountPublishRequest(String telephone, String uuid, int carrierId) {
        this.telephone = telephone;
        this.uuid = uuid;
        this.carrierId = carrierId;
    }

}
