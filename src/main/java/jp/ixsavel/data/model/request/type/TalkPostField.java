/*
 * Enumerates talk post field names as constants.
 */
package jp.ixsavel.data.model.request.type;

import java.util.ArrayList;
import java.util.List;

public enum TalkPostField {
    HASHTAGS,
    TOTAL_RT_COUNT,
    TOTAL_COMMENT_COUNT,
    TOTAL_LIKE_COUNT,
    QUOTE_COMMENT,
    TALK;

    /**
     * Builds a new list of all six constant names in declaration order, HASHTAGS first and TALK
     * last; callers may modify it.
     */
    public static List<String> getAll() {
        final TalkPostField[] talkPostFields = TalkPostField.values();
        List<String> list = new ArrayList<>();
        for (TalkPostField talkPostField : talkPostFields) {
            list.add(talkPostField.name());
        }
        return list;
    }
}
