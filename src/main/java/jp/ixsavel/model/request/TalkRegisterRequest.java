/*
 * Builds the request that creates a talk from a string of user ids, a name and a detail text, on
 * top of whatever MultipartDto holds.
 */
package jp.ixsavel.model.request;

public class TalkRegisterRequest extends MultipartDto {
    public final String userIds;
    public final String name;
    public final String detail;
    /**
     * Every instance carries the same type and publish values, and callers cannot change them.
     */
    public final int type = 2;
    public final boolean publish = true;

    public TalkRegisterRequest(String userIds, String name, String detail) {
        this.userIds = userIds;
        this.name = name;
        this.detail = detail;
    }
}
