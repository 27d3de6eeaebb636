/*
 * Maps each integer notification type code to a named constant, and getType reverses that mapping
 * with a linear scan over values().
 */
package jp.ixsavel.model.gcm;

public enum NotificationMessageType {
    /**
     * すべての通知を受け取る
     */
    ALL(0),
    /**
     * トーク通知
     */
    TALK(1),
    /**
     * トーク作成通知
     */
    TALK_CREATE(3),
    /**
     * コメント引用されたのでコメントフォームを開く
     */
    COMMENT_QUOTE(4),
    /**
     * 自分が参加しているトークに新しメンバーが参加した時に受け取る
     */
    ADD_TALK_MEMBER(5),
    /**
     * 自分が参加しているトークのメンバーが参加した時に受け取る
     */
    JOIN_TALK_MEMBER(6),
    /**
     * 新しいメンバーが参加したトークを開始したときに受け取る
     */
    MEMBER_TALK_START(7),
    /**
     * フォロー（参加）トークにコメントまたはぺろったときに受け取る
     */
    TALK_COMMENT(8),
    /**
     * また盛り上がってるよ
     */
    RE_TALKED(9),
    /**
     * トーク参加通知
     */
    TALK_FOLLOW(10),
    /**
     * ナナログからのリマインド通知
     */
    REMIND(11),
    /**
     * 新規参加推薦通知
     */
    RECOMMEND(12),
    /**
     * フォローしているユーザーがトークを始めた
     */
    FOLLOW_TALK_START(13),
    /**
     * ナナログからのお知らせ
     */
    ADMIN(14),
    /**
     * アドレス帳登録友だち開始通知、
     */
    START_FRIEND_BY_ADDRESS(15),
    /**
     * facebook連携友だち開始通知、
     */
    START_FRIEND_BY_FACEBOOK(16),
    /**
     * twitter連携友だち開始通知、、
     */
    START_FRIEND_BY_TWITTER(17),
    /**
     * ユーザーフォロー通知、、
     */
    USER_FOLLOW(18),
    /**
     * 友だち探し通知
     */
    FIND_FRIEND(19),
    /**
     * コメント、スタンプ通知
     */
    POST_COMMENT(20),
    /**
     * ピックアップ通知、
     */
    PICKUP_POST(21),
    /**
     * メール,
     */
    CONVERSATION_MESSAGE(22),

    /**
     * POST_LIKE ends the list; codes run 0 and 1, then 3 through 23, so no constant has code 2.
     */
    POST_LIKE(23);


    public final int type;

    NotificationMessageType(int type) {
        this.type = type;
    }

    public int getIntType() {
        return this.type;
    }

    /**
     * Returns the first constant whose code equals index, compared through getIntType; for example
     * getType(9) gives RE_TALKED after checking every constant before it.
     */
    public static NotificationMessageType getType(int index) {
        for (NotificationMessageType type : NotificationMessageType.values()) {
            if (type.getIntType() == index) {
                return type;
            }
        }
        // Any code with no constant, such as 2 or a negative number, yields null, so callers must
        // check the result before switching on it.
        return null;
    }

}
