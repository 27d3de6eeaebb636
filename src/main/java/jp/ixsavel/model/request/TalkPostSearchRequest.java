package jp.ixsavel.model.request;

/**
 * Post search paged by limit and offset; both are primitives, so both are always sent.
 */
public class TalkPostSearchRequest {
    public final String query;
    public final int limit;
    public final int offset;

    public TalkPostSearchRequest(String query, int limit, int offset) {
        this.query = query;
        this.limit = limit;
        this.offset = offset;
    }
}
