/*
 * Log body recording a page view by category and page id, together with the viewing user, the uuid
 * and the screen module.
 */
package jp.ixsavel.model.request;

public class LogTrackingViewRequest {

    public String category;
    public String pageId;
    public String userId;
    public String uuid;

    /** 画面モジュールID */
    public String pageModuleId;


    public LogTrackingViewRequest(String category, String pageId, String userId, String uuid, String pageModuleId) {
        this.category = category;
        this.pageId = pageId;
        this.userId = userId;
        this.uuid = uuid;
        this.pageModuleId = pageModuleId;
    }

}
