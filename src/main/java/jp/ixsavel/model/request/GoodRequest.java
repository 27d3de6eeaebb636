/*
 * Request body naming a post by talk id and post id, plus a long count.
 */
package jp.ixsavel.model.request;

public class GoodRequest{

    public GoodRequest(String talkId, long postId, long count) {
        this.talkId = talkId;
        this.postId = postId;
        this.count = count;
    }
    public String talkId;
    public long postId;
    public long count;
}
