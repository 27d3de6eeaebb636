/*
 * Paged request for a post's users: talkId and postId pick the post, offset is a string cursor,
 * and limit caps the page size.
 */
package jp.ixsavel.model.request;

public class GoodUsersRequest{

    public GoodUsersRequest(String talkId, long postId, String offset, int limit) {
        this.talkId = talkId;
        this.postId = postId;
        this.offset = offset;
        this.limit = limit;
    }
    public String talkId;
    public long postId;
    public String offset;
    public int limit;
}
