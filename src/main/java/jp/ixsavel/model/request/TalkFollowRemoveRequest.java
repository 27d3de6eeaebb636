/*
 * Immutable request body carrying the one talk id to unfollow.
 */
package jp.ixsavel.model.request;

/**
 * ナナログのフォロー解除
 */
public class TalkFollowRemoveRequest {
    public final String talkId;

    public TalkFollowRemoveRequest(String talkId) {
        this.talkId = talkId;
    }
}
