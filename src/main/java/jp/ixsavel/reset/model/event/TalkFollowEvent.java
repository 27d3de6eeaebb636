/*
 * Final pair of a talk id and the follow flag, both fixed at construction.
 */
package jp.ixsavel.reset.model.event;

/**
 * トークのフォロー・フォロー解除イベント。
 *
 */
public class TalkFollowEvent {
    public final String talkId;
    public final boolean follow;

    public TalkFollowEvent(String talkId, boolean follow) {
        this.talkId = talkId;
        this.follow = follow;
    }
}
