/*
 * Pages through a user's followed talks, starting from the given int offset.
 */
package jp.ixsavel.model.request;

public class UserTalkFollowRequest {
    public final String userId;
    public final int offset;

    public UserTalkFollowRequest(String userId, int offset) {
        this.userId = userId;
        this.offset = offset;
    }
}
