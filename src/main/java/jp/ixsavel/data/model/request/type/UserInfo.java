/*
 * Enumerates the kinds of user detail.
 */
package jp.ixsavel.data.model.request.type;

import java.util.ArrayList;
import java.util.List;

public enum UserInfo {
    DM_CONVERSATION,
    ENABLE_DM_CONVERSATION,
    FOLLOWING,
    FOLLOWED;

    /**
     * Returns a fresh list of the four constant names in declaration order, with DM_CONVERSATION
     * first.
     */
    public static List<String> getAll() {
        final UserInfo[] userInfos = UserInfo.values();
        List<String> list = new ArrayList<>();
        for (UserInfo userInfo : userInfos) {
            list.add(userInfo.name());
        }
        return list;
    }
}
