package jp.ixsavel.model.request;

/**
 * Mutable log body recording a click on a talk, along with the page and module it came from and
 * the user.
 */
public class LogTrackingClickRequest {

    /** トークＩＤ */
    public String talkId;
    /** ログするページのカテゴリ種別 */
    public String fromPageCategory;
    /** ログするページのカテゴリ種別ID */
    public String fromPageId;
    /** 画面モジュールID */
    public String fromPageModuleId;
    /** user id */
    public String userId;


    /**
     * The parameter order puts userId before fromPageModuleId, unlike the field order, so callers
     * must pass them in that sequence.
     */
    public LogTrackingClickRequest(String talkId, String fromPageCategory, String fromPageId,String userId,String fromPageModuleId) {
        this.talkId = talkId;
        this.fromPageCategory = fromPageCategory;
        this.fromPageId = fromPageId;
        this.fromPageModuleId = fromPageModuleId;
        this.userId = userId;
    }

}
