/*
 * Keeps the app's local settings and registration state, and wipes them on a cache reset or a data
 * reset. Each string value is a separate file under the app's files directory, named after its
 * key, handled by getString and saveString. Booleans, ints and longs go into the single
 * SharedPreferences file SAVE_FILE_NAME. The typed load and save wrappers only choose the key, the
 * store and the default. saveApplicationInfo copies server app info into both stores through the
 * application-wide context. clearAppData erases both stores and the cache, shared_prefs and files
 * folders, and carries only the public UUID across the wipe.
 */
package jp.ixsavel.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.model.response.AppinfoResponse;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;

/**
 * All members are static and the class caches no values; every read goes back to the preference
 * file or to the key's file under getFilesDir().
 */
public class AppSettingUtil {

    // preference file name
    private static final String SAVE_FILE_NAME = "ixsavel_settings";

    // WebSocketのドメイン名
    private static final String KEY_APP_WEBSOCKET_URL = "appsetting_websocket_url";

    // アプリが使用するデバイストークン
    private static final String KEY_APP_DEVICE_TOKEN = "appsetting_device_token";

    // 登録用のuuid
    private static final String KEY_APP_UUID = "ixsavel_uuid";
    /**
     * Saved as a long in the preference file by saveLoginType, and read back as 0 when absent.
     */
    private static final String KEY_APP_LOGIN_TYPE = "jp.ixsavel.shared_pref.appsetting.login_type";
    private static final String KEY_APP_LOGIN_REGISTER_THUMBNAIL = "jp.ixsavel.shared_pref.appsetting.register.thumbnail";
    private static final String KEY_APP_REGISTER_NICKNAME = "jp.ixsavel.shared_pref.appsetting.register.nickname";
    private static final String KEY_APP_REGISTER_DESCRIPTION = "jp.ixsavel.shared_pref.appsetting.register.description";
    /**
     * Like the other string keys, this one is a file name in getFilesDir(), so saving null or ""
     * deletes the stored phone number.
     */
    private static final String KEY_APP_TEL_AUTH_PHONE_NUM = "jp.ixsavel.shared_pref.appsetting.auth_phone";

    /**
     * This key is written only by saveRecommendStatus, and always as true.
     */
    private static final String KEY_FIRST_TIME_RECOMMEND = "first_time_recommend";

    // Application更新促しフラグ
    private static final String KEY_APP_UPDATE_FLAG = "appsetting_update_flag";
    // ストアURL
    private static final String KEY_APP_URL_STORE = "appsetting_url_store";
    // レビューURL
    private static final String KEY_APP_URL_REVIEW = "appsetting_url_review";
    // レビュー件数の閾値
    private static final String KEY_APP_REVIEW_COUNT_LIMIT = "appsetting_review_count_limit";
    // WebSocketのポート
    private static final String KEY_APP_WEBSOCKET_PORT = "package_ids_websocket_port";
    // コメント取得間隔
    private static final String KEY_APP_COMMENT_POLLING_INTERVAL = "appsetting_comment_Polling_Interval";
    // 投稿数・返信時間情報のポーリング間隔
    private static final String KEY_APP_POST_NUM_INFO_POLLING_INTERVAL = "appsetting_postNumInfo_Polling_Interval";
    // 投稿数・返信時間情報の取得間隔
    private static final String KEY_APP_POST_NUM_INFO_REQUEST_INTERVAL = "appsetting_postNumInfo_Request_Interval";

    // 最近のトークのチュートリアル表示済みフラグ
    private static final String KEY_SHOWN_RECENT_TALK_TUTORIAL = "shown_recent_talk_tutorial";

    // 投稿したかどうかのフラグ
    private static final String KEY_FIRST_TIME_SEND_POST = "ixsavel.setting.first_time.send_post";
    /**
     * The defaults differ: the find-friend flag reads false when absent and the created-talk flag
     * reads true, the same values that clearAppData writes.
     */
    private static final String KEY_FIRST_TIME_SHOW_FIND_FRIEND = "ixsavel.setting.first_time.show_find_friend";
    private static final String KEY_FIRST_TIME_SHOW_CREATED_TALK = "ixsavel.setting.first_time.show_created_talk";

    // 初回起動フラグ
    private static final String KEY_FIRST_TIME_LAUNCH = "first_time_launch";

    // 認証ID
    private static final String KEY_AUTH_ID = "jp.ixsavel.authid";
    // RegistParam
    private static final String KEY_REGIST_TOKEN = "jp.ixsavel.token.regist";
    // 本登録時の電話番号
    private static final String KEY_REGIST_TEL = "register_user_tel";
    // 本登録時のメールアドレス
    private static final String KEY_REGIST_MAIL = "register_user_mail";

    // 本登録時の携帯キャリア
    private static final String KEY_REGIST_CARRIER = "regist_carrier";

    // Twitterにコメントをシェアするフラグ
    private static final String KEY_COMMENT_WRITE_TO_TWITTER_FLAG = "jp.ixsavel.flag.write_to_twitter";

    // DM送信設定フラグ
    private static final String KEY_ENABLE_DM = "ixsavel.setting.enableDm";

    // メッセージ入力済みフラグ
    private static final String KEY_HAS_SENT_MESSAGE = "ixsavel.setting.message";

    // 電話権限許可フラグ
    private static final String KEY_PHONE_PERMISSION = "phone_permission";

    // ハッシュタグに使用可能な文字列の正規表現
    private static final String KEY_HASHTAG_REGEX = "ixsavel.setting.hashTagRegex";

    // パブリックUUID
    private static final String KEY_PUB_UUID = "ixsavel_pub_uuid";

    // トーク内カスタマイズ機能
    private static final String KEY_TALK_CUSTOM_GLOBAL_SETTING = "ixsavel.talk.custom.global.setting";
    /**
     * All six talk-customisation flags default to false, and clearAppData writes false to each of
     * them.
     */
    private static final String KEY_TALK_CUSTOM_TUTORIAL_POPUP = "ixsavel.talk.custom.tutorial.popup";
    private static final String KEY_TALK_CUSTOM_COLOR_TUTORIAL = "ixsavel.talk.custom.color.tutorial";
    private static final String KEY_TALK_MENU_TUTORIAL = "ixsavel.talk.menu.tutorial";
    private static final String KEY_TALK_CUSTOM_TUTORIAL = "ixsavel.talk.custom.tutorial";
    private static final String KEY_TALK_CUSTOM_TUTORIAL_SETTING = "ixsavel.talk.custom.tutorial.setting";
    private static final String KEY_TALK_CUSTOM_TUTORIAL_SETTABLE = "ixsavel.talk.custom.tutorial.settable";

    /**
     * Removed by showUpdatePopup through removeOldKey, but written back as false by clearAppData
     * after its wipe.
     */
    private static final String KEY_SHOWN_SEARCH = "shown_search";
    /**
     * True once showUpdatePopup has run; resetShownPopup and clearAppData set it back to false.
     */
    private static final String KEY_SHOW_UPDATE_POPUP = "show_update";

    /**
     * Like every string loader here, returns its fallback (null) when the key's file is missing,
     * which is also the state after saving null or "".
     */
    public static String loadRegisterNickname(Context context) {
        return getString(context, KEY_APP_REGISTER_NICKNAME, null);
    }

    public static void saveRegisterNickname(Context context, String value) {
        saveString(context, KEY_APP_REGISTER_NICKNAME, value);
    }

    public static String loadRegisterDescription(Context context) {
        return getString(context, KEY_APP_REGISTER_DESCRIPTION, null);
    }

    public static void saveRegisterDescription(Context context, String value) {
        saveString(context, KEY_APP_REGISTER_DESCRIPTION, value);
    }

    /**
     * Stored as a string file even though it is a thumbnail setting; null means no file was saved.
     */
    public static String loadRegisterThumbnail(Context context) {
        return getString(context, KEY_APP_LOGIN_REGISTER_THUMBNAIL, null);
    }

    public static void saveRegisterThumbnail(Context context, String value) {
        saveString(context, KEY_APP_LOGIN_REGISTER_THUMBNAIL, value);
    }

    /**
     * Stored as a long in the preference file, unlike the string-backed registration fields around
     * it.
     */
    public static void saveLoginType(Context context, long type) {
        saveLong(context, KEY_APP_LOGIN_TYPE, type);
    }

    public static long loadLoginType(Context context) {
        return getLong(context, KEY_APP_LOGIN_TYPE, 0L);
    }


    /**
     * Null when no token file exists, for example after saveRegistToken(null) or a data wipe.
     */
    public static String loadRegistToken(Context context) {
        return getString(context, KEY_REGIST_TOKEN, null);
    }

    public static void saveRegistToken(Context context, String value) {
        saveString(context, KEY_REGIST_TOKEN, value);
    }

    // 未保存なら新しいUUIDを生成して保存する
    public static String loadPublicUUID(Context context) {
        // Because saveString deletes the file for empty input, an empty value and a missing value
        // look the same. The UUID is generated once and then reused. Both reads fall back to "",
        // so the second read returns the value just written; if that write fails, the error is
        // only logged and "" is returned.
        if (TextUtils.isEmpty(getString(context, KEY_PUB_UUID, "")))
            savePublicUUID(context, UUID.randomUUID().toString());
        return getString(context, KEY_PUB_UUID, "");
    }

    /**
     * Private: outside this class the UUID comes only from loadPublicUUID's generation, and
     * clearAppData uses this method to write the saved value back after emptying filesDir.
     */
    private static void savePublicUUID(Context context, String uuid) {
        saveString(context, KEY_PUB_UUID, uuid);
    }

    public static String loadApplicationUUID(Context context) {
        return getString(context, KEY_APP_UUID, null);
    }

    /**
     * Returns its argument unchanged, so a caller can save the UUID and use it in one expression;
     * passing null or "" deletes the stored file.
     */
    public static String saveApplicationUUID(Context context, String uuid) {
        saveString(context, KEY_APP_UUID, uuid);
        return uuid;
    }

    public static String loadAuthId(Context context) {
        return getString(context, KEY_AUTH_ID, null);
    }

    public static void saveAuthId(Context context, String authId) {
        saveString(context, KEY_AUTH_ID, authId);
    }

    public static String loadRegisterMail(Context context) {
        return getString(context, KEY_REGIST_MAIL, null);
    }

    public static void saveRegisterMail(Context context, String mail) {
        saveString(context, KEY_REGIST_MAIL, mail);
    }

    public static String loadRegistPhone(Context context) {
        return getString(context, KEY_REGIST_TEL, null);
    }

    @Nullable
    public static String loadRegistPhoneDelimited(Context context, String delimiter) {
        String phone = getString(context, KEY_REGIST_TEL, null);
        // A missing or empty number gives null instead of a delimited string.
        if (TextUtils.isEmpty(phone)) {
            return null;
        }
        // The later position is filled first, so both offsets refer to the original digits:
        // "09012345678" with "-" becomes "0901234-5678" and then "090-1234-5678". The stored
        // number must have at least 7 characters, or StringBuilder.insert throws
        // StringIndexOutOfBoundsException.
        return new StringBuilder(phone).insert(7, delimiter).insert(3, delimiter).toString();
    }

    public static void saveRegistPhone(Context context, String phone) {
        saveString(context, KEY_REGIST_TEL, phone);
    }

    public static String loadAuthPhoneNumber(Context context) {
        return getString(context, KEY_APP_TEL_AUTH_PHONE_NUM, null);
    }

    public static void saveAuthPhoneNumber(Context context, String phone) {
        saveString(context, KEY_APP_TEL_AUTH_PHONE_NUM, phone);
    }

    public static String loadCarrier(Context context) {
        // Unlike the other string loaders, falls back to the string "0" rather than null when no
        // carrier was saved.
        return getString(context, KEY_REGIST_CARRIER, "0");
    }

    public static void saveCarrier(Context context, String carrier) {
        saveString(context, KEY_REGIST_CARRIER, carrier);
    }

    public static void saveRecommendStatus(Context context) {
        saveBoolean(context, KEY_FIRST_TIME_RECOMMEND, true);
    }

    public static void savePostSendStatus(Context context, boolean isFirst) {
        saveBoolean(context, KEY_FIRST_TIME_SEND_POST, isFirst);
    }

    /**
     * Defaults to true, so isFistTimeSendPost reports true until savePostSendStatus writes false.
     */
    private static boolean loadPostSendStatus(Context context) {
        return getBoolean(context, KEY_FIRST_TIME_SEND_POST, true);
    }

    public static boolean isFistTimeSendPost(Context context) {
        return loadPostSendStatus(context);
    }

    /**
     * Defaults to false, the opposite of the send-post and created-talk flags.
     */
    private static boolean loadFindFriendShowStatus(Context context) {
        return getBoolean(context, KEY_FIRST_TIME_SHOW_FIND_FRIEND, false);
    }

    public static void saveFindFriendShowStatus(Context context, boolean show) {
        saveBoolean(context, KEY_FIRST_TIME_SHOW_FIND_FRIEND, show);
    }

    public static boolean isShownFindFriendHeader(Context context) {
        return loadFindFriendShowStatus(context);
    }

    /**
     * Defaults to true until saveCreatedTalkShowStatus writes false.
     */
    private static boolean loadCreatedTalkShowStatus(Context context) {
        return getBoolean(context, KEY_FIRST_TIME_SHOW_CREATED_TALK, true);
    }

    public static void saveCreatedTalkShowStatus(Context context, boolean status) {
        saveBoolean(context, KEY_FIRST_TIME_SHOW_CREATED_TALK, status);
    }

    public static boolean isFirstTimeShowCreatedTalk(Context context) {
        return loadCreatedTalkShowStatus(context);
    }

    // global setting for create talk page
    public static String loadTalkCustomGlobalSetting(Context context) {
        // Falls back to "" rather than null, so callers get a non-null string even when nothing
        // was saved.
        return getString(context, KEY_TALK_CUSTOM_GLOBAL_SETTING, "");
    }
    public static void saveTalkCustomGlobalSetting(Context context, String globalSetting) {
        saveString(context, KEY_TALK_CUSTOM_GLOBAL_SETTING, globalSetting);
    }
    public static boolean loadTalkCustomTutorialPopup(Context context) {
        return getBoolean(context, KEY_TALK_CUSTOM_TUTORIAL_POPUP, false);
    }
    public static void saveTalkCustomTutorialPopup(Context context, boolean status) {
        saveBoolean(context, KEY_TALK_CUSTOM_TUTORIAL_POPUP, status);
    }
    public static boolean loadTalkCustomColorTutorial(Context context) {
        return getBoolean(context, KEY_TALK_CUSTOM_COLOR_TUTORIAL, false);
    }
    public static void saveTalkCustomColorTutorial(Context context, boolean status) {
        saveBoolean(context, KEY_TALK_CUSTOM_COLOR_TUTORIAL, status);
    }
    public static boolean loadTalkMenuTutorial(Context context) {
        return getBoolean(context, KEY_TALK_MENU_TUTORIAL, false);
    }
    public static void saveTalkMenuTutorial(Context context, boolean status) {
        saveBoolean(context, KEY_TALK_MENU_TUTORIAL, status);
    }
    public static boolean loadTalkCustomTutorial(Context context) {
        return getBoolean(context, KEY_TALK_CUSTOM_TUTORIAL, false);
    }
    public static void saveTalkCustomTutorial(Context context, boolean status) {
        saveBoolean(context, KEY_TALK_CUSTOM_TUTORIAL, status);
    }
    public static boolean loadTalkCustomTutorialSetting(Context context) {
        return getBoolean(context, KEY_TALK_CUSTOM_TUTORIAL_SETTING, false);
    }
    public static void saveTalkCustomTutorialSetting(Context context, boolean status) {
        saveBoolean(context, KEY_TALK_CUSTOM_TUTORIAL_SETTING, status);
    }
    public static boolean loadTalkCustomTutorialSettable(Context context) {
        return getBoolean(context, KEY_TALK_CUSTOM_TUTORIAL_SETTABLE, false);
    }
    public static void saveTalkCustomTutorialSettable(Context context, boolean status) {
        saveBoolean(context, KEY_TALK_CUSTOM_TUTORIAL_SETTABLE, status);
    }
    /**
     * Writes the int as a decimal string file, so loadUpdateFlag must parse it back; for example,
     * 1 is stored as "1".
     */
    private static void saveUpdateFlag(Context context, int updateFlag) {
        saveString(context, KEY_APP_UPDATE_FLAG, String.valueOf(updateFlag));
    }
    public static int loadUpdateFlag(Context context) {
        String updateFlag = getString(context, KEY_APP_UPDATE_FLAG, null);
        // A missing or empty file gives 0. Content that is not a number would make Integer.valueOf
        // throw NumberFormatException, which is avoided only because saveUpdateFlag writes the
        // value through String.valueOf.
        if (!TextUtils.isEmpty(updateFlag)) {
            return Integer.valueOf(updateFlag);
        } else {
            return 0;
        }

    }

    /**
     * Uses the application context rather than a passed-in Context, so it only works once
     * IxsavelApplication.gAppContext is set.
     */
    public static String loadHashTagRegex() {
        // Gives "" when the server has never sent a regex, because saveApplicationInfo skips empty
        // values.
        return getString(IxsavelApplication.gAppContext, KEY_HASHTAG_REGEX, "");
    }

    private static void saveStoreUrl(Context context, String url) {
        saveString(context, KEY_APP_URL_STORE, url);
    }
    public static String loadStoreUrl(Context context) {
        return getString(context, KEY_APP_URL_STORE, null);
    }
    private static void saveReviewUrl(Context context, String url) {
        saveString(context, KEY_APP_URL_REVIEW, url);
    }
    /**
     * Uses putInt on the preference file directly instead of saveInt, with the same effect;
     * apply() updates memory at once and writes to disk asynchronously.
     */
    private static void saveReviewCountLimit(Context context, int limit) {
        SharedPreferences pref = context.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_APP_REVIEW_COUNT_LIMIT, limit).apply();
    }
    private static void saveWebSocketUrl(Context context, String url) {
        saveString(context, KEY_APP_WEBSOCKET_URL, url);
    }
    private static void saveWebSocketPort(Context context, String port) {
        saveString(context, KEY_APP_WEBSOCKET_PORT, port);
    }
    /**
     * Follows the same putInt pattern as saveReviewCountLimit; only positive values reach it,
     * because saveApplicationInfo filters them.
     */
    private static void saveCommentPollingInterval(Context context, int interval) {
        SharedPreferences pref = context.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_APP_COMMENT_POLLING_INTERVAL, interval).apply();
    }
    private static void savePostNumInfoRequestInterval(Context context, int interval) {
        SharedPreferences pref = context.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_APP_POST_NUM_INFO_REQUEST_INTERVAL, interval).apply();
    }
    private static void savePostNumInfoPollingInterval(Context context, int interval) {
        SharedPreferences pref = context.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_APP_POST_NUM_INFO_POLLING_INTERVAL, interval).apply();
    }
    /**
     * Reads false until saveShownRecentTalkTutorial(true) is called.
     */
    public static boolean shownRecentTalkTutorial(Context context) {
        return getBoolean(context, KEY_SHOWN_RECENT_TALK_TUTORIAL, false);
    }
    public static void saveShownRecentTalkTutorial(Context context, boolean shown) {
        saveBoolean(context, KEY_SHOWN_RECENT_TALK_TUTORIAL, shown);
    }

    public static boolean isFirstTimeLaunch(Context context) {
        return loadLaunchStatus(context);
    }

    /**
     * Defaults to true, so once clearAppData's preference clear has removed the key, the app again
     * reads as a first launch.
     */
    private static boolean loadLaunchStatus(Context context) {
        return getBoolean(context, KEY_FIRST_TIME_LAUNCH, true);
    }

    public static void saveLaunchStatus(Context context, boolean isFirst) {
        saveBoolean(context, KEY_FIRST_TIME_LAUNCH, isFirst);
    }

    // 初回の電話権限許可状態を取得する
    static boolean loadPhonePermission(Context context) {
        // Package-private, unlike most accessors here; it reads false until savePhonePermission
        // stores true.
        return getBoolean(context, KEY_PHONE_PERMISSION, false);
    }
    // 初回の電話権限許可状態を保存する
    static void savePhonePermission(Context context, boolean permission) {
        saveBoolean(context, KEY_PHONE_PERMISSION, permission);
    }

    public static void showUpdatePopup(Context context) {
        // Deletes KEY_SHOWN_SEARCH from the preference file before marking the popup as shown, so
        // afterwards that key reads as whatever default its reader passes.
        removeOldKey(context, KEY_SHOWN_SEARCH);
        saveBoolean(context, KEY_SHOW_UPDATE_POPUP, true);
    }

    public static void resetShownPopup(Context context) {
        saveBoolean(context, KEY_SHOW_UPDATE_POPUP, false);
    }

    public static boolean hasShownUpdatePopup(Context context) {
        return getBoolean(context, KEY_SHOW_UPDATE_POPUP, false);
    }

    public static boolean enableDm(Context context) {
        // Direct messages count as enabled until saveDmSetting(false) is stored.
        return getBoolean(context, KEY_ENABLE_DM, true);
    }

    public static void saveDmSetting(Context context, boolean status) {
        saveBoolean(context, KEY_ENABLE_DM, status);
    }

    public static void saveApplicationInfo(AppinfoResponse response) {
        // A null response changes nothing. A non-null response must carry a non-null appinfo,
        // because every branch below dereferences it.
        if (response == null) {
            return;
        }
        // All of the values below are written through the application-wide context held by
        // IxsavelApplication.
        Application context = IxsavelApplication.gAppContext;

        // ハッシュタグに使用可能な文字列の正規表現
        if (!TextUtils.isEmpty(response.appinfo.hashtagRegex)) {
            // Each field is saved only when it is non-empty or positive, so a field that is
            // omitted or zero keeps the value stored earlier instead of clearing it. For example,
            // webSocketPort 0 leaves the earlier port file in place. Only the force flag at the
            // end is written unconditionally.
            saveString(context, KEY_HASHTAG_REGEX, response.appinfo.hashtagRegex);
        }

        // レビューURL
        if (!TextUtils.isEmpty(response.appinfo.reviewUrl)) {
            saveReviewUrl(context, response.appinfo.reviewUrl);
        }
        // ストアURL
        if (!TextUtils.isEmpty(response.appinfo.storeUrl)) {
            saveStoreUrl(context, response.appinfo.storeUrl);
        }
        // レビュー件数の閾値
        if (response.appinfo.reviewAppealTrigger > 0) {
            saveReviewCountLimit(context, response.appinfo.reviewAppealTrigger);
        }
        // WebSocketのドメイン名
        if (!TextUtils.isEmpty(response.appinfo.webSocketDomain)) {
            saveWebSocketUrl(context, response.appinfo.webSocketDomain);
        }
        // WebSocketのポート
        if (response.appinfo.webSocketPort > 0) {
            // The port is stored as a decimal string file, not as an int preference; for example,
            // 443 becomes "443".
            saveWebSocketPort(context, String.valueOf(response.appinfo.webSocketPort));
        }
        // コメント取得間隔
        if (response.appinfo.commentPollingInterval > 0) {
            saveCommentPollingInterval(context, response.appinfo.commentPollingInterval);
        }
        // 投稿数・返信時間情報の取得間隔
        if (response.appinfo.postNumInfoRequestInterval > 0) {
            savePostNumInfoRequestInterval(context, response.appinfo.postNumInfoRequestInterval);
        }
        // 投稿数・返信時間情報のポーリング間隔
        if (response.appinfo.postNumInfoPollingInterval > 0) {
            savePostNumInfoPollingInterval(context, response.appinfo.postNumInfoPollingInterval);
        }
        // アプリアップデートフラグ
        saveUpdateFlag(context, response.appinfo.force);
    }

    public static String getDeviceToken(Context context) {
        // Null when no token file exists, including after saveDeviceToken(null) or
        // saveDeviceToken("").
        return getString(context, KEY_APP_DEVICE_TOKEN, null);
    }

    public static void saveDeviceToken(Context context, String token) {
        saveString(context, KEY_APP_DEVICE_TOKEN, token);
    }

    public static boolean loadWriteToTwitterFlag(Context context) {
        return getBoolean(context, KEY_COMMENT_WRITE_TO_TWITTER_FLAG, false);
    }

    public static void saveWriteToTwitterFlag(Context context, boolean flag) {
        saveBoolean(context, KEY_COMMENT_WRITE_TO_TWITTER_FLAG, flag);
    }

    public static void sendMessage(Context context) {
        // In this class the flag is set only to true here, and only clearAppData writes it back to
        // false.
        saveBoolean(context, KEY_HAS_SENT_MESSAGE, true);
    }

    public static boolean hasSentMessage(Context context) {
        return getBoolean(context, KEY_HAS_SENT_MESSAGE, false);
    }

    /**
     * Get shared preferences.
     */
    protected static int getInt(Context context, String key, int fallback) {
        // Returns the fallback only when the key is absent; if the key holds a value of another
        // type, SharedPreferences throws ClassCastException.
        SharedPreferences pref = context.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
        return pref.getInt(key, fallback);
    }

    /**
     * Save shared preferences.
     */
    static void saveInt(Context context, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // apply() updates the in-memory map immediately and writes to disk later, so a getInt
        // right after sees the new value.
        editor.putInt(key, value).apply();
    }

    /**
     * Get shared preferences.
     */
    protected static long getLong(Context context, String key, long fallback) {
        // Reads the same preference file that saveLong writes, and falls back only when the key is
        // absent.
        SharedPreferences pref = context.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
        return pref.getLong(key, fallback);
    }

    /**
     * Save shared preferences.
     */
    static void saveLong(Context context, String key, long value) {
        SharedPreferences pref = context.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value).apply();
    }



    /**
     * 端末に保存されたALL Cacheのみ破棄
     */
    public static void clearAppCache(Context context) {

        // ギャップバージョンの初期化
        GapVersionUtil.saveDeletedGapVersion(context, 0L);
        // Sets all three gap versions to 0 at the same point where the local database and image
        // caches are dropped below.
        GapVersionUtil.saveTalkGapVersion(context, 0L);
        GapVersionUtil.saveUserGapVersion(context, 0L);

        // clear unsent data of message
        clearUnsentMessages(context);

        // Only this call passes true; clearAppData calls the no-argument deleteDatabase, and what
        // the flag selects is decided inside CommonModelHandler.
        new CommonModelHandler(context).deleteDatabase(true);

        // キャッシュを破棄
        FrescoUtil.removeAllCached();

    }

    /**
     * The order matters: the public UUID must be read before the files folder is emptied and
     * written back afterwards, and the final preference values are written only after the wipe.
     */
    public static void clearAppData(Context context) {
        // Read first because the folders to empty are built from this path, for example dataDir +
        // "/files".
        final String dataDir = context.getApplicationInfo().dataDir;

        // ギャップバージョンの初期化
        GapVersionUtil.saveDeletedGapVersion(context, 0L);
        GapVersionUtil.saveTalkGapVersion(context, 0L);
        GapVersionUtil.saveUserGapVersion(context, 0L);

        // SharedPreferences.
        AppSettingUtil.saveAuthId(context, "");
        // Passing "" deletes these key files. The boolean and long writes that follow reset
        // preference values, and the preference file is cleared again later in this method.
        AppSettingUtil.saveApplicationUUID(context, "");
        AppSettingUtil.saveLaunchStatus(context, true);
        AppSettingUtil.savePostSendStatus(context, true);
        AppSettingUtil.saveFindFriendShowStatus(context, false);
        AppSettingUtil.saveCreatedTalkShowStatus(context, true);
        AppSettingUtil.saveBoolean(context, KEY_HAS_SENT_MESSAGE, false);
        AppSettingUtil.saveLoginType(context, 0L);
        AppSettingUtil.saveTalkCustomTutorialPopup(context, false);
        AppSettingUtil.saveTalkCustomTutorialSetting(context, false);
        AppSettingUtil.saveTalkCustomTutorialSettable(context, false);
        AppSettingUtil.saveTalkCustomColorTutorial(context, false);
        AppSettingUtil.saveTalkMenuTutorial(context, false);
        AppSettingUtil.saveTalkCustomTutorial(context, false);

        // user setting & twitter timeline
        try {
            // These calls share one try because at least one of them declares
            // JsonProcessingException, as the catch requires. A throw skips the rest of the block
            // and is only printed.
            UserUtil.saveUserSetting(context, null);
            UserUtil.saveTwitterTimelineFlag(context, false);
            // Passing null deletes the UUID and auth-id files; the earlier "" writes had the same
            // effect.
            AppSettingUtil.saveApplicationUUID(context, null);
            AppSettingUtil.saveAuthId(context, null);
            TwitterTimelineUtil.saveTweetList(context, null);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // clear unsent data of message
        clearUnsentMessages(context);

        // public uuid
        String publicUUID = loadPublicUUID(context);

        // 指定ディレクトリ直下のファイルを削除
        List<String> deleteFolderList = new ArrayList<String>();
        // The public UUID was read just above because its file lives under filesDir, which is
        // emptied below. Loading it also creates one if it is missing, so the restore further down
        // normally writes a UUID back.
        deleteFolderList.add(String.format("%s/cache", dataDir));
        // Deleting the preference XML files does not clear SharedPreferences instances already
        // cached in this process, so the settings file is cleared in memory as well.
        context.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        deleteFolderList.add(String.format("%s/shared_prefs", dataDir));
        deleteFolderList.add(String.format("%s/files", dataDir));
        // Only the direct children of each folder are removed, with no recursion. File.delete
        // fails quietly on a subdirectory that is not empty, and a missing folder makes
        // listFiles() return null, so it is skipped.
        for (String folderPath : deleteFolderList) {
            File file = new File(folderPath);
            try {
                if (file.listFiles() != null) {
                    for (File childFile : file.listFiles()) {
                        childFile.delete();
                        // Each child path is also passed to Context.deleteDatabase. An
                        // IllegalArgumentException from these calls is caught outside the inner
                        // loop, so it ends the current folder and moves on to the next.
                        context.deleteDatabase(childFile.getAbsolutePath());
                        LogUtil.md(String.format("#DELETE FILE %s", childFile.getAbsolutePath()));
                    }
                }
            } catch (IllegalArgumentException e) {
                LogUtil.me(e);
            }
        }

        // recover uuid
        savePublicUUID(context, publicUUID);

        // Runs after the public UUID has been written back to a new file; the resets below re-seed
        // values in the emptied stores, for example KEY_SHOWN_SEARCH as an explicit false.
        RecommendUtil.clearAllRecommendStatus(context);

        AppSettingUtil.saveBoolean(context, KEY_SHOWN_SEARCH, false);

        // 電話帳連携時間の初期化
        AddressBookUtil.saveLastUpdateTime(context, 0L);

        // delete database
        new CommonModelHandler(context).deleteDatabase();
    }

    private static void clearUnsentMessages(Context context) {
        // Clears two preference files other than SAVE_FILE_NAME; both clearAppCache and
        // clearAppData call this, and apply() writes the empty files to disk asynchronously.
        SharedPreferences unsentSharedPreferences = context.getSharedPreferences("UNSENT_MESSAGES", Context.MODE_PRIVATE);
        unsentSharedPreferences.edit().clear().apply();

        SharedPreferences unfinishedSharedPreferences = context.getSharedPreferences("UNFINISHED_MESSAGES", Context.MODE_PRIVATE);
        unfinishedSharedPreferences.edit().clear().apply();

    }


    /**
     * Get shared preferences.
     */
    public static boolean getBoolean(Context context, String key, boolean fallback) {
        // Public, unlike the other typed getters; every boolean flag in this class is read through
        // it from SAVE_FILE_NAME.
        SharedPreferences pref = context.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, fallback);
    }

    /**
     * Save shared preferences.
     */
    static void saveBoolean(Context context, String key, boolean value) {
        // Package-private; apply() makes the value visible to getBoolean at once, while the disk
        // write happens in the background.
        SharedPreferences pref = context.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value).apply();
    }

    /**
     *
     * 二重管理になってしまった古いKeyの削除
     *
     */
    private static void removeOldKey(Context context, String key)
    {
        // Removing a key that is absent changes nothing; later reads of a removed key return the
        // caller's default.
        SharedPreferences pref = context.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key).apply();
    }

    // 文字列はfilesDir内のキー名のファイルに保存される
    private static String getString(Context context, String key, String fallback) {
        // The key itself is the file name, so every string setting is a separate file directly in
        // getFilesDir(), and each key must be a valid file name.
        File file = new File(context.getFilesDir(), key);
        if (!file.exists()) {
            return fallback;
        }
        String value;
        try (FileInputStream fis = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis, Charset.forName("UTF-8")))) {
            String line;
            StringBuilder sb = new StringBuilder();
            // readLine strips line terminators and the lines are joined without them, so a saved
            // "a\nb" reads back as "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            value = sb.toString();
        } catch (IOException e) {
            // A read error is logged and treated like a missing file, returning the fallback.
            LogUtil.me(e);
            value = fallback;
        }
        return value;
    }

    private static void saveString(Context context, String key, String value) {
        File file = new File(context.getFilesDir(), key);
        // Null and "" both delete the file, so loaders cannot tell the two apart and return their
        // fallback for either.
        if (TextUtils.isEmpty(value)) {
            file.delete();
        } else {
            // FileOutputStream truncates any earlier content, so the file then holds only the new
            // value.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // getBytes() uses the platform default charset, which on Android is UTF-8,
                // matching the UTF-8 reader in getString.
                fos.write(value.getBytes());
            } catch (IOException e) {
                // Write failures are only logged; callers get no signal that the value was not
                // stored.
                LogUtil.me(e);
            }

        }
    }
}
