/*
 * Lists every kind of timeline row and maps an ordinal or a name back to a constant, falling back
 * to UNKNOWN.
 */
package jp.ixsavel.view.timeline;

public enum PostViewType {
    TEXT,
    PHOTO,
    STAMP,
    COMMENT,
    VIDEO,
    MULTI_PHOTO,
    MULTI_VIDEO,
    NEWS,
    RT_COMMENT_POST,
    RT_TEXT,
    RT_PHOTO,
    RT_VIDEO,
    RT_COMMENT,
    RT_MULTI_PHOTO,
    RT_MULTI_VIDEO,
    RT_NEWS,
    SYS_CLOSE_TALK,
    SYS_CREATE_TALK,
    SYS_START_TALK,
    SYS_TALK_ADD_MEMBER,
    SYS_TALK_EXIT_MEMBER,
    LOADING,
    DELETED,
    TO_NEXT_TALK,
    UNKNOWN;

    /**
     * Linear scan of the 25 constants; ordinals run 0 to 24, so -1 or 25 returns UNKNOWN, and
     * reordering the constants changes which value an ordinal maps to.
     */
    public static PostViewType of(int typeOrdinal) {
        PostViewType[] values = values();
        for (PostViewType viewType : values) {
            if (viewType.ordinal() == typeOrdinal) {
                return viewType;
            }
        }
        return UNKNOWN;
    }

    /**
     * Exact, case-sensitive match; null or unlisted names return UNKNOWN.
     */
    public static PostViewType of(String name) {
        for (PostViewType viewType : values()) {
            if (viewType.name().equals(name)) {
                return viewType;
            }
        }
        return UNKNOWN;
    }
}
