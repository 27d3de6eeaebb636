/*
 * One validation error: the field it concerns and its message.
 */
package jp.ixsavel.data.model;

public class FieldError {
    public String field;
    public String message;
}
