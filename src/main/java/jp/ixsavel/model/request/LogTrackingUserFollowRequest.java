/*
 * Mutable log body recording that the user followed another user, along with the page category,
 * page id and module the follow came from.
 */
package jp.ixsavel.model.request;

public class LogTrackingUserFollowRequest {

    /** userId of following */
    public String toUserId;
    /** ログするページカテゴリ種別 */
    public String fromPageCategory;
    /** ログするページカテゴリ種別ID */
    public String fromPageId;
    /** 画面モジュールID */
    public String fromPageModuleId;
    /** userId */
    public String userId;
    /** 広告ID */
    public String uuid;


    /**
     * Arguments come in the order toUserId, page category, page id, userId, uuid, with the module
     * id last, which differs from the field order.
     */
    public LogTrackingUserFollowRequest(String toUserId, String fromPageCategory, String fromPageId,String userId,String uuid,String fromPageModuleId) {
        this.toUserId = toUserId;
        this.fromPageCategory = fromPageCategory;
        this.fromPageId = fromPageId;
        this.fromPageModuleId = fromPageModuleId;
        this.userId = userId;
        this.uuid = uuid;
    }

}
