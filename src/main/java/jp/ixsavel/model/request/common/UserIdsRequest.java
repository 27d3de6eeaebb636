/*
 * Carries several user ids held together in one string.
 */
package jp.ixsavel.model.request.common;

public class UserIdsRequest {
    public final String userIds;

    public UserIdsRequest(String userIds) {
        this.userIds = userIds;
    }
}
