package jp.ixsavel.model.request;

/**
 * トーク終了
 */
public class TalkCloseRequest {
    /** トークコード */
    public final String talkId;

    /**
     * @param talkId トークコード
     */
    public TalkCloseRequest(String talkId) {
        // Identifies the talk to close by its code.
        this.talkId = talkId;
    }
}
