/*
 * Immutable request body carrying a single URL string for a scheme.
 */
package jp.ixsavel.model.request;

public class SchemeUrlRequest {
    public final String url;

    public SchemeUrlRequest(String url) {
        this.url = url;
    }
}
