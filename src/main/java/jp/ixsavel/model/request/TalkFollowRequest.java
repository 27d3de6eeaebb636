/*
 * Immutable follow request for a talk that also records the page category, page id and module it
 * was made from, in constructor order.
 */
package jp.ixsavel.model.request;

/**
 * ナナログのフォロー参加登録
 */
public class TalkFollowRequest {
    /** ナナログコード */
    public final String talkId;

    public final String fromPageCategory;
    public final String fromPageId;
    public final String fromPageModuleId;

    public TalkFollowRequest(String talkId,String fromPageCategory,String fromPageId,String fromPageModuleId) {
        this.talkId = talkId;
        this.fromPageCategory = fromPageCategory;
        this.fromPageId = fromPageId;
        this.fromPageModuleId = fromPageModuleId;
    }
}
