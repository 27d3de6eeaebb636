/*
 * Shared request keyed by a user id, with optional talk, cursor and paging fields that each
 * constructor fills in a different combination; fields a constructor skips stay null.
 */
package jp.ixsavel.model.request.common;

public class UserIdRequest {
    public final String userId;
    public String talkId;
    public String cursorId;
    public Integer offset;
    public Integer limit;

    public UserIdRequest(String userId, String talkId) {
        this.userId = userId;
        this.talkId = talkId;
    }
    public UserIdRequest(String userId) {
        this.userId = userId;
    }

    public UserIdRequest(String userId, int offset, int limit) {
        this.userId = userId;
        this.offset = offset;
        this.limit = limit;
    }

    /**
     * A call with null as the second argument picks this overload, because null cannot convert to
     * the int of the offset version; offset then stays null.
     */
    public UserIdRequest(String userId, String cursorId, int limit) {
        this.userId = userId;
        this.cursorId = cursorId;
        this.limit = limit;
    }
}
