package jp.ixsavel.data.api.excepotion;

import java.util.List;

import jp.ixsavel.data.model.FieldError;

/**
 * Error of a v4 API call: the resultType, message and field errors of the error response, and the
 * HTTP status (0 when no response came).
 */
public class ApiError extends RuntimeException {
    public final String resultType;
    public final String message;
    public final List<FieldError> fieldErrors;
    public final int statusCode;

    private ApiError(String resultType, String message, List<FieldError> fieldErrors, int statusCode) {
        super(message);
        this.resultType = resultType;
        this.message = message;
        this.fieldErrors = fieldErrors;
        this.statusCode = statusCode;
    }

    public static ApiError Factory(String resultType, String message, List<FieldError> fieldErrors, int statusCode) {
        return new ApiError(resultType, message, fieldErrors, statusCode);
    }
}
