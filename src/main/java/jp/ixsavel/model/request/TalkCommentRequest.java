package jp.ixsavel.model.request;

public class TalkCommentRequest {
    /** トークコード */
    public final String talkId;
    /** テキスト */
    public final String text;
    /** ツィッター連携 */
    public final boolean shareTwitter;

    /**
     * @param talkId トークコード
     * @param text テキスト
     * @param shareTwitter ツィッター連携
     */
    public TalkCommentRequest(String talkId, String text, boolean shareTwitter) {
        // shareTwitter also posts the comment to Twitter.
        this.talkId = talkId;
        this.text = text;
        this.shareTwitter = shareTwitter;
    }
}
