/*
 * Unchecked exception carrying a numeric code and a type alongside its message.
 */
package jp.ixsavel.exception;

public class ApiError extends RuntimeException {
    public final int code;
    public final int type;

    public ApiError(int code, int type, String message) {
        super(message);
        this.code = code;
        this.type = type;
    }
}
