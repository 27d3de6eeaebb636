/*
 * Pages through talks that a user is a member of, starting from an int offset.
 */
package jp.ixsavel.model.request;

public class UserTalkMemberRequest {
    public final String userId;
    public final int offset;

    public UserTalkMemberRequest(String userId, int offset) {
        this.userId = userId;
        this.offset = offset;
    }
}
