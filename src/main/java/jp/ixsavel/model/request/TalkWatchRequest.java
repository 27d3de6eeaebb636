/*
 * Pairs a talk id with a string of post ids to watch.
 */
package jp.ixsavel.model.request;

public class TalkWatchRequest {
    public final String talkId;
    public final String postIds;

    public TalkWatchRequest(String talkId, String postIds) {
        this.talkId = talkId;
        this.postIds = postIds;
    }
}
