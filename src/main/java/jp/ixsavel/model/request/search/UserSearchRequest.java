/*
 * User search parameters: a fixed query, plus an offset and a limit that stay null until assigned.
 */
package jp.ixsavel.model.request.search;

public class UserSearchRequest {
    public final String query;
    public Integer offset;
    public Integer limit;

    public UserSearchRequest(String query) {
        this.query = query;
    }
}
