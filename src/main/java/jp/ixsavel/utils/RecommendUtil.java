/*
 * Stores and resets the recommended-user feature state in app settings through AppSettingUtil,
 * under the four keys below.
 */
package jp.ixsavel.utils;

import android.content.Context;

/**
 * おすすめユーザ管理関連のUtil
 */
public class RecommendUtil {
    /**
     * These strings are the stored setting keys, so renaming one loses any value already saved
     * under it.
     */
    private static final String KEY_RECOMMEND_REGISTER = "jp.ixsavel.recommend.register";
    private static final String KEY_RECOMMEND_DIALOG_EXPIRE = "jp.ixsavel.recommend.dialog.expire";
    private static final String KEY_RECOMMEND_TALK_EXPIRE = "jp.ixsavel.recommend.talk.expire";
    private static final String KEY_RECOMMEND_CANCEL = "jp.ixsavel.recommend.cancel";

    /**
     * おすすめ登録の状態を保存
     */
    public static void saveActivateStatus(Context context, boolean isActivated) {
        AppSettingUtil.saveBoolean(context, KEY_RECOMMEND_REGISTER, isActivated);
    }

    /**
     * おすすめユーザー機能に関するステータスを全部初期化
     */
    public static void clearAllRecommendStatus(Context context) {
        // Reset values are false for registration, 0 for the two long settings and 0 for the int
        // cancel count.
        saveActivateStatus(context, false); // おすすめ登録の初期化
        AppSettingUtil.saveLong(context, KEY_RECOMMEND_DIALOG_EXPIRE, 0); // おすすめ促進ダイアログ
        AppSettingUtil.saveLong(context, KEY_RECOMMEND_TALK_EXPIRE, 0); // おすすめトピック促進ダイアログ
        AppSettingUtil.saveInt(context, KEY_RECOMMEND_CANCEL, 0); // おすすめユーザ登録後のキャンセル回数
    }
}
