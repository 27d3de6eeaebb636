/*
 * Asks for posts of one talk, with all the post ids held in a single string.
 */
package jp.ixsavel.model.request;

public class TalkPostListRequest {
    public final String talkId;
    public final String postIds;

    public TalkPostListRequest(String talkId, String postIds) {
        this.talkId = talkId;
        this.postIds = postIds;
    }
}
