/*
 * Holds one page of OldUser results, the total hit count and a more-pages flag.
 */
package jp.ixsavel.model.response.search;

import java.util.List;

import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.response.HttpResponseDto;

public class UserSearchResponse extends HttpResponseDto {
    /**
     * Defaults to 0 and false; the users list may still be null.
     */
    public int hitCount = 0;
    public boolean next = false;
    public List<OldUser> users;
}
