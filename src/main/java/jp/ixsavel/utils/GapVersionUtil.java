/*
 * Stores three long version numbers, for users, talks and deletions, in one private
 * SharedPreferences file and reads them back. Each save and load pair uses its own key constant
 * and goes through the two private helpers. A value that was never saved reads as 0.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * GAPAPI バージョン情報を操作するユーティリティ
 */
public class GapVersionUtil {
    private static final String SHARED_PREF_NAME = "gap_version";

    /**
     * These are keys inside the gap_version file; changing a key string leaves the old stored
     * value unreachable, and loads then return 0.
     */
    private static final String KEY_USER_GAP = "jp.ixsavel.api.user_gap";
    private static final String KEY_TALK_GAP = "jp.ixsavel.api.talk_gap";
    private static final String KEY_DELETE_GAP = "jp.ixsavel.api.delete_gap";

    /**
     * Every member is static; constructing an instance throws IllegalAccessError even though the
     * constructor is public.
     */
    public GapVersionUtil() {
        throw new IllegalAccessError();
    }

    /**
     * 指定のユーザーバージョンをCommitする
     *
     * @param context
     * @param version
     */
    public static void saveUserGapVersion(Context context, long version) {
        saveLongInternal(context, KEY_USER_GAP, version);
    }

    /**
     * ユーザーバージョンを読み込む
     *
     * @param context
     * @return
     */
    public static long loadUserGapVersion(Context context) {
        return loadLongInternal(context, KEY_USER_GAP);
    }

    /**
     * 指定のトークバージョンをCommitする
     *
     * @param context
     * @param version
     */
    public static void saveTalkGapVersion(Context context, long version) {
        saveLongInternal(context, KEY_TALK_GAP, version);
    }

    /**
     * トークバージョンを読み込む
     *
     * @param context
     * @return
     */
    public static long loadTalkGapVersion(Context context) {
        return loadLongInternal(context, KEY_TALK_GAP);
    }

    /**
     * 指定の削除バージョンをCommitする
     *
     * @param context
     * @param version
     */
    public static void saveDeletedGapVersion(Context context, long version) {
        saveLongInternal(context, KEY_DELETE_GAP, version);
    }

    /**
     * 削除バージョンを読み込む
     *
     * @param context
     * @return
     */
    public static long loadDeletedGapVersion(Context context) {
        return loadLongInternal(context, KEY_DELETE_GAP);
    }

    /**
     * SharedPreferencesに指定のキーでlong値を保存する
     *
     * @param context
     * @param key
     * @param value
     */
    private static void saveLongInternal(Context context, String key, long value) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // commit writes to disk synchronously and blocks the calling thread; its success result is
        // not checked.
        pref.edit().putLong(key, value).commit();
    }

    /**
     * SharedPreferencesから指定のキーでlong値を取得する
     *
     * @param context
     * @param key
     * @return
     */
    private static long loadLongInternal(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // 0 is returned for a key that was never saved, which callers cannot tell apart from a
        // saved 0.
        return pref.getLong(key, 0);
    }

}
