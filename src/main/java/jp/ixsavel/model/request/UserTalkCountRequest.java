/*
 * Asks for the talk count of the user with the given id.
 */
package jp.ixsavel.model.request;

public class UserTalkCountRequest {
    public final String userId;

    public UserTalkCountRequest(String userId) {
        this.userId = userId;
    }
}
