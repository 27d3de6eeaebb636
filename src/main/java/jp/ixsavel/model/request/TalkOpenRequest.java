package jp.ixsavel.model.request;

/**
 * トーク開始
 */
public class TalkOpenRequest {
    /** トークコード */
    public final String talkId;

    /**
     * @param talkId トークコード
     */
    public TalkOpenRequest(String talkId) {
        // Identifies the talk to open by its code.
        this.talkId = talkId;
    }
}
