/*
 * Connects the app's saved Twitter registration with the Twitter SDK session and with tweet URLs.
 * Tweet URLs are recognised, and their numeric id is pulled out, with the same ApplicationConst
 * regex; URLs are built back from a tweet's screen name and id. The user's screen name and Twitter
 * id come from the UserSettingDto saved by UserUtil. They are used only when its registration type
 * has the Twitter bit, and checkTwitterUserId compares that stored id with the SDK's active
 * session.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ixsavel.R;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.model.api.UserSettingDto;

public class TwitterUtil {

    public static boolean isTwitterUrl(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // find() accepts a match anywhere in the string, so a tweet link inside longer text also
        // counts.
        Pattern pattern = Pattern.compile(ApplicationConst.TWITTER_URL_REGEX);
        Matcher matcher = pattern.matcher(url);
        return matcher.find();
    }

    public static long getTweetId(@Nullable String url) {
        if(TextUtils.isEmpty(url)) {
            // Zero is the "no id" result for every failure path of this method.
            return 0;
        }

        Pattern p = Pattern.compile(ApplicationConst.TWITTER_URL_REGEX);
        Matcher m = p.matcher(url);
        try {
            if (m.find()) {
                MatchResult result = m.toMatchResult();
                // The last capturing group of the regex is taken as the id. If that text is not
                // numeric, Long.parseLong throws and the catch below turns it into 0.
                String id = result.group(result.groupCount());
                if (!TextUtils.isEmpty(id)) {
                    return Long.parseLong(id);
                }
            }
        } catch (Exception e) {
           e.printStackTrace();
        }

        return 0;
    }

    public static String createTweetUrl(Tweet tweet) {
        if(tweet == null) {
            return "";
        }
        // Without a screen name the user segment is dropped. For id 42 this gives TWEET_BASE_URL +
        // TWEET_URL_PATH + "42", while screen name alice gives TWEET_BASE_URL + "alice/" +
        // TWEET_URL_PATH + "42".
        if (tweet.user == null || TextUtils.isEmpty(tweet.user.screenName)) {
            return ApplicationConst.TWEET_BASE_URL + ApplicationConst.TWEET_URL_PATH + tweet.getId();
        }
        return ApplicationConst.TWEET_BASE_URL + tweet.user.screenName + "/" + ApplicationConst.TWEET_URL_PATH + tweet.getId();
    }

    public static String getTwitterUserName(Context context) {
        return getTwitterUserName(context, true);
    }

    public static String getTwitterUserName(Context context, boolean needDefault) {
        if(context == null) {
            // A null context cannot reach resources, so the literal label is used instead of
            // R.string.twitter.
            return needDefault ? "Twitter" : "";
        }
        UserSettingDto setting = UserUtil.loadUserSetting(context);
        // The stored screen name, prefixed with "@", is returned only for a Twitter registration.
        // Otherwise the method returns the generic label, or "" when needDefault is false.
        if (UserUtil.isLoginWithTwitter(context)) {
            if(setting != null) {
                if (setting.twitter != null) {
                    if (!TextUtils.isEmpty(setting.twitter.screenName)) {
                        return "@" + setting.twitter.screenName;
                    }
                }
            }
        }
        return needDefault ? context.getResources().getString(R.string.twitter) : "";
    }

    public static boolean hasConnectTwitter() {
        // Reads the Twitter SDK's own session store, independent of the app's saved settings.
        TwitterSession session = Twitter.getSessionManager().getActiveSession();
        if (session != null) {
            return true;
        }
        return false;
    }

    /**
     * 現在のTOKENのユーザーと連携しているユーザーが同じか
     * @param context
     * @return true 同一 / false 別ユーザー
     */
    public static boolean checkTwitterUserId(Context context) {
        if (context == null) {
            return false;
        }
        if (UserUtil.isLoginWithTwitter(context)) {
            TwitterSession session = Twitter.getSessionManager().getActiveSession();
            if (session != null) {
                // getTwitterUserId returns 0 for a missing or non-numeric stored id, so this
                // comparison then fails for any session with a nonzero id.
                final long id = getTwitterUserId(context);
                if (session.getUserId() != id) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public static long getTwitterUserId(Context context) {
        if (context == null) {
            return 0;
        }

        UserSettingDto setting = UserUtil.loadUserSetting(context);
        if (UserUtil.isLoginWithTwitter(context)) {
            if(setting != null) {
                if (setting.twitter != null) {
                    if (!TextUtils.isEmpty(setting.twitter.id)) {
                        try {
                            // The id is kept as a string in the settings; non-numeric text yields
                            // 0, like every other missing case.
                            return Long.parseLong(setting.twitter.id);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 0;
                        }
                    }
                }
            }
        }
        return 0;
    }
}
