/*
 * Immutable cursor paging request: cursorId marks where to continue and limit caps the count; both
 * are boxed and may be null.
 */
package jp.ixsavel.model.request;

/**
 * おすすめのユーザーを取得
 */
public class RecommendUsersRequest {
    public final String cursorId;
    public final Integer limit;

    public RecommendUsersRequest(String cursorId, Integer limit) {
        this.cursorId = cursorId;
        this.limit = limit;
    }
}
