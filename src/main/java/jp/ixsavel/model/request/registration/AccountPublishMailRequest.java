/*
 * Publish request for a mail address and a device uuid, the mail-based counterpart of
 * AccountPublishRequest.
 */
package jp.ixsavel.model.request.registration;

public class AccountPublishMailRequest {
    public final String mail;
    public final String uuid;
    public AccountPublishMailRequest(String mail, String uuid) {
        this.mail = mail;
        this.uuid = uuid;
    }

}
