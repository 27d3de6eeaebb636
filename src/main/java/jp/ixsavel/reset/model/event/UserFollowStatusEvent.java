/*
 * Final pair of a user id and a follow flag, both set by the constructor.
 */
package jp.ixsavel.reset.model.event;

public class UserFollowStatusEvent {
    public final String userId;
    public final boolean follow;

    public UserFollowStatusEvent(String userId, boolean follow) {
        this.userId = userId;
        this.follow = follow;
    }
}
