/*
 * Generic envelope pairing one result payload with a message, a result type and per-field errors.
 */
package jp.ixsavel.data.model;

import java.util.List;

public class ApiResponse<T> {
    public String message;
    public List<FieldError> fieldErrors;
    public String resultType;
    public T data;
}
