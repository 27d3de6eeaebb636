/*
 * Has no fields; an instance carries meaning only through its type.
 */
package jp.ixsavel.model.view.dto;

public class EmptyDto {
    public EmptyDto() {}
}
