/*
 * Maps numeric body codes to kinds, matching the codes each BasePostBody subclass passes to super,
 * such as PhotoPostBody's 3.
 */
package jp.ixsavel.data.model.post;

public enum PostBodyType {
    TEXT(1L),
    STAMP(2L),
    PHOTO(3L),
    COMMENT(4L),
    TALK(5L),
    USER(6L),
    RETALK(7L),
    MOVIE(8L),
    NEWS(9L),
    URL(10L),
    OTHER(-1L);

    private Long bodyType;

    PostBodyType(Long bodyType) {
        this.bodyType = bodyType;
    }

    public static PostBodyType getBodyType(Long bodyType) {
        return getBodyType(String.valueOf(bodyType));
    }

    /**
     * Unmatched numbers such as 11 give OTHER. A non-numeric string, including "null" from a null
     * Long, makes Long.valueOf throw NumberFormatException.
     */
    public static PostBodyType getBodyType(String bodyType) {
        Long check = Long.valueOf(bodyType);
        for (PostBodyType b : PostBodyType.values()) {
            if (b.bodyType.equals(check)) {
                return b;
            }
        }
        return OTHER;
    }
}
