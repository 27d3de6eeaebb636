/*
 * Names the kinds of talk post and pairs each with a wire string. The string differs from the
 * constant name for COMMENT ("QUOTE") and for the multi kinds.
 */
package jp.ixsavel.data.model.post;

public enum TalkPostType {
    TEXT("TEXT"),
    STAMP("STAMP"),
    PHOTO("PHOTO"),
    COMMENT("QUOTE"),
    RETALK("RETALK"),
    MOVIE("MOVIE"),
    NEWS("NEWS"),
    MULTI_PHOTO("TEXT_PHOTO"),
    MULTI_MOVIE("TEXT_MOVIE"),
    LOADING("LOADING"),
    OTHER("OTHER");

    private String bodyType;

    TalkPostType(String bodyType) {
        this.bodyType = bodyType;
    }

    /**
     * Looks up by declaration position, so reordering the constants changes the results. For
     * example, of(3) gives COMMENT, and an out-of-range value gives OTHER.
     */
    public static TalkPostType of(int ordinal) {
        for (TalkPostType b : TalkPostType.values()) {
            if (b.ordinal() == ordinal) {
                return b;
            }
        }
        return OTHER;
    }

    /**
     * Matches the wire string, so "QUOTE" gives COMMENT, and a null or unknown string gives OTHER.
     */
    public static TalkPostType getBodyType(String bodyType) {
        for (TalkPostType b : TalkPostType.values()) {
            if (b.bodyType.equals(bodyType)) {
                return b;
            }
        }
        return OTHER;
    }
}
