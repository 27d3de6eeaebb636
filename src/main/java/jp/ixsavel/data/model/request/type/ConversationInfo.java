/*
 * Enumerates the kinds of conversation detail.
 */
package jp.ixsavel.data.model.request.type;

import java.util.ArrayList;
import java.util.List;

public enum ConversationInfo {
    USERS,
    LAST_MESSAGE,
    UNREAD,
    STATUS;

    /**
     * Returns a new mutable list of every constant name in declaration order: USERS, LAST_MESSAGE,
     * UNREAD, STATUS.
     */
    public static List<String> getAll() {
        final ConversationInfo[] conversationInfos = ConversationInfo.values();
        List<String> list = new ArrayList<>();
        for (ConversationInfo conversationInfo : conversationInfos) {
            list.add(conversationInfo.name());
        }
        return list;
    }
}
