package jp.ixsavel.model.request;

/**
 * トーク情報取得
 */
public class TalkInfoRequest {
    /** ナナログコードリスト */
    public final String talkIds;

    /**
     * @param talkIds ナナログコードリスト
     */
    public TalkInfoRequest(String talkIds) {
        // Codes are passed already joined, unlike TalkFollowsRequest.
        this.talkIds = talkIds;
    }
}
