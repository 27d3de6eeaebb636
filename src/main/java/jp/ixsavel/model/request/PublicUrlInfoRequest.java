/*
 * Request body whose type is always the string "0", sent with a caller-supplied code.
 */
package jp.ixsavel.model.request;

public class PublicUrlInfoRequest {
    public final String type;

    /** コード */
    public String code;

    public PublicUrlInfoRequest(String code) {
        type = "0";
        this.code = code;
    }
}
