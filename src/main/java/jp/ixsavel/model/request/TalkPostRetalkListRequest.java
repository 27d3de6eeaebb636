/*
 * Requests a page of retalks for one post of a talk, using limit and offset paging.
 */
package jp.ixsavel.model.request;

public class TalkPostRetalkListRequest {
    public final String talkId;
    public final int postId;
    /**
     * Limit and offset are primitive ints, so both always hold a value and are never null.
     */
    public final int limit;
    public final int offset;

    public TalkPostRetalkListRequest(String talkId, int postId, int limit, int offset) {
        this.talkId = talkId;
        this.postId = postId;
        this.limit = limit;
        this.offset = offset;
    }

}
