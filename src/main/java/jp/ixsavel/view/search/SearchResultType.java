/*
 * Lists the row kinds of the search result list, and of maps an int back to the constant with that
 * ordinal, returning EMPTY when none matches.
 */
package jp.ixsavel.view.search;

public enum SearchResultType {
    TOP_HEADER,
    USER_HEADER,
    TALK_HEADER,
    POST_HEADER,
    HASH_TAG_HEADER,
    USER,
    TALK,
    POST,
    NEWS_POST,
    HASH_TAG,
    LOADING,
    EMPTY;

    /**
     * Reordering the constants changes which int maps to which kind. For example, of(2) is
     * TALK_HEADER, and of(-1) or of(99) is EMPTY.
     */
    public static SearchResultType of(int type) {
        for (SearchResultType value : values()) {
            if (value.ordinal() == type) return value;
        }
        return EMPTY;
    }
}
