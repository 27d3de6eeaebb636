/*
 * Immutable pair of a talk id and a boxed post id, which may be null.
 */
package jp.ixsavel.model.request;

/**
 * ツィッター共有ロギング
 */
public class PostTwitterShare {
    /** トークコード */
    public final String talkId;
    /** コメントID */
    public final Integer postId;

    public PostTwitterShare(String talkId, Integer postId) {
        this.talkId = talkId;
        this.postId = postId;
    }
}
