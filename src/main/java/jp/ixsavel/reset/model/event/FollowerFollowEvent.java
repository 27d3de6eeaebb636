/*
 * Final pair of a User and its int position, both fixed at construction.
 */
package jp.ixsavel.reset.model.event;

import jp.ixsavel.data.model.User;

public class FollowerFollowEvent {
    public final User user;

    public final int position;

    public FollowerFollowEvent(User user, int position) {
        this.user = user;
        this.position = position;
    }
}
