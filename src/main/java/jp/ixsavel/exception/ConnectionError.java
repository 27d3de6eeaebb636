/*
 * Unchecked exception for a failed connection, holding the status code, the message and the okhttp
 * Response it came from.
 */
package jp.ixsavel.exception;

import okhttp3.Response;

public class ConnectionError extends RuntimeException {

    public final int statusCode;
    public final String message;
    public final Response response;

    public ConnectionError(int statusCode, String message, Response response) {
        super(message);
        this.statusCode = statusCode;
        this.message = message;
        this.response = response;
    }
}
