/*
 * Holds profile edits in public, mutable fields that callers assign directly, since there is no
 * constructor.
 */
package jp.ixsavel.model.request;

public class UserEditRequest extends MultipartDto{
    public String name;
    public String detail;
    /**
     * Both delete flags start false and must be set explicitly to request that an image be
     * removed.
     */
    public boolean imageDelete = false;
    public boolean coverImageDelete = false;
    public String firstName;
    public String lastName;
}
