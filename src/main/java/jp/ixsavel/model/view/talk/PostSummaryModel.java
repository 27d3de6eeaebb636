/*
 * Plain holder with public final fields set once in the constructor; neither value is checked for
 * null.
 */
package jp.ixsavel.model.view.talk;

/**
 * TalkのIDと、その中にあるPostのIDをセットにして持つクラス。
 */
public class PostSummaryModel {
    public final String talkId;
    public final String postIds;

    public PostSummaryModel(String talkId, String postIds) {
        this.talkId = talkId;
        this.postIds = postIds;
    }
}
