/*
 * Holds one page of user search results: the total hit count, whether another page follows, and
 * the users found.
 */
package jp.ixsavel.model.view.search;

import java.util.List;

import jp.ixsavel.dao.NGGUser;

public class SearchUserResult {

    public final int hitCount;
    public final boolean hasNext;
    public final List<NGGUser> userList;

    public SearchUserResult(int hitCount, boolean hasNext, List<NGGUser> userList) {
        this.hitCount = hitCount;
        this.hasNext = hasNext;
        this.userList = userList;
    }
}
