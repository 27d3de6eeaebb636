/*
 * Keeps the signed-in user's id, their settings as JSON, and a Twitter timeline flag in one
 * private SharedPreferences file, and reports which sign-up methods the settings record.
 * registerType is read as a bit set of the LOGIN_TYPE_* flags. Every isLoginWith* call reloads and
 * parses the settings, so results follow the latest saveUserSetting. Users are also copied field
 * by field between NGGUser and OldUser. The timeline flag is kept consistent with the Twitter SDK
 * session and mirrored to a GrowthPush tag.
 */
package jp.ixsavel.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.growthpush.GrowthPush;

import java.io.IOException;
import java.util.Date;

import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.databind.ObjectMapperProxy;
import jp.ixsavel.model.api.UserSettingDto;

public class UserUtil {

    /**
     * Also serves as the SharedPreferences file name, so every key of this class lives in a file
     * named after the class's simple name. Renaming the class would point the code at a new, empty
     * file.
     */
    private static final String TAG = UserUtil.class.getSimpleName();

    private static final String KEY_USER_ID = "jp.ixsavel.model.user_dto";
    private static final String KEY_USER_SETTING_DTO = "jp.ixsavel.model.user_setting_dto";
    private static final String KEY_USER_TWITTER_TIMELINE_FLAG = "jp.ixsavel.model.twitter_timeline_flag";

    // 登録方法
    public static final int LOGIN_TYPE_TELEPHONE = 1;
    /**
     * Each flag is one bit (1, 2, 4, 8), so registerType can combine methods. For example, 9 =
     * telephone | Twitter makes both isLoginWithTelephone and isLoginWithTwitter return true.
     */
    public static final int LOGIN_TYPE_MAIL = 1 << 1;
    public static final int LOGIN_TYPE_FACEBOOK = 1 << 2;
    public static final int LOGIN_TYPE_TWITTER = 1 << 3;

    /**
     * Throwing, rather than only being private, also stops instantiation through reflection.
     */
    private UserUtil() {
        throw new IllegalAccessError();
    }

    public static String loadLoginUserId(Context context) {
        return loadStringInternal(context, KEY_USER_ID);
    }

    public static void saveLoginUserId(Context context, String userId) {
        saveStringInternal(context, KEY_USER_ID, userId);
    }

    /**
     * A single mapper is shared by every settings load and save in this class.
     */
    private static final ObjectMapper sObjectMapper = ObjectMapperProxy.getPropertyIgnoreInstance();

    public static UserSettingDto loadUserSetting(Context context) {
        String user = loadStringInternal(context, KEY_USER_SETTING_DTO);
        // A missing key reads as "", so both absent and unparsable settings return null, and the
        // isLoginWith* checks then all return false.
        if(!TextUtils.isEmpty(user)) {
            try {
                return sObjectMapper.readValue(user, UserSettingDto.class);
            } catch (IOException e) {
                LogUtil.me(e);
            }
        }
        return null;
    }

    public static OldUser convertUser(NGGUser user) {
        OldUser lastUser = new OldUser();
        // Null or empty strings become "", so OldUser never holds null text. getUpdate() must be
        // non-null, because its epoch-millisecond time is what update stores.
        lastUser.name = TextUtils.isEmpty(user.getName()) ? "" : user.getName();
        lastUser.thumbnail = TextUtils.isEmpty(user.getThumbnail()) ? "" : user.getThumbnail();
        lastUser.accountStatus = user.getAccountStatus();
        lastUser.blockStatus = user.getBlockStatus();
        lastUser.blockedStatus = user.getBlockedStatus();
        lastUser.coverImage = TextUtils.isEmpty(user.getCoverImage()) ? "" : user.getCoverImage();
        lastUser.detail = TextUtils.isEmpty(user.getDetail()) ? "" : user.getDetail();
        lastUser.firstName = TextUtils.isEmpty(user.getFirstName()) ? "" : user.getFirstName();
        lastUser.lastName = TextUtils.isEmpty(user.getLastName()) ? "" : user.getLastName();
        lastUser.follow = user.getFollow();
        lastUser.follower = user.getFollower();
        lastUser.image = TextUtils.isEmpty(user.getImage()) ? "" : user.getImage();
        lastUser.relation = user.getRelation();
        lastUser.userOfficialStatus = user.getUserOfficialStatus();
        lastUser.update = user.getUpdate().getTime();
        lastUser.userId = user.getUserId();
        return lastUser;
    }

    public static NGGUser convertUser(OldUser lastUser) {
        NGGUser user = new NGGUser();
        // Mirrors the other convertUser: empty text is normalised to "" and the update
        // milliseconds become a Date again. A round trip therefore keeps every field copied here.
        user.setName(TextUtils.isEmpty(lastUser.name) ? "" : lastUser.name);
        user.setThumbnail(TextUtils.isEmpty(lastUser.thumbnail) ? "" : lastUser.thumbnail);
        user.setAccountStatus(lastUser.accountStatus);
        user.setBlockStatus(lastUser.blockStatus);
        user.setBlockedStatus(lastUser.blockedStatus);
        user.setCoverImage(TextUtils.isEmpty(lastUser.coverImage) ? "" : lastUser.coverImage);
        user.setDetail(TextUtils.isEmpty(lastUser.detail) ? "" : lastUser.detail);
        user.setFirstName(TextUtils.isEmpty(lastUser.firstName) ? "" : lastUser.firstName);
        user.setLastName(TextUtils.isEmpty(lastUser.lastName) ? "" : lastUser.lastName);
        user.setFollow(lastUser.follow);
        user.setFollower(lastUser.follower);
        user.setImage(TextUtils.isEmpty(lastUser.image) ? "" : lastUser.image);
        user.setRelation(lastUser.relation);
        user.setUserOfficialStatus(lastUser.userOfficialStatus);
        user.setUpdate(new Date(lastUser.update));
        user.setUserId(lastUser.userId);
        return user;
    }

    public static void saveUserSetting(Context context, UserSettingDto dto) throws JsonProcessingException {
        String user = null;
        // A null dto writes a null value, which SharedPreferences treats as removing the key, so
        // loadUserSetting then returns null.
        if(dto != null) {
            user = sObjectMapper.writeValueAsString(dto);
        }

        saveStringInternal(context, KEY_USER_SETTING_DTO, user);
    }

    private static void saveStringInternal(Context context, String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a load right after a save already sees the new value.
        context.getSharedPreferences(TAG, Activity.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    private static String loadStringInternal(Context context, String key) {
        // Missing keys read as "", never null, which every caller relies on before parsing.
        return context.getSharedPreferences(TAG, Activity.MODE_PRIVATE).getString(key, "");
    }

    public static boolean isLoginWithTelephone(Context context) {
        UserSettingDto setting = loadUserSetting(context);
        // The mask test is true whenever this bit is set, whatever other bits are set; with no
        // saved settings it returns false.
        return setting != null ? (setting.registerType & LOGIN_TYPE_TELEPHONE) == LOGIN_TYPE_TELEPHONE : false;
    }

    public static boolean isLoginWithMail(Context context) {
        UserSettingDto setting = loadUserSetting(context);
        return setting != null ? (setting.registerType & LOGIN_TYPE_MAIL) == LOGIN_TYPE_MAIL : false;
    }

    public static boolean isLoginWithTwitter(Context context) {
        UserSettingDto setting = loadUserSetting(context);
        return setting != null ? (setting.registerType & LOGIN_TYPE_TWITTER) == LOGIN_TYPE_TWITTER : false;
    }

    public static boolean isLoginWithFacebook(Context context) {
        UserSettingDto setting = loadUserSetting(context);
        return setting != null ? (setting.registerType & LOGIN_TYPE_FACEBOOK) == LOGIN_TYPE_FACEBOOK : false;
    }

    public static boolean loadTwitterTimelineFlag(Context context) {
        if (context == null) {
            return false;
        }
        boolean isTwitterTimeline = context.getSharedPreferences(TAG, Activity.MODE_PRIVATE).getBoolean(KEY_USER_TWITTER_TIMELINE_FLAG, false);
        // Reading has a side effect: a stored true is reset to false, and the GrowthPush tag is
        // updated, when the Twitter SDK has no active session.
        if (isTwitterTimeline) {
            if (!TwitterUtil.hasConnectTwitter()) {
                // twitterとの連携が外れていればfalseに戻す
                saveTwitterTimelineFlag(context, false);
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public static void saveTwitterTimelineFlag(Context context, boolean isUseTwitterTimeline) {
        if (context == null) {
            return ;
        }
        // The "use_twitter_feed" tag is set on every save, including the reset done by
        // loadTwitterTimelineFlag, so it follows the stored flag as "true" or "false".
        context.getSharedPreferences(TAG, Activity.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_USER_TWITTER_TIMELINE_FLAG, isUseTwitterTimeline)
                .apply();
        // Twiterの利用状態をTagに書き込み
        GrowthPush.getInstance().setTag("use_twitter_feed", isUseTwitterTimeline ? "true" : "false");
    }
}
