/*
 * Carries the paging offset as a final boxed Long, which can be null.
 */
package jp.ixsavel.reset.model.event;

public class LoadMoreFriendsEvent {
    public final Long offset;

    public LoadMoreFriendsEvent(Long offset) {
        this.offset = offset;
    }
}
