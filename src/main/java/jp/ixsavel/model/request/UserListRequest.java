/*
 * Asks for several users at once, with all their ids held in one string.
 */
package jp.ixsavel.model.request;

public class UserListRequest {
    public final String userIds;

    public UserListRequest(String userIds) {
        this.userIds = userIds;
    }
}
