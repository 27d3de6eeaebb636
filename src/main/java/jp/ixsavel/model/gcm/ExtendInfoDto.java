package jp.ixsavel.model.gcm;

import android.support.annotation.Nullable;

import java.io.Serializable;

/**
 * Payload decoded from MessageDto.extendInfo; type uses the codes listed below, which match
 * NotificationMessageType values (2 is unused).
 */
public class ExtendInfoDto<T> implements Serializable{
    //0：全て、1：トーク、3：トーク作成、4：コメントで自分を引用、5：トークにメンバー追加、6：トーク参加メンバー参加
    //7：発言したことのないトークを開始したユーザーのトークを開始した通知、8：自分がコメントしたトークのコメント
    //9：トーク再開通知、10：トーク参加通知、
    // 11：ナナログからのリマインド通知、
    // 12：ナナログからの新規参加推薦通知
    // 13：ナナログユーザーのトーク作成通知
    // 14：ナナログからのお知らせ
    // 15：アドレス帳登録友だち開始通知、
    // 16：facebook連携友だち開始通知、
    // 17：twitter連携友だち開始通知、
    // 18：ユーザーフォロー通知、
    // 19：友だち探し通知、
    // 20：コメント、スタンプ通知
    // 21：ピックアップ通知、
    // 22:mail send,
    // 23:post like

    public int type;

    /**
     * Identifies the comment the notification refers to, alongside postId.
     */
    public int commentId;

    /**
     * 0：デフォルト（下のオプションに該当しないコメント／スタンプ）
     * 1：動画
     * 2：トーク単位でのコメント制限を持つトークで、かつ、フォローしていないユーザ
     * 3：非公開トーク
     * 4：フォローしているトークのコメント通知
     */
    public int pt;

    public String sound;

    public int postId;
    public String categoryTitle;


    // 0: App Activity　より、openアプリから起動した
    // 1: Notification から起動した
    // 2: GCM Service　Refresh
    public int t;

    public int u;

    @Nullable
    public String scheme;

    public String userId;
    public String shareId;

    /**
     * Generic payload whose shape depends on type; T must be Serializable for the whole object to
     * serialize.
     */
    public T data;

    public String path;

    public String sectionId;
}
