package jp.ixsavel.data.model;

/**
 * The Unread Count model.
 */
public class UnreadCount {
    /**
     * Boxed, so an absent count stays null instead of 0.
     */
    public Integer count;

    public UnreadCount() {
    }
}
