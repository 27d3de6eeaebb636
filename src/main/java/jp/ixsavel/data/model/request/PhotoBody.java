/*
 * Request payload carrying one photo as a Base64 text string.
 */
package jp.ixsavel.data.model.request;

public class PhotoBody {
    public String base64;
}
