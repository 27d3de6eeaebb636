/*
 * Caches the last fetched tweet list as Gson JSON and enforces two client-side loading limits, all
 * stored in a private SharedPreferences file named after the class. A 15-minute window is recorded
 * by its end time. Whenever that end time has passed, checkFutureTime starts a new window and
 * zeroes the load count and the last pull-to-refresh time. Both refreshable and pageable call it
 * before deciding. refreshable allows a pull-to-refresh more than two minutes after the last
 * recorded one, and pageable allows loading while a derived quota of up to 15 remains.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.twitter.sdk.android.core.models.Tweet;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ixsavel.manager.LogTrackingManager;

/**
 * Twitterのタイムラインのデータの端末上へcacheとかする
 */
public class TwitterTimelineUtil {

    /**
     * This is the quota ceiling per window used by pageable; the per-window count only grows
     * through incrementTweetsLoadingTimes.
     */
    public static final int TWEETS_LOADING_MAX_TIMES = 15;
    /**
     * 120000 ms is the minimum gap between pull-to-refresh calls, and also the divisor that turns
     * remaining window time into used quota in pageable.
     */
    public static final int TWEETS_PULL_TO_REFRESH_RATE_LIMIT_TIME = 1000 * 60 * 2;
    /**
     * 900000 ms is the length of each loading window set by resetAll.
     */
    public static final int TWEETS_LOADING_RATE_LIMIT_TIME = 1000 * 60 * 15;
    private static final String KEY_TWEETS_LIST_CACHE = "jp.ixsavel.twitter.timeline.tweets_list_cache";
    private static final String KEY_TWEETS_LOADING_FUTURE_TIME = "jp.ixsavel.twitter.timeline.tweets_loading_future_time.";
    private static final String KEY_TWEETS_LOADING_TIMES = "jp.ixsavel.twitter.timeline.tweets_loading_times";
    private static final String KEY_TWEETS_PULL_TO_REFRESH_TIME = "jp.ixsavel.twitter.timeline.tweets_loading_pull_to_refresh_time";
    private static final String TAG = TwitterTimelineUtil.class.getSimpleName();

    static final Gson sGson = new Gson();

    /**
     * Falls back to a fresh empty list for a null context, a missing cache, or JSON that fails to
     * parse.
     */
    public static List<Tweet> loadTweetList(Context context) {
        if (null == context) {
            return new ArrayList<>();
        }

        final SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String listString = pref.getString(KEY_TWEETS_LIST_CACHE, "");
        if (!TextUtils.isEmpty(listString)) {
            try {
                // The anonymous TypeToken subclass keeps the List<Tweet> element type, which Gson
                // needs in order to build Tweet objects.
                Type listType = new TypeToken<List<Tweet>>(){}.getType();
                return sGson.fromJson(listString, listType);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    public static void saveTweetList(Context context, List<Tweet> tweetList) {
        // An empty or null list is ignored, so it never clears an existing cache.
        if (null == context || null == tweetList || tweetList.size() == 0) {
            return;
        }
        try {
            // convert List<Tweet> to a JSON string with Gson
            Type listType = new TypeToken<List<Tweet>>(){}.getType();
            String toStringJson = sGson.toJson(tweetList, listType);
            if (!TextUtils.isEmpty(toStringJson)) {
                final SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                pref.edit().putString(KEY_TWEETS_LIST_CACHE, toStringJson)
                        .apply();
            }
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
    }

    public static void checkFutureTime(Context context, long timestamp) {
        // A stored end time earlier than timestamp, including the default 0 on a fresh install,
        // starts a new window.
        if (loadTweetsLoadingFutureTime(context) - timestamp < 0) {
            resetAll(context, timestamp);
        }
    }

    public static boolean refreshable(Context context, boolean autoIncrement) {
        boolean refreshable;

        final long timestamp = System.currentTimeMillis();

        checkFutureTime(context, timestamp);
        // Right after a reset the stored time is 0, so the difference is the full timestamp and
        // refresh is allowed.
        refreshable = timestamp - loadTweetsPullToRefreshTime(context) > TWEETS_PULL_TO_REFRESH_RATE_LIMIT_TIME;

        // The time is recorded only for a granted refresh with autoIncrement, so a check-only call
        // does not consume the two-minute gap.
        if (autoIncrement && refreshable) {
            saveTweetsPullToRefreshTime(context, timestamp);
        }

        return refreshable;
    }

    public static boolean pageable(Context context) {
        boolean pageable;

        final long timestamp = System.currentTimeMillis();

        checkFutureTime(context, timestamp);
        // Remaining window time counts as used quota in 2-minute steps. Just after a reset, 900000
        // / 120000 = 7 by integer division, so 15 - (7 + 0) = 8 loads remain. Five minutes later
        // 600000 gives 5, and with 3 recorded loads 15 - (5 + 3) = 7 remain.
        final long loadingLeftTimes = TWEETS_LOADING_MAX_TIMES
                - ((loadTweetsLoadingFutureTime(context) - timestamp) / TWEETS_PULL_TO_REFRESH_RATE_LIMIT_TIME
                + loadTweetsLoadingTimes(context));

        pageable = loadingLeftTimes > 0;

        if (!pageable) {
            // Reaching the limit reports a tracking view for the top screen through
            // LogTrackingManager.
            LogTrackingManager.getManager(context).logTrackingView(context, "top",
                    "top/twitter/limit");
        }

        return pageable;
    }

    /**
     * Opens a new window ending 15 minutes after timestamp and zeroes the load count and
     * pull-to-refresh time, so the next refreshable call passes the two-minute check.
     */
    public synchronized static void resetAll(Context context, long timestamp) {
        if (null == context) {
            return;
        }
        saveTweetsLoadingFutureTime(context, timestamp + TWEETS_LOADING_RATE_LIMIT_TIME);
        saveTweetsLoadingTimes(context, 0);
        saveTweetsPullToRefreshTime(context, 0);
    }

    public synchronized static void saveTweetsLoadingTimes(Context context, long value) {
        saveLongInternal(context, KEY_TWEETS_LOADING_TIMES, value);
    }

    public static long loadTweetsLoadingTimes(Context context) {
        return loadLongInternal(context, KEY_TWEETS_LOADING_TIMES);
    }

    /**
     * The class lock is held across the read and the write, so concurrent calls to this method
     * each add exactly one.
     */
    public synchronized static void incrementTweetsLoadingTimes(Context context) {
        saveTweetsLoadingTimes(context, loadTweetsLoadingTimes(context) + 1);
    }

    public synchronized static void saveTweetsLoadingFutureTime(Context context, long value) {
        saveLongInternal(context, KEY_TWEETS_LOADING_FUTURE_TIME, value);
    }

    public synchronized static long loadTweetsLoadingFutureTime(Context context) {
        return loadLongInternal(context, KEY_TWEETS_LOADING_FUTURE_TIME);
    }

    public synchronized static void saveTweetsPullToRefreshTime(Context context, long value) {
        saveLongInternal(context, KEY_TWEETS_PULL_TO_REFRESH_TIME, value);
    }

    public synchronized static long loadTweetsPullToRefreshTime(Context context) {
        return loadLongInternal(context, KEY_TWEETS_PULL_TO_REFRESH_TIME);
    }

    private synchronized static void saveLongInternal(Context context, String key, long value) {
        if (null == context || TextUtils.isEmpty(key)) {
            return;
        }
        final SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following load in the same process sees the value.
        pref.edit().putLong(key, value).apply();
    }

    private static long loadLongInternal(Context context, String key) {
        if (null == context || TextUtils.isEmpty(key)) {
            return 0;
        }
        final SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Missing keys read as 0, which checkFutureTime treats as an expired window.
        return pref.getLong(key, 0);
    }

    public static void debugInfo(Context context) {
        if (null == context) {
            return;
        }
        Log.d(TAG, "----------------------------------------");
        final long loadingTimesBefore = loadTweetsLoadingTimes(context);
        Log.d(TAG, "tweets_loading_times: " + loadingTimesBefore);
        final long loadingFutureTimeBefore = loadTweetsLoadingFutureTime(context);
        Log.d(TAG, "tweets_loading_future_time: " + new Date(loadingFutureTimeBefore));
        final long loadingPullToRefreshTimeBefore = loadTweetsPullToRefreshTime(context);
        Log.d(TAG, "tweets_loading_pull_to_refresh_time: " + new Date(loadingPullToRefreshTimeBefore));
        final long timestamp = System.currentTimeMillis();
        // This call can reset the window, so logging changes stored state; the left count then
        // uses the same formula as pageable but without the limit report.
        checkFutureTime(context, timestamp);
        final long loadingLeftTimes = TWEETS_LOADING_MAX_TIMES
                - ((loadTweetsLoadingFutureTime(context) - timestamp) / TWEETS_PULL_TO_REFRESH_RATE_LIMIT_TIME
                + loadTweetsLoadingTimes(context));
        Log.d(TAG, "tweets_loading_left_times: " + loadingLeftTimes);
    }
}
