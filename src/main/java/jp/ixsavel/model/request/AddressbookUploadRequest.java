/*
 * Immutable request body holding the telephone numbers as one prebuilt string.
 */
package jp.ixsavel.model.request;

public class AddressbookUploadRequest {
    public final String telephones;

    public AddressbookUploadRequest(String telephones) {
        this.telephones = telephones;
    }
}
