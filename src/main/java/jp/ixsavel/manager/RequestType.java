package jp.ixsavel.manager;

/**
 * How {@link HttpRequestBuilder} sends a request.
 */
public enum RequestType {
    /** GET: the request object's non-null fields become the query string; emits the body as a String */
    GET,
    /** GET whose body is decoded as an image; emits a Bitmap */
    GET_IMAGE,
    /** POST of the request object's non-null fields as a form; emits the body as a String */
    POST,
    /** multipart/form-data POST of a MultipartDto: its fields as text parts, then its files */
    POST_MULTIPART
}
