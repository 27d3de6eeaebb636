/*
 * Edit body for a talk that inherits the multipart map; the only constructor always sets publish
 * to true, and name and detail stay null unless set.
 */
package jp.ixsavel.model.request;

/**
 * トーク編集
 */
public class TalkEditRequest extends MultipartDto {
    /** トークID **/
    public final String talkId;
    public final boolean publish;
    /** ナナログ名 **/
    public String name;
    /** 削除フラグ **/
    public final boolean imageDelete;
    /** 詳細 **/
    public String detail;

    public TalkEditRequest(String talkId, boolean imageDelete) {
        this.publish = true;
        this.talkId = talkId;
        this.imageDelete = imageDelete;
    }
}
