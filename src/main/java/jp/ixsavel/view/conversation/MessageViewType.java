/*
 * The kinds of message cell. An adapter's int view type is mapped back to a constant by ordinal,
 * so the order of these constants must match the ints the adapter returns.
 */
package jp.ixsavel.view.conversation;

public enum MessageViewType {
    FRIEND_TEXT,
    FRIEND_PHOTO,
    FRIEND_STAMP,
    MY_TEXT,
    MY_PHOTO,
    MY_STAMP,
    DATE,
    LOADING,
    NOTHING;

    /**
     * Linear search by ordinal. Any out-of-range value, such as -1 or 9, gives NOTHING.
     */
    public static MessageViewType get(int ordinal) {
        for (MessageViewType viewType : MessageViewType.values()) {
            if (viewType.ordinal() == ordinal) {
                return viewType;
            }
        }
        return NOTHING;
    }
}
