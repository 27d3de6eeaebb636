/*
 * Immutable request body carrying one URL string.
 */
package jp.ixsavel.model.request;

public class OGRequest {
    public final String url;

    public OGRequest(String url) {
        this.url = url;
    }
}
